package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The rows of a TMGS list: the items of a query's response with a date row before each new day,
 * and a load-more row at the end while the service has more. Compact mode shows items without
 * text and picture.
 */
public class TMGSAdapter extends RecyclerView.Adapter<TMGSItemViewHolder> {

    protected final TMGSFragment mHostFragment;
    protected final List<TMGSItem> mRows = new ArrayList<TMGSItem>();
    protected boolean mCompactItemsMode = false;

    public TMGSAdapter(TMGSFragment hostFragment) {
        mHostFragment = hostFragment;
        setHasStableIds(true);
    }

    public Fragment getHostFragment() {
        return mHostFragment;
    }

    public void setDataSource(TMGSQuery query) {
        mRows.clear();
        TMGSQuery.Response response = query != null ? query.getReponse() : null;
        if (response != null) {
            Calendar last = null;
            for (TMGSItem item : response.getArticleItems()) {
                Calendar day = Calendar.getInstance();
                day.setTime(item.getDate());
                if (last == null || last.get(Calendar.YEAR) != day.get(Calendar.YEAR) || last.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR))
                    mRows.add(new TMGSItem(item.getDate()));
                last = day;
                mRows.add(item);
            }
            if (response.hasMore())
                mRows.add(new TMGSItem(R.layout.p4p_tmgs_item_load_more));
        }
        notifyDataSetChanged();
    }

    public void setCompactItemsMode(boolean compact) {
        if (mCompactItemsMode != compact) {
            mCompactItemsMode = compact;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public long getItemId(int position) {
        return mRows.get(position).getUniqueId();
    }

    /** The row's layout. */
    @Override
    public int getItemViewType(int position) {
        switch (mRows.get(position).getType()) {
            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;
            default:
                return mCompactItemsMode ? R.layout.p4p_tmgs_item_compact : R.layout.p4p_tmgs_item;
        }
    }

    @Override
    public TMGSItemViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new TMGSItemViewHolder(this, view, layout);
    }

    @Override
    public void onBindViewHolder(TMGSItemViewHolder holder, int position) {
        TMGSItem item = mRows.get(position);
        holder.setup(item);
        if (item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE)
            mHostFragment.onLoadMoreTriggered(0);
    }
}
