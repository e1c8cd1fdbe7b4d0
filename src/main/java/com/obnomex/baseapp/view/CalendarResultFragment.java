/*
 * Shows the archived documents of one year and month in a grid, headed by a full-width bar that
 * names the month and opens the calendar again. newInstance fills the full and filtered lists
 * before the fragment is added. setupView then builds the adapter and GridLayoutManager once and
 * reuses them, since the instance is retained across configuration changes. A tap on the bar's
 * button passes the full list and mCalendarListener to MainActivity.showCalendar. The listener's
 * result comes back through loadItems, which rebuilds the rows from the new month's items.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.p4p.model.PdfDocumentArchived;

import java.util.ArrayList;
import java.util.List;

public class CalendarResultFragment extends BaseFragment {
    public static final String TAG = CalendarResultFragment.class.getSimpleName();

    protected RecyclerView mRecycler;
    protected ResultAdapter mAdapter;
    protected GridLayoutManager mLayoutManager;

    /**
     * Read from R.integer.gridColumnCount in setupView; mSpanSizeLookup returns it as the top
     * bar's span.
     */
    protected int mColumnCount = 0; // KEEP first Int to indicate fail !

    protected List<PdfDocumentArchived> mResultList; // -> RC
    protected List<PdfDocumentArchived> mAllList; // -> Calendar

    protected int mSelectedYear;
    protected int mSelectedMonth;

    /**
     * Opens a document only when the holder, its item and the item's document are all non-null,
     * handing the document to MainActivity.
     */
    protected final DocumentClickListener mDocumentClickListener = new DocumentClickListener() {
        @Override
        public void onDocumentClick(DocumentHolder holder) {
            if(holder != null && holder.getDocumentItem() != null && holder.getDocumentItem().getDoc() != null) {
                holder.getDocumentItem().getDoc();
                getMainActivity().handleDocumentClick(holder.getDocumentItem().getDoc());
            }
        }
    };

    /**
     * With mColumnCount 3, the top bar at position 0 spans all three columns and each document
     * takes one cell, so documents start on the second row.
     */
    protected final GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            if (mAdapter == null)
                return 0;

            int itemViewType = mAdapter.getItemViewType(position);
            switch (itemViewType) {
                case 1: // top bar
                    return mColumnCount;
                case 2: // single document
                    return 1;
            }
            return 0;
        }
    };


    /**
     * Results that arrive while the fragment is not added are dropped.
     */
    protected final CalendarFragment.CalendarListener<PdfDocumentArchived> mCalendarListener = new CalendarFragment.CalendarListener<PdfDocumentArchived>() {
        @Override
        public void onResult(List<PdfDocumentArchived> allItems, List<PdfDocumentArchived> resultItems, int year, int month) {

            if (!isAdded())
                return;

            // the complete list is kept, only the filtered result is loaded
            loadItems(resultItems,year, month);
        }
    };



    /**
     * Fills the fields directly on the new instance; setRetainInstance keeps them across
     * configuration changes.
     */
    public static CalendarResultFragment newInstance(List<PdfDocumentArchived> allList, List<PdfDocumentArchived> resultList, int year, int month){
        CalendarResultFragment f = new CalendarResultFragment();
        f.mAllList = allList;
        f.mResultList = resultList;
        f.mSelectedYear = year;
        f.mSelectedMonth = month;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_calendar_result, container, false);
        mRecycler = v.findViewById(R.id.calendarResultRecycler);
        setupView(savedInstanceState);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // stay alive while rotation
        setRetainInstance(true);

    }



    @Override
    public void onDetach() {
        // A LayoutManager can be attached to only one RecyclerView. The retained mLayoutManager is
        // released here before setupView attaches it to the recycler of the next view.
        mRecycler.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Nullable
    protected void setupView(@Nullable Bundle savedInstanceState){
        // Re-read on every view creation, since the resource can differ by configuration. The span
        // count is then applied to the new or reused layout manager.
        mColumnCount = getResources().getInteger(R.integer.gridColumnCount);

        // First creation builds the rows from the stored result list and attaches the span lookup;
        // later views reuse both.
        if(mAdapter == null){
            List<Object> mItems = generateRecyclerList(mResultList, mSelectedYear,mSelectedMonth);
            mAdapter = new ResultAdapter(mItems, LayoutInflater.from(getContext()));
            mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
            mLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
        } else {
            // The retained adapter inflates its rows with the current activity.
            mAdapter.mInflater = LayoutInflater.from(getContext());
        }
        mLayoutManager.setSpanCount(mColumnCount);
        mRecycler.setLayoutManager(mLayoutManager);

        // Spacing between grid columns is derived from the cover width and column count, and
        // applied through a decoration on the newly inflated recycler.
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.kiosk_rc_issue_cover_width);
        int spacing = AppUtils.getSpaceForGridColumn(getContext(), mColumnCount, columnWidth);
        mRecycler.addItemDecoration(new GridSpacingItemDecoration(mColumnCount, spacing));
        mRecycler.setAdapter(mAdapter);
    }

    /**
     * The top bar always comes first, at position 0. Null items yield just that bar, and three
     * documents give four rows.
     */
    protected List<Object> generateRecyclerList(List<PdfDocumentArchived> items, int calendarYear, int calendarMonth){
        List<Object> all = new ArrayList<>();
        all.add(new TopBarItem(calendarYear, calendarMonth));

        if(items == null)
            return all;

        for(PdfDocumentArchived item : items){
            DocumentItem documentItem = new DocumentItem(false, false, item, null, mDocumentClickListener);
            all.add(documentItem);
        }
        return all;
    }

    /**
     * Needs setupView to have created mAdapter; the new rows replace the old ones through
     * setItems.
     */
    protected void loadItems(List<PdfDocumentArchived> resultItems,int year, int month) {
        if (!isAdded())
            return;

        mResultList = resultItems;
        mSelectedYear = year;
        mSelectedMonth = month;

        mAdapter.setItems(generateRecyclerList(mResultList, mSelectedYear, mSelectedMonth));
    }

    class ResultAdapter extends BaseRecyclerAdapter {
        public ResultAdapter(List<Object> allItems, LayoutInflater inflater) {
            super(allItems, inflater);

        }

        @Override
        public int getItemViewType(int position) {
            // 1 = top bar, 2 = single document
            Object o = mItems.get(position);
            // A null row is treated as a document row.
            if(o == null)
                return 2;

            if(o instanceof DocumentItem){
                return 2;
            }else if(o instanceof TopBarItem){ // !! ALWAYS CHECK DESC-ORDER
                return 1;
            }
            return -1;
        }


        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            if(viewType == 2){
                View view = mInflater.inflate(R.layout.rc_kiosk_item, parent, false);
                holder = new DocumentHolder(view);
            } else if(viewType == 1){
                View view = mInflater.inflate(R.layout.rc_result_calendar_top_bar, parent, false);
                holder = new TopBarViewHolder(view);
            }
            return holder;
        }

    }

    class TopBarViewHolder extends BaseViewHolder {
        TextView mTitle;
        String mTitleFormat;
        protected View mCalendarBtn;

        TopBarItem mItem;

        /**
         * The row itself is made unclickable, so only the calendar button reacts. The title format
         * depends on the isTablet flag.
         */
        public TopBarViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(false);
            itemView.setOnClickListener(null); // REMOVE listener

            mTitle = itemView.findViewById(R.id.calendarResultTopBarTitle);
            mCalendarBtn = itemView.findViewById(R.id.calendarResultTopBarCalendarBtn);
            mCalendarBtn.setOnClickListener(this);

            if (getResources().getBoolean(R.bool.isTablet))
                mTitleFormat = itemView.getResources().getString(R.string.calendar_results_top_bar_title_tablet);
            else
                mTitleFormat = itemView.getResources().getString(R.string.calendar_results_top_bar_title_sm);
        }

        @Override
        public void onClick(View v) {
            // open calendar
            getMainActivity().showCalendar(mAllList, mCalendarListener);
        }

        @Override
        public void setupView(Object data) {
            if(!(data instanceof TopBarItem)){
                return;
            }

            mItem = (TopBarItem) data;

            // The month number becomes its string label, and the format receives that label and
            // then the year.
            String mMonthLabel = mTitle.getResources().getString(AppUtils.getMonthLabelRes(mItem.month));
            String release = String.format(mTitleFormat, mMonthLabel, mItem.year);
            mTitle.setText(release);
        }
    }



    /**
     * Row model for the header; the adapter tells it apart from DocumentItem by type.
     */
    class TopBarItem {
        public TopBarItem(int year, int month) {
            this.year = year;
            this.month = month;
        }

        int year, month;
    }

}
