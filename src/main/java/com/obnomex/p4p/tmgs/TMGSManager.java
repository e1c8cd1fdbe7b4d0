package com.obnomex.p4p.tmgs;

import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The TMGS service of the content platform: it tells which of the app's bookmarks (articles,
 * pages, page cuts) lie in a filter's groups and days, and describes their articles. The app
 * starts it with init(serviceUrl, callback); the callback holds the bookmarks and answers what
 * only the app knows.
 */
public class TMGSManager {

    public static final String TAG = "TMGSManager";
    /** Items per subset of a query. */
    public static final int SUBSET_SIZE = 20;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** What the app supplies to the TMGS screens. */
    public interface AppCallback {
        BookmarksIO getBookmarksIO();

        /** The filter a bookmarks list starts with: the groups and days that may be chosen. */
        TMGSFilter getDefaultBookmarksFilter();

        boolean isIssueAccessible(int issueId);

        boolean isSmartphone();

        void loadImage(Fragment fragment, String url, String versionTag, ImageView imageView);

        /** True (after telling the user) when there is no network for a TMGS request. */
        boolean noNetworkForTMGSAction();
    }

    /** The app's store of bookmarks. */
    public interface BookmarksIO {
        /** The bookmarks, changeable; saveAndSync keeps the changes. */
        List<TMGSBookmark> getBookmarks();

        void saveAndSync();
    }

    private static TMGSManager sInstance;

    protected final String mServiceUrl;
    protected final AppCallback mAppCallback;
    protected final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    protected final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
    /** The service's clock less this device's, from the last answer. */
    protected volatile long mServerTimeOffsetMillis = 0;
    protected TMGSQuery mLastBookmarksQuery;

    protected TMGSManager(String serviceUrl, AppCallback appCallback) {
        mServiceUrl = HttpHelper.resolveUrl(serviceUrl);
        mAppCallback = appCallback;
    }

    public static synchronized TMGSManager init(String serviceUrl, AppCallback appCallback) {
        sInstance = new TMGSManager(serviceUrl, appCallback);
        return sInstance;
    }

    public static TMGSManager get() {
        return sInstance;
    }

    public AppCallback getAppCallback() {
        return mAppCallback;
    }

    /** Now, by the service's clock. */
    public long getTimestampMillis() {
        return System.currentTimeMillis() + mServerTimeOffsetMillis;
    }

    /** A query for the bookmarks in the filter; load it with loadFromServerAndCache. */
    public TMGSQuery getBookmarks(TMGSFilter filter) {
        return new TMGSQuery(this, filter);
    }

    /**
     * The bookmarks query loaded last; the first call starts one with the app's default filter,
     * whose result is posted when it arrives.
     */
    public synchronized TMGSQuery getLastBookmarksQuery() {
        if (mLastBookmarksQuery == null)
            getBookmarks(mAppCallback.getDefaultBookmarksFilter()).loadFromServerAndCache(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE.name());
        return mLastBookmarksQuery;
    }

