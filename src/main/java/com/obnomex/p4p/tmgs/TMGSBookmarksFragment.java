/*
 * Shows the user's bookmarked articles in a list and lets them filter, compact and bulk-delete
 * them. A filter change from TMGSFilterController starts a BOOKMARKS_ORGANIZE query through
 * TMGSManager. Its result arrives later as an EV_QUERY_RESULT_SET_UPDATED event, which uiEvent
 * uses to swap the adapter data source and to choose between the list, no-results and no-bookmarks
 * states. Delete mode swaps the filter buttons for mark-all, confirm and cancel buttons, collects
 * items in the inherited mMarkedForDelete and removes their bookmarks after a confirmation dialog.
 * The chosen filter is held in a static field, so it outlives this fragment instance for as long
 * as the class stays loaded.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for the headers-only switch, the delete-mode buttons, bus events and
 * filter callbacks, so each handler tells its sources apart by comparing against the stored view
 * fields.
 */
public class TMGSBookmarksFragment extends TMGSFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, EvReceiver, TMGSFilterController.Callback
{
    public final static String FRAGMENT_TAG = "TMGSBookmarksFragment";

    protected View mRootView;
    protected View mTopSeparator;

    protected View mSmSwitchBar; //small smartphone switch

    protected TMGSAdapter mAdapter;
    protected RecyclerView mRecycler;
    protected TMGSFilterController mFilterController;
    protected SwitchCompat mHeadersOnlySwitch;

    /**
     * Timestamp of the most recent query started by onFiltersChanged. uiEvent drops
     * BOOKMARKS_ORGANIZE results from other queries created before it, so a slow older response
     * cannot overwrite a newer one. The initial zero lets every result through until the first
     * reload.
     */
    protected long mLastReloadRequestTimestampMillis = 0;

    protected View mEmptyInfoText, mNoResultsInfoText;
    protected AppBarLayoutScrollLock mAppBarScrollLock;

    protected View mDeleteActivate, mDeleteConfirm, mDeleteCancel;
    protected TextView mDeleteMarkAll;

    //persisited filter for this run
    protected static TMGSFilter mRunPersistedFilter;
    /**
     * Query whose response is on screen. It is set in onResume from the manager's last bookmarks
     * query and replaced by each successful result in uiEvent, and it stays null until then, which
     * the delete-mode and load-more paths check.
     */
    protected TMGSQuery mCurrQuery;

