/*
 * Lists the user's bookmarked articles in a RecyclerView whose first row is a counter top bar and
 * whose other rows are bookmarks, with an edit mode for marking and deleting them. Bookmarks come
 * from BookmarksModel as MerkItems and pass through filterEmptyArticles into mBookmarksList;
 * generateRecyclerList then prepends a CounterItem, and the adapter picks a holder for each row
 * type. The retained fragment keeps its adapter, layout manager and CustomEditModeController
 * across activity recreation, and setupView rebinds them to each new view. mEventReceiver,
 * registered in onResume, turns model and cloud events into reloads or list updates, while
 * DeleteBookmarksTask deletes marked items off the main thread.
 */
package com.obnomex.baseapp.view;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.PdfArticleActivity;
import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.model.BookmarksModel;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KioskBookmarksFragment extends BaseFragment {

    public static final String TAG = KioskBookmarksFragment.class.getSimpleName();

    /**
     * Created once in setupView and kept across recreation; its rows are a separate list from
     * mBookmarksList, with the CounterItem at index 0, so it must get a new row list through
     * setItems whenever the bookmarks change.
     */
    protected KioskBookmarksFragment.BookmarksAdapter mAdapter;

    // view to show if no bookmarks are found, depending if user is logged in or not
    protected View mNoBookmarksView, mNoBookmarksLoginView;
    protected RecyclerView mRecycler;
    protected RecyclerView.LayoutManager mLayoutManager;

    protected int mColumnCount = 0;

    /**
     * Format string that receives the formatted release date in BookmarkItemHolder.setupView; it
     * is read again on every setupView so it follows the current resources.
     */
    protected String mBookmarkItemDateTemplate;

    /**
     * Holds only items that passed filterEmptyArticles and has no top-bar entry; it is created in
     * onCreate, replaced in setupView when the model is already loaded, and otherwise refilled in
     * place by loadBookmarks.
     */
    protected List<BookmarksModel.MerkItem> mBookmarksList;

    /**
     * Built on the first setupView and rebound to each new activity afterwards; the row holders
     * and the top bar ask it for isEditMode and isMarked on every bind.
     */
    protected CustomEditModeController mEditModeController;

    public KioskBookmarksFragment() {
    }

    public static KioskBookmarksFragment newInstance() {
        return new KioskBookmarksFragment();
    }

    /**
     * INVISIBLE rather than GONE keeps the empty view's layout space when bookmarks exist; only
     * mNoBookmarksView is switched here.
     */
    protected void checkBookmarksNumber() {
        if (mBookmarksList == null || mBookmarksList.isEmpty()) {
            mNoBookmarksView.setVisibility(View.VISIBLE);
        } else {
            mNoBookmarksView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Filter items with empty article content
     */
    protected List<BookmarksModel.MerkItem> filterEmptyArticles(List<BookmarksModel.MerkItem> merkBookmarks) {
        // Returns a new list, never null, in the input order; an item stays only if it has an
        // article and that article has content. For example, three items where the second has no
        // content give a two-item list.
        final List<BookmarksModel.MerkItem> ret = new ArrayList<>();
        if (merkBookmarks != null && !merkBookmarks.isEmpty()) {
            for (final BookmarksModel.MerkItem merkItem : merkBookmarks) {
                if (merkItem.getArticle() != null && merkItem.getArticle().getContent() != null) {
                    ret.add(merkItem);
                }
            }
        }
        return ret;

    }

    @Override
    public String getTagText() {
        return TAG;
    }

    /**
     * Validates list to prevent crashes
     */
    protected void loadBookmarks(List<BookmarksModel.MerkItem> merkBookmarks) {
        // Skips results that arrive while the fragment is not attached, turns null into an empty
        // list so the empty view appears, and does nothing when the filtered result equals the
        // current list by List.equals, element by element.
        if (!isAdded())
            return;
        if (merkBookmarks == null)
            merkBookmarks = new ArrayList<>();
        List<BookmarksModel.MerkItem> filtered = filterEmptyArticles(merkBookmarks);
        if (mBookmarksList.equals(filtered))
            return;
        // Clearing and refilling keeps the same list object that openBookmarks and
        // selectAllToDelete iterate; the adapter then gets a fresh row list whose counter is
        // rebuilt from the new size.
        mBookmarksList.clear();
        mBookmarksList.addAll(filtered);
        mAdapter.setItems(generateRecyclerList(mBookmarksList));
        checkBookmarksNumber();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before onCreateView, because setupView passes it to
        // generateRecyclerList when the model has not loaded yet.
        mBookmarksList = new ArrayList<>();
        // Keeps this instance across activity recreation, which is why setupView reuses an
        // existing adapter and controller instead of building new ones.
        setRetainInstance(true);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        mRecycler = rootView.findViewById(R.id.bookmarksRecycler);
        mNoBookmarksLoginView = rootView.findViewById(R.id.bookmarksEmptyLogoutLayout);
        mNoBookmarksView = rootView.findViewById(R.id.bookmarksEmptyLoginLayout);
        // setupView uses mRecycler and mNoBookmarksView, so the lookups must come first; a cloud
        // synchronization is then requested each time the view is created.
        setupView(savedInstanceState);
        CloudBookmarksManager.get().synchronize();
        return rootView;
    }


    @Override
    public void onDetach() {
        // prevent leak
        mRecycler.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // All nine names go to the one shared receiver, whose uiEvent ignores them while the
        // fragment is not added.
        EV.register("evModelLoadingStarted", mEventReceiver);
        EV.register("evModelLoadingFinished", mEventReceiver);
        EV.register("evAutoDeleteEvent", mEventReceiver);
        EV.register("EvMerkzettelUpdated", mEventReceiver);
        EV.register("EvMerkzettelDeleted", mEventReceiver);

        EV.register("cloudBookmarkContentUpdated", mEventReceiver);
        EV.register("evCloudManagerSync", mEventReceiver);
        EV.register("EvArticlesUpdated", mEventReceiver);

        EV.register("evBookmarksUpdated", mEventReceiver);

    }

    /**
     * The minus one removes the top-bar row that generateRecyclerList puts at index 0. For
     * example, the first bookmark row has position 1 and opens article 0. Items without an article
     * are skipped, but filterEmptyArticles already rules these out for this list.
     */
    protected void openBookmarks(int position) {
        if (mBookmarksList == null || mBookmarksList.isEmpty()) return;
        List<Article> list = new ArrayList<>();
        for (BookmarksModel.MerkItem item : mBookmarksList) {
            if (item.getArticle() == null)
                continue;
            list.add(item.getArticle());
        }

        PdfArticleActivity.showBookmarkArticles(getActivity(), list, position - 1);
    }

    protected void refreshViewModel() {
        // Asks the model to load again; the list only changes when the receiver's
        // evModelLoadingFinished branch passes a loaded model to loadBookmarks.
        BookmarksModel.get().load(true);
    }

    /**
     * Select all items in edit mode
     */
    protected void selectAllToDelete() {

        // Only unmarked items are toggled, because toggleMark flips the state, as onClick shows,
        // and would otherwise unmark items already marked; one full redraw then updates every
        // row's mark.
        for (BookmarksModel.MerkItem merkItem : mBookmarksList) {
            if (!mEditModeController.isMarked(merkItem)) {
                mEditModeController.toggleMark(merkItem);
            }
        }
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Runs on every view creation. Resources are read again each time, while the controller,
     * adapter and layout manager are built only on the first call and then reattached to the new
     * RecyclerView.
     */
    protected void setupView(@Nullable Bundle savedInstanceState) {
        mColumnCount = getResources().getInteger(R.integer.gridColumnCount);

        mBookmarkItemDateTemplate = getString(R.string.bookmarks_item_date_template);

        // view controller
        if (mEditModeController == null) {
            // The confirm callback hands the marked set to DeleteBookmarksTask, and any change of
            // edit mode redraws all rows so each holder reads isEditMode again.
            mEditModeController = new CustomEditModeController(getBaseActivity(), R.string.bookmarksDeleteConfirmTitle, R.string.bookmarksDeleteConfirmMsg, R.string.bookmarksDeleteConfirm, R.string.bookmarksDeleteCancel) {
                @Override
                public void onDeleteConfirm(HashSet<Object> markedItemsIds, ProgressDialog pd) {
                    new DeleteBookmarksTask(markedItemsIds, pd).execute();
                }

                @Override
                public void onEditModeStateChanged(boolean enterEditMode) {
                    // On the first call the controller exists before mAdapter is assigned, hence
                    // the null check.
                    if (KioskBookmarksFragment.this.mAdapter != null) {
                        KioskBookmarksFragment.this.mAdapter.notifyDataSetChanged();
                    }
                }
            };
        } else {
            // A retained controller is moved to the new activity, just as the retained adapter
            // gets a new inflater below.
            mEditModeController.setAct(getBaseActivity());
        }

        if (mAdapter == null) {
            // If the model has not loaded yet, the empty list from onCreate is used, and
            // evModelLoadingFinished fills it later through loadBookmarks.
            if (BookmarksModel.get().isLoaded()) {
                mBookmarksList = filterEmptyArticles(BookmarksModel.get().getMerkBookmarks());
            }
            mAdapter = new KioskBookmarksFragment.BookmarksAdapter(generateRecyclerList(mBookmarksList), LayoutInflater.from(getContext()));
            // Created once. onDetach clears it from the old RecyclerView, and that is what lets
            // the same manager be set on the new one below, since a LayoutManager can belong to
            // only one RecyclerView at a time.
            mLayoutManager = new LinearLayoutManager(getContext());
        } else {
            // The retained adapter inflates its rows with the current activity.
            mAdapter.mInflater = LayoutInflater.from(getContext());
        }

        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);

        // Runs last so the empty view matches the list the adapter was just given.
        checkBookmarksNumber();
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Binds one MerkItem row; a tap toggles its mark in edit mode and opens the bookmarked
     * articles otherwise.
     */
    class BookmarkItemHolder extends BaseViewHolder {

        TextView titleView, dateView;
        ImageView deleteMarkView;
        BookmarksModel.MerkItem merkItem;

        public BookmarkItemHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.bookmark_item_title);
            dateView = itemView.findViewById(R.id.bookmark_item_date);
            deleteMarkView = itemView.findViewById(R.id.bookmark_item_delete_mark);
        }

        @Override
        public void onClick(View v) {
            if (mEditModeController.isEditMode()) {
                // The result of toggleMark is used as the new marked state, so only this row's
                // mark view changes, without a full redraw.
                setupEditMode(true, mEditModeController.toggleMark(merkItem));
            } else {
                openBookmarks(mPositionInList);
            }
        }

        protected void setupEditMode(boolean isEditMode, boolean isMarked) {
            // The mark view shows only in edit mode; its enabled state carries the marked flag, so
            // a visible mark can still be unmarked.
            if (isEditMode) {
                deleteMarkView.setVisibility(View.VISIBLE);
            } else {
                deleteMarkView.setVisibility(View.GONE);
            }
            deleteMarkView.setEnabled(isMarked);
        }


        @Override
        public void setupView(Object parentList) {
            // Row objects that are not MerkItems are ignored, and the holder keeps its previous
            // content.
            if (!(parentList instanceof BookmarksModel.MerkItem)) return;
            merkItem = (BookmarksModel.MerkItem) parentList;
            if (merkItem.getArticle() != null && merkItem.getArticle().getContent() != null) {
                String title = merkItem.getArticle().getContent().optString("title");
                String subtitle = merkItem.getArticle().getContent().optString("subtitle");
                // The title is bold, and a non-empty subtitle follows after a space; for example,
                // title A and subtitle B become <b>A</b> B before HTML parsing. optString returns
                // an empty string for a missing key, so a missing subtitle takes the first branch.
                if (subtitle.isEmpty()) {
                    titleView.setText(Html.fromHtml("<b>" + title + "</b>"));
                } else {
                    titleView.setText(Html.fromHtml("<b>" + title + "</b> " + subtitle));
                }
            }

            // The release date goes through AppUtils.BOOKMARK_SDF and then the item template; the
            // else clears any date left over in a reused holder.
            if (merkItem.getArticle().getPdfDocument() != null) {
                dateView.setText(String.format(mBookmarkItemDateTemplate, AppUtils.BOOKMARK_SDF.format(merkItem.getArticle().getPdfDocument().getReleaseDateFull())));
            } else {
                dateView.setText("");
            }

            // Applied again on every bind, because holders are reused across rows and edit-mode
            // changes.
            setupEditMode(mEditModeController.isEditMode(), mEditModeController.isMarked(merkItem));
        }
    }

    /**
     * The top-bar row at index 0, which shows the bookmark count and holds the edit-mode buttons.
     */
    class TopBarHolder2 extends BaseViewHolder {

        TextView issueCounter, issueCounterEmpty;
        CounterItem counterItem;
        String counterTemplate;
        View separatorLeft, separatorMiddle, deleteConfirmButton, deleteCancelButton, deleteButton, selectAllButton;

        public TopBarHolder2(View itemView) {
            super(itemView);

            // top bar is not clickable
            itemView.setClickable(false);
            itemView.setOnClickListener(null);

            issueCounter = itemView.findViewById(R.id.bookmarksTopBarIssueCounter);
            issueCounterEmpty = itemView.findViewById(R.id.bookmarksTopBarIssueCounterEmpty);
            counterTemplate = KioskBookmarksFragment.this.getString(R.string.bookmarks_top_bar_counter_template);

            // delete mode buttons
            separatorLeft = itemView.findViewById(R.id.bookmarksTopBarSeparatorLeft);
            separatorMiddle = itemView.findViewById(R.id.bookmarksTopBarSeparatorMiddle);
            deleteConfirmButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteConfirmBtn);
            deleteCancelButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteCancelBtn);
            deleteButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteBtn);
            selectAllButton = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteSelectAllBtn);
            selectAllButton.setOnClickListener(this);

            // init edit mode buttons
            mEditModeController.initViews(deleteButton, deleteCancelButton, deleteConfirmButton, new View[]{deleteCancelButton, deleteConfirmButton, separatorLeft, selectAllButton}, new View[]{separatorMiddle, deleteButton});

        }

        @Override
        public void onClick(View v) {
            // only the select all button listens here
            selectAllToDelete();
        }

        @Override
        public void setupView(Object parentList) {
            if (!(parentList instanceof KioskBookmarksFragment.CounterItem)) return;
            counterItem = (KioskBookmarksFragment.CounterItem) parentList;
            // The count comes from the CounterItem, which is the number of bookmark rows; for
            // example, three bookmarks put 3 into counterTemplate.
            issueCounter.setText(String.format(counterTemplate, counterItem.count));

            // setup counter
            if (counterItem.count > 0) {
                // show counter
                issueCounter.setVisibility(View.VISIBLE);
                separatorMiddle.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                issueCounterEmpty.setVisibility(View.INVISIBLE);
                // In edit mode, cancel, confirm, the left separator and select-all show, while the
                // middle separator and the delete button hide; outside edit mode this is reversed.
                // These are the same two groups given to initViews.
                if (mEditModeController.isEditMode()) {
                    // edit mode is enabled
                    deleteCancelButton.setVisibility(View.VISIBLE);
                    deleteConfirmButton.setVisibility(View.VISIBLE);
                    separatorLeft.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.VISIBLE);
                    // hide edit bookmarks button in top bar
                    separatorMiddle.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    // edit mode is disabled
                    deleteCancelButton.setVisibility(View.GONE);
                    deleteConfirmButton.setVisibility(View.GONE);
                    separatorLeft.setVisibility(View.GONE);
                    selectAllButton.setVisibility(View.GONE);
                    separatorMiddle.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                }
            } else {
                // hide counter
                issueCounter.setVisibility(View.INVISIBLE);
                separatorMiddle.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);
                // With no bookmarks the empty label shows only outside edit mode.
                if (!mEditModeController.isEditMode()) {
                    // edit mode is disabled
                    issueCounterEmpty.setVisibility(View.VISIBLE);
                } else {
                    // edit mode is enabled
                    issueCounterEmpty.setVisibility(View.INVISIBLE);
                }
            }
        }
    }


    /**
     * Setup recycler list and insert top bar
     */
    protected List<Object> generateRecyclerList(List<BookmarksModel.MerkItem> items) {
        // A null list gives no rows at all, not even the top bar; otherwise the CounterItem always
        // comes first. For example, two items give [CounterItem(2), item1, item2], and an empty
        // list gives only [CounterItem(0)].
        List<Object> ret = new ArrayList<>();
        if (items == null) return ret;
        ret.add(new KioskBookmarksFragment.CounterItem(items.size()));
        for (BookmarksModel.MerkItem item : items) {
            ret.add(item);
        }

        return ret;
    }

    /**
     * Row object for the top bar; count is the number of bookmark rows that follow it.
     */
    class CounterItem {
        int count;

        public CounterItem(int count) {
            this.count = count;
        }
    }

    /**
     * Maps row objects to view types, 1 for CounterItem and 2 for MerkItem, and inflates the
     * matching layout with mInflater, which setupView replaces for each new activity.
     */
    class BookmarksAdapter extends BaseRecyclerAdapter {

        public BookmarksAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }

        @Override
        public int getItemViewType(int position) {
            final Object content = mItems.get(position);
            if (content instanceof BookmarksModel.MerkItem) {
                return 2;
            } else if (content instanceof KioskBookmarksFragment.CounterItem) {
                return 1;
            }
            return -1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 2) {
                return new KioskBookmarksFragment.BookmarkItemHolder(mInflater.inflate(R.layout.rc_kiosk_bookmarks_item, parent, false));
            } else if (viewType == 1) {
                return new KioskBookmarksFragment.TopBarHolder2(mInflater.inflate(R.layout.rc_bookmarks_top_bar, parent, false));
            }

            return null;
        }
    }

    class DeleteBookmarksTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        List<BookmarksModel.MerkItem> items;

        public DeleteBookmarksTask(Set<Object> markedItemsIds, ProgressDialog dialog) {
            // Keeps only the MerkItem entries from the marked set, which the controller hands over
            // as plain Objects; a null set leaves the list empty.
            progressDialog = dialog;
            // parse only bookmarks
            items = new ArrayList<>();
            if (markedItemsIds == null) return;
            for (Object itemId : markedItemsIds) {
                if (itemId instanceof BookmarksModel.MerkItem) {
                    items.add((BookmarksModel.MerkItem) itemId);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The deletions and the cloud save share one try block, so an exception stops the
            // remaining deletions and skips the save.
            try {
                for (BookmarksModel.MerkItem remove : items) {
                    remove.delete();
                }
                CloudManager.get().syncSaveAndUpdate();
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            // The list is not touched here; it is refreshed through mEventReceiver.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        }
    }

    /**
     * One receiver serves every registered name. It returns false while the fragment is not added,
     * and true for every event otherwise, even for names it does not act on.
     */
    protected final EvReceiver mEventReceiver = new EvReceiver(){

        @Override
        public boolean uiEvent(String evName, Object evData) {

            if(!isAdded()) {
                return false;
            }
            // Loading events count only when evData is a BookmarksModel, so loading events from
            // other models are ignored; a finished load that reports not loaded changes nothing.
            if(evName.equals("evModelLoadingStarted") && evData instanceof BookmarksModel) {
                // nothing to do
            } else if(evName.equals("evModelLoadingFinished") && evData instanceof BookmarksModel) {
                BookmarksModel model = (BookmarksModel)evData;
                if(model.isLoaded()) {
                    loadBookmarks(model.getMerkBookmarks());
                }
            } else if(evName.equals("evBookmarksUpdated") ||
                    evName.equals("cloudBookmarkContentUpdated")
                    || evName.equals("evCloudManagerSync")) {
                // Both groups of names just reload the model; the second group compares names
                // ignoring case.
                refreshViewModel();
            } else if(evName.equalsIgnoreCase("evAutoDeleteEvent") ||
                    evName.equalsIgnoreCase("EvMerkzettelUpdated") ||
                    evName.equalsIgnoreCase("EvMerkzettelDeleted")) {
                refreshViewModel();
            } else if (evName.equals("EvArticlesUpdated")) {
                // Article changes only redraw the rows, since titles and dates are read from each
                // item's article at bind time.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };
}
