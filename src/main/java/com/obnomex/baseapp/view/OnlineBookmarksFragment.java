/*
 * Shows the user's online bookmarks in a RecyclerView as one count header row followed by one row
 * per article, and lets the user mark rows and delete them. The list is seeded from
 * WebBookmarksManager.INSTANCE when the adapter is first built. It is replaced when an
 * "evBookmarksLoaded" event arrives with different content. While the edit-mode controller is in
 * edit mode, tapping a row toggles its mark instead of opening the article. Confirming deletion
 * runs DeleteBookmarksTask, which removes the marked articles off the UI thread and then asks
 * BookmarksModel to reload. Because the fragment is retained, the adapter, layout manager and
 * controller outlive each view and are rebound to the new activity and RecyclerView in setupView.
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

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.logic.WebBookmarksManager;
import com.obnomex.baseapp.model.BookmarksModel;
import com.obnomex.baseapp.model.WebArticle;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnlineBookmarksFragment extends BaseFragment {

    public static final String TAG = OnlineBookmarksFragment.class.getSimpleName();

    protected View mNoBookmarksLoginView;
    protected View mNoBookmarksView;
    protected RecyclerView mRecycler;
    protected BookmarkAdapter mAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created empty in onCreate, then replaced in the first setupView call by whatever
     * getWebBookmarks returns; loadBookmarks refills this same list object in place.
     */
    protected List<WebArticle> mBookmarksList;
    protected int mColumnCount = 0;
    protected String mBookmarkItemDateTemplate;
    protected CustomEditModeController mEditModeController;

    /**
     * Returns false while the fragment is not attached and true otherwise, whatever the event
     * type. Only an "evBookmarksLoaded" event whose payload is an EventWebBookmarksLoaded reloads
     * the list. The receiver is registered in onResume.
     */
    protected final EvReceiver mEventReceiver = new EvReceiver() {
        @Override
        public boolean uiEvent(String type, Object ev) {
            if(!isAdded())
                return false;
            if(type.equals("evBookmarksLoaded") && ev instanceof WebBookmarksManager.EventWebBookmarksLoaded){
                WebBookmarksManager.EventWebBookmarksLoaded event = (WebBookmarksManager.EventWebBookmarksLoaded) ev;
                loadBookmarks(event.bookmarks);
            }
            return true;
        }
    };

    public static OnlineBookmarksFragment newInstance() {
        return new OnlineBookmarksFragment();
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    /**
     * A null list is treated as empty. If the new content equals the current list element by
     * element, in the same order, nothing is redrawn. For example, the same three articles in a
     * new order still count as a change.
     */
    protected void loadBookmarks(final List<WebArticle> bookmarks) {
        if(!isAdded())
            return;
        // Returning early on equal content also skips checkBookmarksNumber, which is fine because
        // the count has not changed.
        List<WebArticle> webarticles = bookmarks != null ? bookmarks : new ArrayList<WebArticle>();
        // Performance. If content the same as stored list - don't notify.
        if(mBookmarksList.equals(webarticles)) return;
        // Apply the new Articles.
        mBookmarksList.clear();
        // The adapter gets a freshly built item list, so the header's count is recomputed from the
        // new size.
        mBookmarksList.addAll(webarticles);
        // Update view
        mAdapter.setItems(generateRecyclerList(mBookmarksList));
        // update no bookmark view
        checkBookmarksNumber();
    }

    protected void openBookmarks(final WebArticle item) {
        getMainActivity().openOnlineArticle(item);
    }

    protected void refreshViewModel(){
        BookmarksModel.get().load(true);
    }

    /**
     * Only unmarked articles are toggled, because toggling an already marked one would unmark it.
     * A full rebind then shows every delete mark as set.
     */
    protected void selectAllToDelete(){
        for (WebArticle web : mBookmarksList) {
            if(!mEditModeController.isMarked(web))
                mEditModeController.toggleMark(web);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the empty view when there are no bookmarks.
     */
    protected void checkBookmarksNumber(){
        // INVISIBLE rather than GONE keeps the empty view's layout space when bookmarks exist.
        if(mBookmarksList == null || mBookmarksList.isEmpty()){
            mNoBookmarksView.setVisibility(View.VISIBLE);
        } else {
            mNoBookmarksView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null source gives an empty list with no header. Otherwise the header always comes first.
     * For example, two articles give [CountHeader(2), a1, a2], and an empty list gives
     * [CountHeader(0)], so the top bar still shows.
     */
    protected List<Object> generateRecyclerList(List<WebArticle> source){
        List<Object> items = new ArrayList<>();
        if(source == null)
            return  items;
        items.add(new CountHeader(source.size()));
        for (WebArticle webarticle : source) {
            items.add(webarticle);
        }
        return items;
    }

    /**
     * Runs on every onCreateView. Only the first call creates the controller and adapter; later
     * calls, after the retained fragment gets a new activity, point the existing objects at that
     * activity.
     */
    protected void setupView(@Nullable Bundle savedInstanceState) {
        mColumnCount = getResources().getInteger(R.integer.gridColumnCount);
        mBookmarkItemDateTemplate = getString(R.string.bookmarks_item_date_template);
        if(mEditModeController == null)
            mEditModeController = new CustomEditModeController(getBaseActivity(), R.string.bookmarksDeleteConfirmTitle,
                                                        R.string.bookmarksDeleteConfirmMsg, R.string.bookmarksDeleteConfirm,
                                                        R.string.bookmarksDeleteCancel) {
                @Override
                public void onDeleteConfirm(HashSet<Object> itemsToRemove, ProgressDialog progressDialog) {
                    // The controller supplies the set of marked items and a progress dialog; the
                    // task shows the dialog while deleting and reloads afterwards.
                    new DeleteBookmarksTask(itemsToRemove, progressDialog).execute();
                }

                @Override
                public void onEditModeStateChanged(boolean isEditMode) {
                    // Edit mode changes the visibility of every row's delete mark and of the
                    // header's buttons, so all rows are rebound.
                    if(mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
        else
            mEditModeController.setAct(getBaseActivity());
        // Set the adapter
        if (mAdapter == null) {
            // The adapter is null only on the first setup, so the bookmark list is fetched from
            // the manager just once per fragment instance.
            mBookmarksList = WebBookmarksManager.INSTANCE.getWebBookmarks();
            mAdapter = new BookmarkAdapter(generateRecyclerList(mBookmarksList), LayoutInflater.from(getContext()));
            mLayoutManager = new LinearLayoutManager(getContext());
        } else {
            // The retained adapter inflates its rows with the current activity.
            mAdapter.mInflater = LayoutInflater.from(getContext());
        }
        // The RecyclerView is new for each created view, so the retained layout manager and
        // adapter must be attached again each time.
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        checkBookmarksNumber();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBookmarksList = new ArrayList<>();
        // The instance survives configuration changes, keeping the list, adapter and controller.
        // The list is non-null before setupView can compare against it.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        mRecycler = view.findViewById(R.id.bookmarksRecycler);
        mNoBookmarksLoginView = view.findViewById(R.id.bookmarksEmptyLogoutLayout);
        mNoBookmarksView = view.findViewById(R.id.bookmarksEmptyLoginLayout);
        setupView(savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("evBookmarksLoaded", mEventReceiver);
    }

    @Override
    public void onDetach() {
        // A LayoutManager can be attached to only one RecyclerView at a time. Detaching it here
        // lets the retained one be set on the next view's RecyclerView.
        mRecycler.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    class BookmarkViewHolder extends BaseViewHolder {
        WebArticle article;
        TextView title;
        ImageView deleteMark;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.bookmark_item_title);
            deleteMark = itemView.findViewById(R.id.bookmark_item_delete_mark);
        }

        @Override
        public void setupView(Object model) {
            if(!(model instanceof WebArticle))
                return;
            article = (WebArticle) model;

            // getKicker must not return null. Without a kicker the title is the bold headline
            // alone; otherwise it is the bold kicker, a space, then the headline, all parsed as
            // HTML.
            if (article.getKicker().isEmpty()) {
                title.setText(Html.fromHtml("<b>"+article.getHeadline()+"</b>"));
            }
            else {
                title.setText(Html.fromHtml("<b>"+article.getKicker()+"</b> "+article.getHeadline()));
            }

            setupEditMode(mEditModeController.isEditMode(), mEditModeController.isMarked(article));
        }

        @Override
        public void onClick(View v) {
            if(mEditModeController.isEditMode()){
                // toggleMark returns the article's new mark state, so only this row is redrawn.
                boolean isMarked = mEditModeController.toggleMark(article);
                setupEditMode(true, isMarked);
            } else {
                openBookmarks(article);
            }
        }

        /**
         * The mark is visible only in edit mode, and its enabled flag carries whether the article
         * is marked.
         */
        protected void setupEditMode(boolean isEditMode, boolean isMarked){
            if(isEditMode)
                deleteMark.setVisibility(View.VISIBLE);
            else
                deleteMark.setVisibility(View.GONE);
            deleteMark.setEnabled(isMarked);
        }

    }

    class TopBarViewHolder extends BaseViewHolder{
        // Top Bar
        TextView issueCounter;
        TextView issueCounterEmpty;
        String counterTemplate;
        View separatorLeft;
        View separatorMiddle;
        View deleteConfirmBtn;
        View deleteCancelBtn;
        View deleteBtn;
        View selectAllBtn;
        CountHeader countHeader;

        public TopBarViewHolder(View itemView) {
            super(itemView);
            // Making the row itself unclickable leaves selectAllBtn, which gets this holder as its
            // listener, as the only source of onClick here.
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
            issueCounter = itemView.findViewById(R.id.bookmarksTopBarIssueCounter);
            issueCounterEmpty = itemView.findViewById(R.id.bookmarksTopBarIssueCounterEmpty);
            counterTemplate = getString(R.string.bookmarks_top_bar_counter_template);
            separatorLeft = itemView.findViewById(R.id.bookmarksTopBarSeparatorLeft);
            separatorMiddle = itemView.findViewById(R.id.bookmarksTopBarSeparatorMiddle);
            deleteConfirmBtn = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteConfirmBtn);
            deleteCancelBtn = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteCancelBtn);
            deleteBtn = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteBtn);
            selectAllBtn = itemView.findViewById(R.id.bookmarksTopBarIssueDeleteSelectAllBtn);
            selectAllBtn.setOnClickListener(this);
            // The two arrays match the groups setupView shows in and out of edit mode: cancel,
            // confirm, left separator and select-all versus middle separator and delete.
            mEditModeController.initViews(deleteBtn, deleteCancelBtn, deleteConfirmBtn,
                    new View[]{deleteCancelBtn, deleteConfirmBtn, separatorLeft, selectAllBtn},
                    new View[]{separatorMiddle, deleteBtn});
        }

        @Override
        public void setupView(Object model) {
            if(!(model instanceof CountHeader))
                return;

            countHeader = (CountHeader) model;

            // The count is formatted into the template string, for example count 3 fills the
            // template's placeholder with 3.
            issueCounter.setText(String.format(counterTemplate, countHeader.count));
            if (countHeader.count > 0) {
                separatorMiddle.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
                issueCounter.setVisibility(View.VISIBLE);
                issueCounterEmpty.setVisibility(View.INVISIBLE);
                if(mEditModeController.isEditMode()) {
                    deleteCancelBtn.setVisibility(View.VISIBLE);
                    deleteConfirmBtn.setVisibility(View.VISIBLE);
                    separatorLeft.setVisibility(View.VISIBLE);
                    selectAllBtn.setVisibility(View.VISIBLE);
                    separatorMiddle.setVisibility(View.GONE);
                    deleteBtn.setVisibility(View.GONE);
                } else {
                    deleteCancelBtn.setVisibility(View.GONE);
                    deleteConfirmBtn.setVisibility(View.GONE);
                    separatorLeft.setVisibility(View.GONE);
                    selectAllBtn.setVisibility(View.GONE);
                    separatorMiddle.setVisibility(View.VISIBLE);
                    deleteBtn.setVisibility(View.VISIBLE);
                }
            }
            else {
                // With no bookmarks the delete controls keep their space but are hidden. The
                // "empty" label shows only outside edit mode. The edit-mode buttons keep whatever
                // visibility they already had.
                separatorMiddle.setVisibility(View.INVISIBLE);
                deleteBtn.setVisibility(View.INVISIBLE);
                issueCounter.setVisibility(View.INVISIBLE);
                if(!mEditModeController.isEditMode())
                    issueCounterEmpty.setVisibility(View.VISIBLE);
                else
                    issueCounterEmpty.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            selectAllToDelete();
        }
    }

    /**
     * Holds the list size captured when generateRecyclerList built the item list; it is rebuilt,
     * not updated, on each reload.
     */
    class CountHeader{
        int count;
        CountHeader(int count){
            this.count = count;
        }
    }

    class BookmarkAdapter extends BaseRecyclerAdapter {

        protected static final int HEADER_VIEW_TYPE = 1;
        protected static final int ITEM_VIEW_TYPE = 2;

        public BookmarkAdapter(List<Object> objectList, LayoutInflater lf) {
            super(objectList, lf);
        }

        @Override
        public int getItemViewType(int position) {
            // Articles map to item rows and the CountHeader to the top bar; any other object
            // yields -1, for which onCreateViewHolder returns null.
            Object item = mItems.get(position);
            if (item instanceof WebArticle)
                return ITEM_VIEW_TYPE;
            else if(item instanceof CountHeader)
                return HEADER_VIEW_TYPE;
            return -1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == ITEM_VIEW_TYPE)
                return new BookmarkViewHolder(mInflater.inflate(R.layout.rc_online_bookmarks_item, parent, false));
            if(viewType == HEADER_VIEW_TYPE)
                return new TopBarViewHolder(mInflater.inflate(R.layout.rc_bookmarks_top_bar, parent, false));
            return null;
        }

    }

    /**
     * Delete all bookmarks marked to be removed
     */
    class DeleteBookmarksTask extends AsyncTask<Void, Void, Void>{
        /**
         * Only WebArticle entries of the marked set are kept; a null set leaves the list empty.
         */
        List<WebArticle> articles;
        ProgressDialog dialog;

        public DeleteBookmarksTask(Set<Object> itemsToRemove, ProgressDialog progressDialog){
            dialog = progressDialog;
            articles = new ArrayList<>();
            if(itemsToRemove == null)
                return;
            for (Object web : itemsToRemove) {
                if(!(web instanceof WebArticle))
                    continue;
                articles.add((WebArticle) web);
            }
        }

        @Override
        protected void onPreExecute() {
            if(dialog != null)
                dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Any exception from removeBookmarks is caught and ignored, so onPostExecute still
            // dismisses the dialog and triggers a reload.
            try {
                WebBookmarksManager.INSTANCE.removeBookmarks(articles);
            } catch (Exception e){}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(dialog != null)
                dialog.dismiss();
            // The reload goes through BookmarksModel rather than editing mBookmarksList directly.
            refreshViewModel();
        }
    }
}