    /**
     * Leaves delete mode by clearing the marks, hiding the three delete-mode controls and
     * restoring the four filter buttons. Rows are then redrawn so their selection state
     * disappears. It is also used after a confirmed delete.
     */
    protected synchronized void deactivateDeleteMode(){
        mDeleteModeActive = false;
        mMarkedForDelete.clear();

        viewINVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
        viewVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView == mHeadersOnlySwitch)
            mAdapter.setCompactItemsMode(isChecked);
    }

    @Override
    public void onClick(View v) {
        // Delete mode always starts with no marks, so confirm stays disabled until
        // updateDeleteModeBtns sees at least one marked item.
        if(  v == mDeleteActivate){
            mDeleteModeActive = true;
            viewINVISIBLE(mRootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions,R.id.tmgsFilterBtnDelete);
            viewVISIBLE(mDeleteMarkAll, mDeleteConfirm, mDeleteCancel);
            mDeleteConfirm.setEnabled(false);
            mMarkedForDelete.clear();
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        }else if (v == mDeleteMarkAll){
            // Mark-all works as a toggle: while fewer items are marked than the response holds, it
            // adds every item, and otherwise it clears the marks. With 5 items and 3 marked, a
            // click marks all of them; with 5 of 5 marked, a click leaves none marked.
            if(mCurrQuery != null && mCurrQuery.getReponse() != null  && mCurrQuery.getReponse().getArticleItems() != null  && mCurrQuery.getReponse().getArticleItems().size() > mMarkedForDelete.size()) {
                mMarkedForDelete.addAll(mCurrQuery.getReponse().getArticleItems());
            }else{
                mMarkedForDelete.clear();
            }
            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        }else if(v == mDeleteCancel){
            deactivateDeleteMode();
        }else if(v == mDeleteConfirm){
            // Deletion happens only after the user answers yes. Answering no keeps delete mode and
            // the current marks unchanged.
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The removal request must come before deactivateDeleteMode, because that call
                    // clears mMarkedForDelete.
                    TMGSManager.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });
            b.setNegativeButton(R.string.no, null);
            b.create().show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment,container,false);

        mAdapter = new TMGSAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mFilterController = new TMGSFilterController((ViewGroup)mRootView,this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());

        // Seeds the static filter from the app's default bookmarks filter only while it is still
        // null. Later views reuse whatever filter was last chosen or restored.
        if(mRunPersistedFilter == null && TMGSManager.get() != null)
            mRunPersistedFilter = TMGSManager.get().getAppCallback().getDefaultBookmarksFilter();

        mFilterController.setFilter(mRunPersistedFilter,false);

        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);

        // The headers-only switch may be missing from the layout, in which case the adapter stays
        // in full-item mode.
        if(mHeadersOnlySwitch != null){
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        }else{
            mAdapter.setCompactItemsMode(false);
        }

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);

        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        mDeleteActivate = mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        // The delete-mode controls start invisible; only the delete button's click in onClick
        // shows them.
        mDeleteMarkAll = mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        mDeleteMarkAll.setVisibility(View.INVISIBLE);

        mDeleteCancel = mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);

        mDeleteConfirm = mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        return mRootView;
    }

    @Override
    public void onFiltersChanged(TMGSFilter all) {

        // With no network the change is undone by restoring the previous filter, and no query is
        // sent. If there is no previous filter, the controller keeps the new one.
        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction()){
            if(mFilterController.getPreviousFilter() != null)
                mFilterController.setFilter(mFilterController.getPreviousFilter(),false);
            return;
        }

        mRunPersistedFilter = all;
        TMGSQuery  bookmarksQuery = TMGSManager.get().getBookmarks(mFilterController.getCurrentFilter());
        // This query's creation time becomes the cutoff below which uiEvent ignores results from
        // other queries.
        mLastReloadRequestTimestampMillis = bookmarksQuery.getTimestampMillis();
        bookmarksQuery.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    protected TMGSFilterControllerDataProvider createDataProvider(){
        return new BookmarksFilterDataProvider();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onLoadMoreTriggered(int forceTypeWithProgressivePages) {
        // Does nothing until a query is shown; otherwise the current query loads its next subset.
        // The page-type argument is not used.
        if(mCurrQuery == null)
            return;
        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {
            mCurrQuery.loadNextSubset();
        }else{
            mCurrQuery.loadNextSubset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for result events on every resume. Events that come while the fragment cannot
        // handle UI events are refused in uiEvent through canHandleUIEvent.
        EV.register("EV_QUERY_RESULT_SET_UPDATED",this);

        // Reuses the manager's last bookmarks query, so a returning user sees the previous result
        // set without a new request. That response's own filter then replaces the static one and
        // is pushed into the controller.
        mCurrQuery = TMGSManager.get() != null ? TMGSManager.get().getLastBookmarksQuery() : null;

        if( mCurrQuery != null && mCurrQuery.getReponse() != null){
            // The empty state is decided by the stored bookmarks, not by the query result. An
            // empty bookmarks store shows the no-bookmarks text even when a response is present.
            setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            mAdapter.setDataSource(mCurrQuery);
            if(mCurrQuery.getReponse().getFilter() != null){
                mRunPersistedFilter = mCurrQuery.getReponse().getFilter();
                mFilterController.setFilter(mRunPersistedFilter,false);
            }
        }else {
            setEmptyState(true);
        }

        if(TMGSManager.get() != null) {
            // Each resume saves and syncs the bookmarks store. On smartphones an app bar scroll
            // lock is also obtained for the options header, and setEmptyState later locks or
            // unlocks scrolling through it.
            TMGSManager.get().getAppCallback().getBookmarksIO().saveAndSync();
            if(TMGSManager.get().getAppCallback().isSmartphone()){
                mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
            }
        }
    }

    /**
     * Chooses one of three screen states. With no bookmarks at all, only the no-bookmarks text is
     * shown. With bookmarks and a response that has items, the list, switch bar and options are
     * shown and the app bar may scroll. With bookmarks but no usable items, the no-results text is
     * shown and the options stay visible so the filter can be changed. App bar scrolling is locked
     * whenever the list is not shown.
     */
    public void setEmptyState(boolean empty){
        if(empty){
            viewGONE(mRootView,R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(mRootView,R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(mRootView,R.id.p4p_tmgs_options_container);
            viewINVISIBLE(mRootView,R.id.tmgs_no_results_tm_hint);
            mEmptyInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.INVISIBLE);
            if(mSmSwitchBar != null) mSmSwitchBar.setVisibility(View.INVISIBLE);
            if(mTopSeparator != null) mTopSeparator.setVisibility(View.INVISIBLE);
            if(mAppBarScrollLock != null)mAppBarScrollLock.lockScrolling(true,true);
        }else{
            if( mCurrQuery != null && mCurrQuery.getReponse() != null &&
                    mCurrQuery.getReponse().getArticleItems().size() > 0){

                viewVISIBLE(mRootView,R.id.p4p_tmgs_options_container);
                viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView, R.id.p4p_tmgs_no_bookmarks_text);
                mEmptyInfoText.setVisibility(View.INVISIBLE);
                mRecycler.setVisibility(View.VISIBLE);
                if(mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                if(mTopSeparator != null) mTopSeparator.setVisibility(View.VISIBLE);

                if(mAppBarScrollLock != null)mAppBarScrollLock.lockScrolling(false,true);
            }else{
                //currently no search results
                mEmptyInfoText.setVisibility(View.GONE);
                if(mSmSwitchBar != null){
                    mSmSwitchBar.setVisibility(View.GONE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }
                viewINVISIBLE(mRootView,R.id.tmgs_no_results_tm_hint);
                viewVISIBLE(mRootView,R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView,R.id.p4p_tmgs_no_bookmarks_text);
                viewVISIBLE(mRootView,R.id.p4p_tmgs_options_container);
                viewINVISIBLE(mRootView,R.id.tmgs_no_results_tm_hint);
                if(mAppBarScrollLock != null) mAppBarScrollLock.lockScrolling(true,true);
            }
        }

    }

    @Override
    public void setItemMarkedForDelete(TMGSItem item, boolean add) {
        // Each mark or unmark redraws every row and re-evaluates the confirm and mark-all buttons.
        super.setItemMarkedForDelete(item, add);
        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Returns false only when the fragment cannot handle UI events; any other event, handled
        // or not, yields true.
        if(!canHandleUIEvent())
            return false;

        if(event.equals("EV_QUERY_RESULT_SET_UPDATED")){
            TMGSQuery query = (TMGSQuery)data;
            if(query.getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE){
                // Results of queries older than the last requested reload are outdated.
                if(query != mCurrQuery && query.getTimestampMillis() < mLastReloadRequestTimestampMillis)
                    return true;
                // On success the new response becomes the shown data, and updateMarkedItems
                // reconciles the marks against its items. The empty state is then decided again
                // from the stored bookmarks.
                if(query.isSuccess() && query.getReponse() != null) {
                    mCurrQuery = query;
                    mAdapter.setDataSource(mCurrQuery);
                    if(updateMarkedItems(mCurrQuery.getReponse().getArticleItems())){
                        //at least one bookmark was deleted after reload
                        updateDeleteModeBtns();
                    }
                    setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
                }else{
                    // On failure the filter controller goes back to the filter of the query still
                    // on screen, using its own filter or else its response's. This keeps the
                    // controller from showing a filter whose results never loaded.
                    TMGSFilter f = mCurrQuery.getFilter();
                    if(f == null && mCurrQuery.getReponse() != null )
                        f = mCurrQuery.getReponse().getFilter();

                    if(f != null)
                        mFilterController.setFilter(f,false);
                }
            }
        }
        return true;
    }

    @Override
    public void hideKeyboard() {
        //nothing to hide
    }

    protected void updateDeleteModeBtns(){
        // With no loaded item list nothing can be deleted, so confirm is disabled and the label
        // offers select-all.
        if(mCurrQuery == null || mCurrQuery.getReponse() == null  || mCurrQuery.getReponse().getArticleItems() == null ){
            mDeleteConfirm.setEnabled(false);
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
            return;
        }
        mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);
        // The label matches the mark-all toggle in onClick. For example, 2 of 4 items marked gives
        // select-all, and 4 of 4 gives unselect-all.
        if( mMarkedForDelete.size() < mCurrQuery.getReponse().getArticleItems().size()){
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
        }else{
            mDeleteMarkAll.setText(R.string.p4p_tmgs_unselect_all_issues);
        }
    }

    /**
     * Limits the filter controller's earliest date and searchable groups to those of the app's
     * default bookmarks filter, which is read again on each call.
     */
    class BookmarksFilterDataProvider extends DefaultTMGSFilterControllerDataProvider{
        @Override
        public Date getMinSearchDate() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getStartDate();
        }

        @Override
        public List<PdfGroup> getSearchablePdfGroups() {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getAllPdfGroupsInFilter();
        }
    }

}
