package com.obnomex.p4p.tmgs;

import com.obnomex.events.EV;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One query of the TMGS service for a filter. loadFromServerAndCache sends it (in the background)
 * and loadNextSubset fetches the next subset of its results; each result is posted as
 * EV_QUERY_RESULT_SET_UPDATED with the query, whose response then holds all items loaded so far.
 */
public class TMGSQuery {

    public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";

    /** The kinds of query; the name is what the service is asked for. */
    public enum TYPE {
        BOOKMARKS_ORGANIZE
    }

    /** The items of a query so far, and the filter they were found with. */
    public static class Response {
        protected final TMGSFilter mFilter;
        protected final List<TMGSItem> mArticleItems;
        protected final int mTotalCount;

        protected Response(TMGSFilter filter, List<TMGSItem> articleItems, int totalCount) {
            mFilter = filter;
            mArticleItems = Collections.unmodifiableList(articleItems);
            mTotalCount = totalCount;
        }

        public TMGSFilter getFilter() {
            return mFilter;
        }

        /** Article and bookmark items, newest first. */
        public List<TMGSItem> getArticleItems() {
            return mArticleItems;
        }

        /** Whether the service has more items than loaded. */
        public boolean hasMore() {
            return mArticleItems.size() < mTotalCount;
        }
    }

    protected final TMGSManager mManager;
    protected final TMGSFilter mFilter;
    protected final long mTimestampMillis;
    protected TYPE mType;
    protected volatile Response mResponse;
    protected volatile boolean mSuccess;
    protected boolean mLoading;

    TMGSQuery(TMGSManager manager, TMGSFilter filter) {
        mManager = manager;
        mFilter = filter;
        mTimestampMillis = manager.getTimestampMillis();
    }

    public TMGSFilter getFilter() {
        return mFilter;
    }

    public TYPE getType() {
        return mType;
    }

    /** When the query was made, by the manager's clock. */
    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Response getReponse() {
        return mResponse;
    }

    /**
     * Sends the query as the named type (a TYPE name) for its first subset; the manager keeps it
     * as its last query of that type.
     */
    public void loadFromServerAndCache(String type) {
        mType = TYPE.valueOf(type);
        mManager.cacheQuery(this);
        load(0);
    }

    /** Loads the items after those loaded; nothing while a load runs or nothing more is left. */
    public void loadNextSubset() {
        Response response = mResponse;
        if (mType == null || response == null || !response.hasMore())
            return;
        load(response.getArticleItems().size());
    }

    protected synchronized void load(final int offset) {
        if (mLoading)
            return;
        mLoading = true;
        mManager.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    JSONObject answer = mManager.request(mType, mFilter, offset);
                    JSONArray items = answer.getJSONArray("items");
                    List<TMGSItem> all = new ArrayList<TMGSItem>();
                    if (offset > 0 && mResponse != null)
                        all.addAll(mResponse.getArticleItems());
                    all.addAll(mManager.toItems(items));
                    mResponse = new Response(mFilter, all, answer.optInt("total", all.size()));
                    success = true;
                } catch (Throwable t) {
                    mManager.log("query " + mType, t);
                }
                synchronized (TMGSQuery.this) {
                    mSuccess = success;
                    mLoading = false;
                }
                EV.post(EV_QUERY_RESULT_SET_UPDATED, TMGSQuery.this);
            }
        });
    }
}
