/*
 * Shows a search box and a list of article results, and runs article searches through
 * SearchManager. A search can start from the keyboard's search action, from the header's search
 * button, or once on the first resume when the fragment was created with startSearch set.
 * performSearch shows the loading view and hands the word to SearchManager, whose listener calls
 * showSearchResult; that rebuilds the adapter's items as one header item followed by the articles,
 * then drops articles whose loaded title is blank. Because the instance is retained, the adapter,
 * layout manager, dialog and string templates are created once in setupView and attached to each
 * newly inflated RecyclerView, and onDetach detaches them again. Tapping an article opens it in
 * PdfArticleActivity when App.get().abo() grants access to its PdfDocument, otherwise the buy
 * window appears; the bookmark button toggles the article in MerkzettelManager or shows the
 * no-access dialog.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.PdfArticleActivity;
import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.MerkzettelManager;
import com.obnomex.baseapp.xmlfeatures.SearchManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalSearchFragment extends BaseFragment{
    public static final String TAG     = GlobalSearchFragment.class.getSimpleName();
    /**
     * Tag under which the no-access dialog is shown in the child fragment manager.
     */
    protected static final String DIALOG_TAG      = "noAccessDialogTag";

    /**
     * Word of the last search; used for the header when the adapter is first built, and
     * overwritten by performSearch and showSearchResult.
     */
    protected String  mSearchWord;
    protected String  mSearchItemDateTemplate;
    protected String  mSearchResultCountTemplate;
    /**
     * Read once in onResume and cleared there, so the start search runs a single time per
     * instance.
     */
    protected boolean mSearchAtStart;

    /**
     * Articles of the last search, without the header entry; setupView reads it without a null
     * check, so instances must come from newInstance, which sets it to an empty list.
     */
    protected List<Article> mArticleList;

    protected RecyclerView mRecycler;
    protected ArticleAdapter mAdapter;
    protected SearchHeaderViewHolder mTopBarHolder;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected View mEmptyMsg, mLoadingView;

    protected Dialogs.GenericAlertDialog mNoAccessDialog;

    /**
     * Only the IME search action is consumed; any other action returns false so the default editor
     * handling still runs.
     */
    protected final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                AppUtils.hideKeyboard(getContext() , v);
                performSearch(v.getText().toString());
                return true;
            }
            return false;
        }
    };


    protected final SearchManager.SearchManagerListener mSearchManagerListener = new SearchManager.SearchManagerListener() {
        @Override
        public void searchFinished(String searchWord, List<Article> result) {
            showSearchResult(result, searchWord);
        }
    };


    protected final EvReceiver mEventReceiver = new EvReceiver() {
        @Override
        public boolean uiEvent(String cmd, Object extra) {
            // A detached fragment declines the event; any command, known or not, returns true once
            // the fragment is added.
            if (!isAdded()) {
                return false;
            }

            // This command is compared ignoring case, the second one exactly.
            if (cmd.equalsIgnoreCase("evDocAccessUpdated")) {
                final RecyclerView.Adapter adapter = mAdapter;
                if (adapter != null) {
                    // Rebinds every row so each holder runs setupView again.
                    adapter.notifyDataSetChanged();
                }
            } else if(cmd.equals("EvArticlesUpdated")) {
                final GlobalSearchFragment.ArticleAdapter adapter = mAdapter;
                if (adapter != null) {
                    // Drops articles whose loaded content has a blank title and refreshes the
                    // list.
                    adapter.removeEmptyArticles();
                }
            }

            return true;
        }
    };


    /**
     * Fields are set directly on the instance rather than through an arguments Bundle;
     * mArticleList must be non-null before setupView runs.
     */
    public static GlobalSearchFragment newInstance(String searchWord, boolean startSearch) {
        GlobalSearchFragment f = new GlobalSearchFragment();
        f.mSearchWord = searchWord;
        f.mSearchAtStart = startSearch;
        f.mArticleList = new ArrayList<Article>();
        return f;
    }


    @Override
    public String getTagText() {
        return TAG;
    }


    @Override
    public boolean onBackPressed() {
        // Never consumes the back press, so the default back handling always continues.
        return false;
    }


    /**
     * articleIdx indexes mArticleList, which has no header entry, not an adapter position, where
     * position 0 is the header.
     */
    protected void handleArticleClick(final int articleIdx) {
        final List<Article> articleList = mArticleList;
        if (articleList == null || articleList.isEmpty()) {
            return;
        }

        final Article openedArticle = articleList.get(articleIdx);
        final PdfDocument pdfDocument = openedArticle.getPdfDocument();
        if (pdfDocument != null && App.get().abo().hasDocAccess(pdfDocument)) {
            //has access
            final List<Article> openedArticleList = new ArrayList<>();
            openedArticleList.add(articleList.get(articleIdx));

            PdfArticleActivity.showBookmarkArticles(getActivity(), openedArticleList, 0);
        } else {
            //no access
            getMainActivity().showBuyWindow();
        }
    }

    /**
     * Used by ArticleViewHolder; an article without content or without a PdfDocument does nothing.
     */
    protected void handleArticleClick(final Article article) {
        if (article == null || article.getPdfDocument() == null) {
            return;
        }
        final PdfDocument pdfDocument = article.getPdfDocument();
        if (pdfDocument != null && App.get().abo().hasDocAccess(pdfDocument)) {
            //has access
            final List<Article> openedArticleList = new ArrayList<>();
            openedArticleList.add(article);

            PdfArticleActivity.showBookmarkArticles(getActivity(), openedArticleList, 0);
        } else {
            //no access
            getMainActivity().showBuyWindow();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the adapter, results and dialog, across activity
        // recreation.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_global_search, container, false);

        mRecycler = v.findViewById(R.id.global_search_recycler);
        mEmptyMsg = v.findViewById(R.id.global_search_empty_view);
        mLoadingView = v.findViewById(R.id.global_search_loading_view);


        // Must run after the three views above are found, since setupView and the show methods use
        // them.
        setupView(savedInstanceState);

        return v;
    }

    /**
     * Removes in place and returns the same list: null articles, articles without content and
     * articles whose title is exactly empty. Unlike removeEmptyArticles the title is not trimmed,
     * so a title of " " survives here but not there.
     */
    protected List<Article> filterArticleResultList(final List<Article> list) {
        for (Iterator<Article> iter = list.iterator(); iter.hasNext(); ) {
            final Article article = iter.next();
            if (article == null || article.getContent() == null || article.getContent().optString("title").isEmpty()) {
                iter.remove();
            }
        }
        return list;
    }


    /**
     * Returns a new list whose first item is the header, so 3 articles give 4 items with the
     * header at position 0; a null result list gives an empty list with no header.
     */
    protected List<Object> generateRecyclerList(final List<Article> articleResultList, final String searchWord) {
        final List<Object> list = new ArrayList<>();

        if (articleResultList == null) {
            return list;
        }

        list.add(new SearchHeaderItem(searchWord, articleResultList.size()));

        for (Article article : articleResultList) {
            list.add(article);
        }

        return list;
    }

    @Override
    public void onDetach() {
        // A LayoutManager can belong to only one RecyclerView at a time, and setupView attaches
        // this same one to the next inflated RecyclerView.
        mRecycler.setLayoutManager(null);
        // The retained adapter would keep the old RecyclerView, and its activity, as its observer.
        mRecycler.setAdapter(null);

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        EV.register("evDocAccessUpdated", mEventReceiver);
        EV.register("EvArticlesUpdated", mEventReceiver);

        try {
            if (mSearchAtStart) {
                // Cleared before searching, so later resumes do not repeat the start search.
                mSearchAtStart = false;
                performSearch(mSearchWord);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty word is ignored without showing the loading view.
     */
    protected void performSearch(final String searchWord) {
        if (searchWord == null || searchWord.isEmpty()) {
            return;
        }

        showLoadingView(true);

        // Stored before the result arrives; showSearchResult overwrites it with the word the
        // result belongs to.
        mSearchWord = searchWord;
        SearchManager.get().performArticleSearch(searchWord, mSearchManagerListener, null, null);
    }

    @Nullable
    protected void setupView(@Nullable Bundle savedInstanceState) {
        showLoadingView(false);

        // Both templates are set together, so checking one is enough.
        if (mSearchItemDateTemplate == null) {
            mSearchItemDateTemplate = getString(R.string.bookmarks_item_date_template);
            mSearchResultCountTemplate = getString(R.string.gobal_search_result_template);
        }

        if (mNoAccessDialog == null) {
            mNoAccessDialog = Dialogs.GenericAlertDialog.getInstance(null);
            mNoAccessDialog.setMessage(getString(R.string.global_search_no_access_to_bookmarks));
            mNoAccessDialog.setPositiveBtnName(getString(R.string.ok_label));
        }

        if (mAdapter == null) {
            // The adapter gets its own list, so removals in the adapter leave mArticleList
            // unchanged; it inflates with the application context.
            mAdapter = new ArticleAdapter(generateRecyclerList(new ArrayList<>(mArticleList), mSearchWord), LayoutInflater.from(getContext().getApplicationContext()));
            mLayoutManager = new LinearLayoutManager(getContext());
        }

        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);

        // The empty message follows mArticleList, not the adapter's items.
        if (mArticleList.isEmpty()) {
            showEmptyMsg(true);
        } else {
            showEmptyMsg(false);
        }
    }

    protected void showEmptyMsg(final boolean show) {
        if (show) {
            mEmptyMsg.setVisibility(View.VISIBLE);
        } else {
            mEmptyMsg.setVisibility(View.GONE);
        }
    }

    protected void showLoadingView(final boolean show) {
        if (show) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * A null result or a detached fragment leaves the list as it was, including the loading view.
     */
    protected void showSearchResult(final List<Article> articles, final String searchWord) {
        if (!isAdded() || articles == null) {
            return;
        }

        // The adapter receives a new list built from a copy, while mArticleList keeps the
        // reference that was passed in.
        mAdapter.setItems(generateRecyclerList(new ArrayList<>(articles), searchWord));
        mArticleList = articles;
        mSearchWord = searchWord;

        // Blank-title removal touches only the adapter's items, so the empty check below still
        // counts them; for example, two results that both have blank titles leave just the header
        // in the list and hide the empty message.
        mAdapter.removeEmptyArticles();

        showLoadingView(false);

        if (mArticleList.isEmpty()) {
            showEmptyMsg(true);
        } else {
            showEmptyMsg(false);
        }
    }

    /**
     * Binds the first adapter row: the search field and the line showing the searched word and
     * result count.
     */
    class SearchHeaderViewHolder extends BaseViewHolder {
        SearchHeaderItem headerItem;

        View searchButton;
        EditText searchEditText;

        View resultLayout;
        TextView resultWordView;
        TextView resultCountView;

        public SearchHeaderViewHolder(View itemView) {
            super(itemView);

            // The header row itself takes no clicks; only the search button is wired to this
            // holder.
            itemView.setClickable(false);
            itemView.setOnClickListener(null);

            searchButton = itemView.findViewById(R.id.global_search_btn);
            searchButton.setOnClickListener(this);

            searchEditText = itemView.findViewById(R.id.global_search_edit);
            searchEditText.setOnEditorActionListener(mOnEditorActionListener);

            resultLayout = itemView.findViewById(R.id.global_search_result_layout);

            resultWordView = itemView.findViewById(R.id.global_search_result_word);
            resultCountView = itemView.findViewById(R.id.global_search_result_count);
        }

        @Override
        public void onClick(View v) {
            if (v == searchButton) {
                // Searches with whatever text the field holds now, not with the header's stored
                // query.
                performSearch(searchEditText.getText().toString());
            }
        }

        @Override
        public void setupView(Object data) {
            if (!(data instanceof SearchHeaderItem)) {
                return;
            }

            headerItem = (SearchHeaderItem) data;

            // An empty query hides the result line with INVISIBLE, so the row keeps its height.
            if (!headerItem.query.isEmpty()) {
                searchEditText.setText(headerItem.query);

                final String resultQuery = headerItem.query;
                // The count comes from the adapter minus its header row, so it reflects removals
                // done before this bind: a header plus 5 articles gives 6 items and shows 5.
                final int resultCount = mAdapter.getItemCount() - 1;

                resultWordView.setText(resultQuery);
                resultCountView.setText(String.format(mSearchResultCountTemplate, resultCount));

                resultLayout.setVisibility(View.VISIBLE);
            } else {
                resultLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds one article row with title, date, bookmark toggle and a progress view shown while
     * content is not loaded.
     */
    class ArticleViewHolder extends BaseViewHolder {
        TextView titleView;
        TextView dateView;
        ImageView bookmarkButton;
        View progressView;
        Article article;

        public ArticleViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.global_search_item_title);
            dateView = itemView.findViewById(R.id.global_search_item_date);

            progressView = itemView.findViewById(R.id.global_search_item_progress);

            bookmarkButton = itemView.findViewById(R.id.global_search_item_bookmark_btn);
            bookmarkButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Rows still showing the progress placeholder ignore clicks.
            if (article.getContent() == null) {
                return;
            }

            if (v == bookmarkButton) {
                final PdfDocument pdfDocument = article.getPdfDocument();

                // Without access the dialog is shown, unless it is already added, so repeated taps
                // do not show it twice.
                if (pdfDocument == null || !App.get().abo().hasDocAccess(pdfDocument)) {
                    //no access
                    if (mNoAccessDialog.isAdded()) {
                        return;
                    }

                    mNoAccessDialog.show(getChildFragmentManager(), DIALOG_TAG);

                    return;
                }

                // The activated state mirrors the bookmark state; it is flipped here before
                // MerkzettelManager is updated.
                if (bookmarkButton.isActivated()) {
                    bookmarkButton.setActivated(false);

                    MerkzettelManager.get().removeMerkzettel(article);
                } else {
                    bookmarkButton.setActivated(true);

                    MerkzettelManager.get().addMerkzettel(
                            article,
                            article.getDocumentGroupId(),
                            article.getDocumentReleaseDate());
                }
            } else {
                //article click
                handleArticleClick(article);
            }
        }


        @Override
        public void setupView(Object data) {
            if (!(data instanceof Article)) {
                return;
            }

            article = (Article) data;

            // Without content the row becomes a placeholder: text cleared, the three views hidden
            // with INVISIBLE and the progress view shown.
            if (article.getContent() != null) {
                final String title = article.getContent().optString("title");
                final String subTitle = article.getContent().optString("subtitle");

                // The title is wrapped in bold tags and the subtitle is appended after a space;
                // both go through Html.fromHtml, so markup inside them is interpreted.
                if(subTitle.isEmpty()){
                    titleView.setText(Html.fromHtml( "<b>" + title + "</b>"));
                } else {
                    titleView.setText(Html.fromHtml("<b>" + title + "</b> " + subTitle));
                }

                if (article.getPdfDocument() != null) {
                    // The PdfDocument's full release date is formatted with AppUtils.BOOKMARK_SDF
                    // and inserted into the date template.
                    dateView.setText(String.format(mSearchItemDateTemplate,
                            AppUtils.BOOKMARK_SDF.format(article.getPdfDocument().getReleaseDateFull())));
                } else {
                    dateView.setText("");
                }

                // Reflects whether MerkzettelManager already holds this article.
                bookmarkButton.setActivated(MerkzettelManager.get().hasMerkzettel(article));

                titleView.setVisibility(View.VISIBLE);
                dateView.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);

            } else {
                titleView.setText("");
                dateView.setText("");

                titleView.setVisibility(View.INVISIBLE);
                dateView.setVisibility(View.INVISIBLE);
                bookmarkButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    class ArticleAdapter extends BaseRecyclerAdapter {

        public ArticleAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }

        /**
         * Only Article items with loaded content and a title that is empty after trimming are
         * removed; the header and articles whose content is still null stay. It always notifies,
         * even when nothing was removed.
         */
        public void removeEmptyArticles() {
            if (mItems == null) {
                return;
            }

            for (Iterator<Object> iterator = mItems.iterator(); iterator.hasNext(); ) {
                Object item = iterator.next();
                if (!(item instanceof Article)) {
                    continue;
                }

                final Article article = (Article) item;

                if (article.getContent() != null &&
                        article.getContent().optString("title").trim().isEmpty()) {
                    iterator.remove();
                }
            }

            ArticleAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header, type 2 an article; null items are also laid out as article
            // rows.
            final Object item = mItems.get(position);

            if (item == null) {
                return 2;
            }

            if (item instanceof Article) {
                return 2;
            }

            if (item instanceof SearchHeaderItem) {
                return 1;
            }

            return -1;
        }


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;

            switch (viewType) {
                case 2:
                    holder = new ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rc_kiosk_search_item, parent, false));
                    break;
                case 1:
                    // Keeps the latest header holder in mTopBarHolder.
                    mTopBarHolder = new SearchHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.global_search_search_item, parent, false));
                    holder = mTopBarHolder;
                    break;
            }

            return holder;
        }
    }

    /**
     * Header row data; only the query is stored, and a null query becomes an empty string so the
     * header can call isEmpty on it.
     */
    class SearchHeaderItem {
        String query;

        public SearchHeaderItem(final String query, final int resultCount) {
            this.query = (query != null) ? query : "";
        }
    }
}