    synchronized void cacheQuery(TMGSQuery query) {
        if (query.getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
            mLastBookmarksQuery = query;
    }

    /** The app's bookmark of the article, or null. */
    public TMGSBookmark getBookmark(TMGSArticle article) {
        TMGSBookmark wanted = new TMGSBookmark(TMGSBookmark.TYPE.ARTICLE, article.getIssueId(), article.getPageNo(), article.getArticleId(), 0, null);
        for (TMGSBookmark bm : mAppCallback.getBookmarksIO().getBookmarks()) {
            if (bm.sameAs(wanted))
                return bm;
        }
        return null;
    }

    public TMGSBookmark addBookmark(TMGSArticle article) {
        TMGSBookmark bm = getBookmark(article);
        if (bm != null)
            return bm;
        bm = new TMGSBookmark(article, getTimestampMillis());
        mAppCallback.getBookmarksIO().getBookmarks().add(bm);
        mAppCallback.getBookmarksIO().saveAndSync();
        return bm;
    }

    public boolean removeBookmark(TMGSBookmark bookmark) {
        boolean removed = mAppCallback.getBookmarksIO().getBookmarks().remove(bookmark);
        if (removed)
            mAppCallback.getBookmarksIO().saveAndSync();
        return removed;
    }

    /** Removes the bookmarks of the items and loads the last bookmarks list again. */
    public void removeBookmarksForItems(Collection<TMGSItem> items) {
        List<TMGSBookmark> bookmarks = mAppCallback.getBookmarksIO().getBookmarks();
        for (TMGSItem item : items) {
            if (item.getBookmark() != null)
                bookmarks.remove(item.getBookmark());
        }
        mAppCallback.getBookmarksIO().saveAndSync();
        TMGSQuery last;
        synchronized (this) {
            last = mLastBookmarksQuery;
        }
        if (last != null)
            getBookmarks(last.getFilter()).loadFromServerAndCache(last.getType().name());
    }

    void execute(Runnable r) {
        mExecutor.execute(r);
    }

    /** Asks the service for one subset of a query (on the manager's thread). */
    JSONObject request(TMGSQuery.TYPE type, TMGSFilter filter, int offset) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("type", type.name());
        body.put("filter", filter != null ? filter.toJSON() : new JSONObject());
        body.put("offset", offset);
        body.put("limit", SUBSET_SIZE);
        JSONArray bookmarks = new JSONArray();
        for (TMGSBookmark bm : new ArrayList<TMGSBookmark>(mAppCallback.getBookmarksIO().getBookmarks()))
            bookmarks.put(bm.toJSON());
        body.put("bookmarks", bookmarks);

        Request req = new Request.Builder().url(mServiceUrl).post(RequestBody.create(JSON, body.toString())).build();
        try (Response resp = mHttpClient.newCall(req).execute()) {
            Date serverDate = resp.headers().getDate("Date");
            long diff = serverDate != null ? serverDate.getTime() - System.currentTimeMillis() : 0;
            // the header counts whole seconds: a difference within that is none
            mServerTimeOffsetMillis = diff > 1000 || diff < -1000 ? diff : 0;
            if (!resp.isSuccessful())
                throw new IOException("TMGS service answered " + resp.code());
            return new JSONObject(resp.body().string());
        }
    }

    /**
     * The items of an answer: each repeats the bookmark it stands for and, for an article,
     * describes it. Bookmarks the app has dropped meanwhile and
     * issues it does not know are left out.
     */
    List<TMGSItem> toItems(JSONArray answerItems) {
        List<TMGSBookmark> bookmarks = mAppCallback.getBookmarksIO().getBookmarks();
        List<TMGSItem> items = new ArrayList<TMGSItem>();
        for (int i = 0; i < answerItems.length(); i++) {
            JSONObject json = answerItems.optJSONObject(i);
            if (json == null || findIssue(json.optInt("issueId")) == null)
                continue;
            TMGSBookmark sent = new TMGSBookmark(TMGSBookmark.TYPE.valueOf(json.optString("type")), json.optInt("issueId"),
                    json.optInt("pageNo"), json.isNull("articleId") ? null : json.optString("articleId", null), json.optLong("createdAt"), null);
            TMGSBookmark bookmark = null;
            for (TMGSBookmark bm : bookmarks) {
                if (bm.sameAs(sent)) {
                    bookmark = bm;
                    break;
                }
            }
            if (bookmark == null)
                continue;
            TMGSItem item;
            if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE) {
                TMGSArticle article = TMGSArticle.fromJSON(json);
                bookmark.setArticle(article);
                item = new TMGSItem(article.getArticleId(), article.mTitle, article.mSubtitle, article.mTextIntro);
            } else {
                item = new TMGSItem(null, "", "", "");
            }
            item.setBookmark(bookmark);
            items.add(item);
        }
        return items;
    }

    /** The issue with the id from the app's places or its archive; null if unknown. */
    static PdfDocument findIssue(int issueId) {
        App app = App.get();
        if (app == null)
            return null;
        PdfDocument doc = null;
        if (app.getState() != null && app.getState().getPdfPlaces() != null)
            doc = app.getState().getPdfPlaces().findDocumentById(issueId);
        if (doc == null && app.archive() != null)
            doc = app.archive().getDocument(issueId);
        return doc;
    }

    void log(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }
}
