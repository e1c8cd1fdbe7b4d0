/*
 * Runs the PDF e-paper reader screen on top of PdfReaderActivity and adds three things: a
 * right-hand drawer listing the articles by section with a local article search, ad pages inserted
 * between PDF pages, and a thumbnail overlay. When the PDF finishes loading, a background thread
 * builds the search index, then groups the articles into Resort objects, then commits the
 * SideMenuFragment that shows them. The activity publishes itself through a static instance. The
 * fragment, its adapters and its view holders use that instance to read the article lists and to
 * close the drawer. Taps on articles in the PDF, the section list or the search results are each
 * turned into a position in the flat article list, and PdfArticleActivity opens at that position.
 * Bookmark state is read and written on background threads through the cloud bookmark manager and
 * reported back through an event.
 */
package com.obnomex.baseapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.ads.AdConfig;
import com.obnomex.baseapp.ads.AdManager;
import com.obnomex.baseapp.ads.AdPageGoogleFragment;
import com.obnomex.baseapp.events.EventHasMerk;
import com.obnomex.baseapp.events.EventPdfArticleChanged;
import com.obnomex.baseapp.logic.BatchManager;
import com.obnomex.baseapp.logic.LocalArticleSearchManager;
import com.obnomex.baseapp.logic.TSPPopupRatingManager;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.baseapp.view.BaseRecyclerAdapter;
import com.obnomex.baseapp.view.BaseViewHolder;
import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface;
import com.obnomex.baseapp.xmlfeatures.MerkzettelService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfOverlayController;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PdfActivity extends PdfReaderActivity {

    public static final String TAG = PdfActivity.class.getSimpleName();
    /**
     * Section name used when an article has no category or resort value in any of the places
     * getArticleResortName checks.
     */
    protected static final String RESORT_CATEGORY_DEFAULT = "Sonstiges";

    /**
     * Groups the articles that share one section name, in the order loadResorts meets them page by
     * page. Each Resort is one group item of the side menu's expandable list.
     */
    public class Resort {

        String name;
        List<PdfMedia.PdfArticleJson> articles = new ArrayList<>();

        public Resort(String name, PdfMedia.PdfArticleJson firstArticle) {
            this.name = name;
            this.articles.add(firstArticle);
        }

        /**
         * Articles with id -1 are always appended, because they cannot be compared. Any other id
         * is rejected with false when an article with the same id is already in the list, and
         * existing entries with id -1 are skipped in that check. For example, adding id 12 twice
         * keeps one entry, while two articles with id -1 both stay. The article passed to the
         * constructor is added without a check.
         */
        public boolean addArticle(PdfMedia.PdfArticleJson article) {

            if (article.getArticleId() == -1) {
                this.articles.add(article);
                return true;
            }
            else {
                for (PdfMedia.PdfArticleJson existing : articles) {
                    if (existing.getArticleId() == -1)
                        continue;

                    if (article.getArticleId() == existing.getArticleId())
                        return false;

                }

                this.articles.add(article);
                return true;
            }
        }

        public String getName() {
            return this.name;
        }

        public List<PdfMedia.PdfArticleJson> getResortArticles() {
            // Returns the list itself, not a copy, so the side menu adapter reads whatever this
            // Resort holds at bind time.
            return this.articles;
        }

    }

    /**
     * Intent extra keys; readPropertiesFromIntent copies the feedback ones into the rating manager
     * singleton.
     */
    public static final String EXTRA_FEEDBACK_HARDWARE_NAME = "extra_feedback_hardware_name";
    public static final String EXTRA_FEEDBACK_OS_VERSION    = "extra_feedback_os_version";
    public static final String EXTRA_FEEDBACK_APP_ID        = "extra_feedback_app_id";
    public static final String EXTRA_FEEDBACK_DEVICE_ID     = "extra_feedback_device_id";
    public static final String EXTRA_FEEDBACK_C1_ID         = "extra_feedback_c1_id";
    public static final String EXTRA_FEEDBACK_APP_VERSION   = "extra_feedback_app_version";
    public static final String EXTRA_FEEDBACK_APP_NAME      = "extra_feedback_app_name";
    public static final String EXTRA_FEEDBACK_USER_SSO_EMAIL = "extra_user_sso_email";
    public static final String EXTRA_FEEDBACK_USER_SSO_ID = "extra_user_sso_id";
    public static final String EXTRA_FEEDBACK_ABO_STATUS = "extra_feedback_abo_status";
    public static final String EXTRA_FEEDBACK_MAIL = "extra_feedback_mail";
    public static final String EXTRA_ADS_ENABLED = "extra_ads_enabled";
    public static final String EXTRA_ARTICLE_SHARE_BASE_URL = "extra_article_share_url";

    /**
     * Header title and date for the drawer; the date is also attached to the page selection
     * tracking event.
     */
    public static final String EXTRA_PDF_BURGER_TITLE = "PDF_BURGER_TITLE";
    public static final String EXTRA_PDF_BURGER_DATE  = "PDF_BURGER_DATE";

    /**
     * Static so the drawer's open state outlives activity recreation; initView reads it back when
     * a saved state exists.
     */
    protected static boolean sIsDrawerOpen = false;

    /**
     * Set in onPdfReaderActivityPostCreate and read through get() by the static side menu fragment
     * and its view holders, which have no other reference to the activity.
     */
    protected static PdfActivity mInstance;

    public static PdfActivity get() {
        return mInstance;
    }

    /**
     * ## Properties
     */
    protected DrawerLayout mDrawerLayout;
    protected View mDrawerFragmentContainer;

    protected ArrayList<Resort> mResorts;
    /**
     * Every article of the issue in page order; positions in this list are the indexes passed to
     * PdfArticleActivity.showArticles.
     */
    protected ArrayList<PdfMedia.PdfArticleJson> mArticlesAll;
    /**
     * Maps a page index to the articles on that page. It is created in initView and filled by
     * loadResorts, so loadResorts has to run after initView.
     */
    protected Map<Integer, List<PdfMedia.PdfArticleJson>> mArticlesByPageMap;

    /**
     * Non-null only when the activity was recreated from saved state; loadSideMenu checks it so it
     * does not add a second side menu fragment.
     */
    protected Bundle mLastSavedInstanceState;

    protected String mBurgerTitle;
    protected String mBurgerDate;
    /**
     * Folio page of the article last reported by EventPdfArticleChanged or of the page last
     * selected; -1 means nothing is known yet, and checkPage then does nothing.
     */
    protected int mCurrentActiveArticlePage = -1;
    protected boolean mAdsEnabled = false;
    /**
     * Base URL for sharing articles; read from the intent and written back by
     * writePropertiesToIntent.
     */
    protected String mShareBaseUrl = null;

    /**
     * Last result list of the side menu search, stored here by SideMenuFragment.showSearchResult.
     */
    protected List<PdfMedia.PdfArticleJson> mArticleSearchResult;

    /**
     * Ad pages that addCustomPages inserted for each orientation. They are static, cleared before
     * each rebuild, and searched by checkCustomPageEquality to match custom pages by their stored
     * ad table value.
     */
    protected static List<PdfViewPage> mCustomPortraitPages = new ArrayList<>();
    protected static List<PdfViewPage> mCustomLandscapePages = new ArrayList<>();


    /**
     * Closing the drawer hides the soft keyboard the search field may have opened. Opening it
     * builds the search index if no earlier attempt has managed to.
     */
    protected final DrawerLayout.DrawerListener mMenuDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            AppUtils.hideKeyboard(PdfActivity.this, drawerView);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            if (!LocalArticleSearchManager.INSTANCE.isInitialized()) {
                initSearchManager();
            }
        }
    };

    protected final EvReceiver mEvReceiver = new EvReceiver() {

        // Returns false once the activity is finishing. Otherwise it records the page of the
        // article the reader moved to, which checkPage uses on the next resume; registration
        // happens in onResume.
        @Override
        public boolean uiEvent(String name, Object data) {
            if (isFinishing() == true) {
                return false;
            }

            if (name.equalsIgnoreCase(EventPdfArticleChanged.EV_NAME)) {
                EventPdfArticleChanged evArticleChanged = ((EventPdfArticleChanged) data);
                mCurrentActiveArticlePage = evArticleChanged.getCurrentArticlePdfPage();
            }

            return true;
        }
    };
    protected ThumbOverlayController mTSOverlayController;

    /**
     * Besides the base properties, writes the share base URL that readPropertiesFromIntent read.
     */
    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);

        intent.putExtra(EXTRA_ARTICLE_SHARE_BASE_URL, mShareBaseUrl);
    }

    /**
     * Finds an article by its rm id rather than by reference and skips null entries. Returns -1
     * when either argument is null or nothing matches. PDF taps, section rows and search rows all
     * use it to turn an article into a position in the flat article list.
     */
    protected static int getIndexInTheArticleList(List<PdfMedia.PdfArticleJson> articles,
                                                  PdfMedia.PdfArticleJson article) {

        if (articles == null || article == null) {
            return -1;
        }

        for (int i = 0; i < articles.size(); i++) {

            PdfMedia.PdfArticleJson each = articles.get(i);

            if (each == null) {
                continue;
            }

            if (each.getArticleRmId() == article.getArticleRmId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Moves the pager to the first non-custom view page that shows the requested logical page,
     * then copies that page's raw index, logical index and page number into the current-page
     * fields. A single index matches a single page or either half of a two-page spread, so [5]
     * selects the spread [4,5]. A two-element request matches only on its second element, so [6,7]
     * selects whichever view page contains 7. Any other length is handled as a custom page
     * request. Returns false when no page matches.
     */
    @Override
    public boolean selectLogicalPageIdx(int[] logicalPageIdx, boolean animated) {
        if (logicalPageIdx.length == 1) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage each = mPages.get(i);

                if (each.isCustomPage())
                    continue;

                int[] eachLogicalIdx = each.getLogicalPageIdx();

                if (eachLogicalIdx.length == 1 && eachLogicalIdx[0] == logicalPageIdx[0]) {
                    mCurrRawPagesIdx     = each.getRawPageIdx();
                    mCurrLogicalPagesIdx = each.getLogicalPageIdx();
                    mCurrLogicalPagesNo  = each.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
                else if (eachLogicalIdx.length == 2 && (eachLogicalIdx[0] == logicalPageIdx[0] || eachLogicalIdx[1] == logicalPageIdx[0])) {
                    mCurrRawPagesIdx     = each.getRawPageIdx();
                    mCurrLogicalPagesIdx = each.getLogicalPageIdx();
                    mCurrLogicalPagesNo  = each.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
            }

        }
        else if (logicalPageIdx.length == 2) {
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage each = mPages.get(i);

                if (each.isCustomPage())
                    continue;

                int[] eachLogicalIdx = each.getLogicalPageIdx();

                if (eachLogicalIdx.length == 1 && eachLogicalIdx[0] == logicalPageIdx[1]) {
                    mCurrRawPagesIdx     = each.getRawPageIdx();
                    mCurrLogicalPagesIdx = each.getLogicalPageIdx();
                    mCurrLogicalPagesNo  = each.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
                else if (eachLogicalIdx.length == 2 && (eachLogicalIdx[0] == logicalPageIdx[1] || eachLogicalIdx[1] == logicalPageIdx[1])) {
                    mCurrRawPagesIdx     = each.getRawPageIdx();
                    mCurrLogicalPagesIdx = each.getLogicalPageIdx();
                    mCurrLogicalPagesNo  = each.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
            }

        }
        else if (logicalPageIdx[0] == PdfViewPage.CUSTOM_PAGE_LOGICAL_IDX) {
            // A custom page matches either by an identical logical index array or, through
            // checkCustomPageEquality, by the ad table value stored when the page was inserted.
            for (int i = 0; i < mPages.size(); i++) {
                PdfViewPage each = mPages.get(i);

                if (each.isCustomPage() && (Arrays.equals(logicalPageIdx, each.getLogicalPageIdx()) || checkCustomPageEquality(logicalPageIdx, each))) {
                    mCurrRawPagesIdx     = each.getRawPageIdx();
                    mCurrLogicalPagesIdx = each.getLogicalPageIdx();
                    mCurrLogicalPagesNo  = each.getLogicalPageNo();
                    mPager.setCurrentItem(i, animated);
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Copies the feedback extras into the rating manager singleton. Also reads the ads flag, which
     * defaults to false, so addCustomPages inserts nothing when the extra is absent.
     */
    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();

        TSPPopupRatingManager.INSTANCE.setFeedbackAndroidHardwareName(getIntent().getStringExtra(EXTRA_FEEDBACK_HARDWARE_NAME));
        TSPPopupRatingManager.INSTANCE.setFeedbackAndroidOSVersion(getIntent().getStringExtra(EXTRA_FEEDBACK_OS_VERSION));
        TSPPopupRatingManager.INSTANCE.setFeedbackAppID(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_ID));
        TSPPopupRatingManager.INSTANCE.setFeedbackDeviceID(getIntent().getStringExtra(EXTRA_FEEDBACK_DEVICE_ID));
        TSPPopupRatingManager.INSTANCE.setFeedbackC1Id(getIntent().getStringExtra(EXTRA_FEEDBACK_C1_ID));
        TSPPopupRatingManager.INSTANCE.setFeedbackAppVersion(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_VERSION));
        TSPPopupRatingManager.INSTANCE.setFeedbackAppName(getIntent().getStringExtra(EXTRA_FEEDBACK_APP_NAME));
        TSPPopupRatingManager.INSTANCE.setFeedbackUserMail(getIntent().getStringExtra(EXTRA_FEEDBACK_USER_SSO_EMAIL));
        TSPPopupRatingManager.INSTANCE.setFeedbackUserId(getIntent().getStringExtra(EXTRA_FEEDBACK_USER_SSO_ID));
        TSPPopupRatingManager.INSTANCE.setFeedbackAboStatus(getIntent().getStringExtra(EXTRA_FEEDBACK_ABO_STATUS));
        TSPPopupRatingManager.INSTANCE.setFeedbackMailAddress(getIntent().getStringExtra(EXTRA_FEEDBACK_MAIL));

        mAdsEnabled = getIntent().getBooleanExtra(EXTRA_ADS_ENABLED, false);
        mShareBaseUrl = getIntent().getStringExtra(EXTRA_ARTICLE_SHARE_BASE_URL);
    }

    /**
     * Returns true when a recorded custom page has the same second logical index as the request
     * and the same Integer custom data as the given page. In portrait it searches the landscape
     * list; otherwise it searches the portrait list. A null argument or an index array shorter
     * than two gives false.
     */
    protected boolean checkCustomPageEquality(int[] logicalPageIndizes, PdfViewPage pageToEqualize) {
        if (logicalPageIndizes != null && logicalPageIndizes.length >= 2 && pageToEqualize != null) {
            List<PdfViewPage> customPagesList = isPortrait() ? mCustomLandscapePages : mCustomPortraitPages;
            // The unboxing expects an Integer, which is what addCustomPages stores as custom data.
            int customPageData = (Integer) pageToEqualize.getCustomPageData();

            for (PdfViewPage eachPage : customPagesList) {
                if (eachPage != null && eachPage.getLogicalPageIdx() != null && eachPage.getLogicalPageIdx().length >= 2) {
                    int eachCustomData = (Integer) eachPage.getCustomPageData();
                    if (logicalPageIndizes[1] == eachPage.getLogicalPageIdx()[1] && eachCustomData == customPageData) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds mResorts and mArticlesAll from the PDF media of every raw page, keeping only
     * article items. Sections appear in mResorts in the order their first article is met. A
     * Hashtable keyed by section name finds the Resort that already exists for a name. This runs
     * on the background thread started in onPdfLoadingFinished.
     */
    protected void loadResorts() {
        mResorts = new ArrayList<>();
        mArticlesAll = new ArrayList<>();
        Hashtable<String, Resort> allResorts = new Hashtable<>();
        int pdfPageCount = PdfReaderActivity.get().getAllPdfRawPages().length;

        for (int iCurrPageIndex = 0; iCurrPageIndex < pdfPageCount; ++iCurrPageIndex) {
            List<PdfMedia.PdfMediaItem> mediaItems = PdfReaderActivity.get().getPdfMediaForPage(iCurrPageIndex);

            if (mediaItems == null) continue;

            for (PdfMedia.PdfMediaItem eachItem : mediaItems) {
                if (!(eachItem instanceof PdfMedia.PdfArticleJson)) continue;

                PdfMedia.PdfArticleJson currArticle = (PdfMedia.PdfArticleJson) eachItem;
                mArticlesAll.add(currArticle);

                // Each page's list is created when that page's first article appears and is put
                // back after every addition.
                List<PdfMedia.PdfArticleJson> articlesOfPage = mArticlesByPageMap.get(iCurrPageIndex);
                if (articlesOfPage == null) {
                    articlesOfPage = new ArrayList<>();
                }

                articlesOfPage.add(currArticle);
                mArticlesByPageMap.put(iCurrPageIndex, articlesOfPage);

                String resortName = this.getArticleResortName(currArticle);
                Resort resort = allResorts.get(resortName);
                if (resort == null) {
                    resort = new Resort(resortName, currArticle);
                    allResorts.put(resortName, resort);
                    mResorts.add(resort);
                }
                else {
                    // When addArticle rejects a duplicate id, the article leaves its section but
                    // stays in mArticlesAll and in the page map.
                    resort.addArticle(currArticle);
                }
            }
        }
    }

    /**
     * Replaces the drawer container's content with a new SideMenuFragment built from the freshly
     * loaded resorts. On a recreated activity nothing is added, because the fragment manager
     * restores the retained fragment. Any exception during the commit is swallowed, and the drawer
     * stays empty.
     */
    protected void loadSideMenu() {
        try {
            if (mLastSavedInstanceState == null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.pdfReaderMenuFragmentContainer, SideMenuFragment.newInstance(mBurgerTitle, mBurgerDate, mResorts));
                // commitAllowingStateLoss lets the commit go through even when the activity state
                // has already been saved, which can happen because this runs after asynchronous
                // loading.
                ft.commitAllowingStateLoss();
            }
        }
        catch (Exception e) {
        }
    }
    
    /**
     * The drawer sits at Gravity.END; this helper and the two below do nothing until initView has
     * found the drawer layout.
     */
    protected boolean isMenuOpen() {
        if (mDrawerLayout == null) return false;
        return mDrawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * Keeps sIsDrawerOpen in step with the drawer so initView can restore it after recreation;
     * openMenu does the same for opening.
     */
    protected void closeMenu() {
        if (mDrawerLayout == null) return;
        sIsDrawerOpen = false;
        mDrawerLayout.closeDrawer(Gravity.END);
    }

    protected void openMenu() {
        if (mDrawerLayout == null) return;
        sIsDrawerOpen = true;
        mDrawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Supplies the thumbnail overlay controller and keeps a typed reference to it.
     */
    @Override
    protected PdfOverlayController initOverlay() {
        mTSOverlayController = new ThumbOverlayController();
        return mTSOverlayController;
    }

    /**
     * Saves the incoming state for loadSideMenu and initialises tracking with this activity.
     */
    @Override
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
        super.onPdfReaderActivityPreCreate(savedInstanceState);

        mLastSavedInstanceState = savedInstanceState;
        TrackingWrapper.INSTANCE.init(this);
    }

    /**
     * When the first tapped media item is an article, it is logged and the article reader opens at
     * its position in mArticlesAll. Other media go to the base handling. The list has to contain
     * at least one item, because the first one is read.
     */
    @Override
    public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> items) {
        if (items.get(0) instanceof PdfMedia.PdfArticleJson) {
            PdfMedia.PdfArticleJson article = ((PdfMedia.PdfArticleJson)items.get(0));
            trackArticleOpened(article);
            PdfArticleActivity.showArticles(this, getIndexInTheArticleList(mArticlesAll, article), getPdfMedia());
            return true;
        }

        return super.onPdfMediaClick(items);
    }

    /**
     * Builds the tracking event from the title, lower-cased and with spaces turned into
     * underscores, so "Local News" becomes epaper_view_article_local_news. Values longer than 40
     * characters are cut to their first 39. Nothing is logged without content or a title.
     */
    void trackArticleOpened(PdfMedia.PdfArticleJson article) {
        if (article == null || article.getContent() == null) {
            return;
        }

        String articleTitle = article.getContent("title");
        if (articleTitle == null) {
            return;
        }

        String articleValue = "epaper_view_article_" + articleTitle.toLowerCase().replace(" ", "_");

        if (articleValue.length() > 40) {
            articleValue = articleValue.substring(0, 39);
        }

        TrackingWrapper.INSTANCE.logEvent(articleValue);
    }

    /**
     * Signals the pause to the rating manager and retries building the search index if earlier
     * attempts found the PDF not ready.
     */
    @Override
    protected void onPause() {
        TSPPopupRatingManager.INSTANCE.onApplicationPause(this);
        if (!LocalArticleSearchManager.INSTANCE.isInitialized()) {
            initSearchManager();
        }
        super.onPause();
    }

    /**
     * Only a successful load starts the background thread. The order matters because loadSideMenu
     * passes on the mResorts that loadResorts has just filled. An exception is printed and skips
     * the remaining steps.
     */
    @Override
    protected void onPdfLoadingFinished(boolean success) {
        super.onPdfLoadingFinished(success);

        if (success) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        initSearchManager();
                        loadResorts();
                        loadSideMenu();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * The selected folio page becomes the active article page that checkPage restores on resume.
     */
    @Override
    protected void onPdfPageSelected(PdfViewPageFragment fragment, int folioPageIdx, int[] logicalPageIdx, int[] rawPageIdx, int[] pagerPageIdx) {
        super.onPdfPageSelected(fragment, folioPageIdx, logicalPageIdx, rawPageIdx, pagerPageIdx);
        mCurrentActiveArticlePage = folioPageIdx;
    }

    /**
     * Back first closes an open drawer. Only when the drawer is closed does it block the session
     * counter, log the event and leave the reader.
     */
    @Override
    public void onBackPressed() {
        if (isMenuOpen()) {
            closeMenu();
        }
        else {
            TSPPopupRatingManager.INSTANCE.blockAppSessionCounter();
            TrackingWrapper.INSTANCE.logEvent("epaper_reader_overview_back");
            super.onBackPressed();
        }
    }

    /**
     * Closing through the layout button blocks the session counter and logs the same event as the
     * back key.
     */
    @Override
    public void layoutCloseReader(View view) {
        TSPPopupRatingManager.INSTANCE.blockAppSessionCounter();
        TrackingWrapper.INSTANCE.logEvent("epaper_reader_overview_back");
        super.layoutCloseReader(view);
    }

    /**
     * Collects every article item from the media of all raw pages and hands the list to the search
     * manager. It returns early while the reader, its PDF library or its raw pages are missing,
     * and it swallows errors. onPause and the drawer listener therefore call it again until the
     * manager reports it is initialised.
     */
    protected void initSearchManager() {

        if (PdfReaderActivity.get() == null ||
                PdfReaderActivity.get().getPdfLib() == null ||
                PdfReaderActivity.get().getAllPdfRawPages() == null) {
            return;
        }

        try {
            int iPageCount = PdfReaderActivity.get().getAllPdfRawPages().length;
            ArrayList<PdfMedia.PdfArticleJson> articles = new ArrayList<>();
            for (int iCurrPageIndex = 0; iCurrPageIndex < iPageCount; ++iCurrPageIndex) {
                List<PdfMedia.PdfMediaItem> items = PdfReaderActivity.get().getPdfMediaForPage(iCurrPageIndex);
                if (items == null) continue;
                for (PdfMedia.PdfMediaItem eachItem : items) {
                    if (!(eachItem instanceof  PdfMedia.PdfArticleJson)) continue;
                    articles.add((PdfMedia.PdfArticleJson)eachItem);
                }
            }
            LocalArticleSearchManager.INSTANCE.init(articles);
        } catch (Exception e) {
        }
    }

    /**
     * Both orientation builders pass the base page list through addCustomPages.
     */
    @Override
    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib pdf) {
        List<PdfViewPage> pages = super.pdfProcessPagesForLandscape(pdf);
        return addCustomPages(pages, false);
    }

    @Override
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib pdf) {
        List<PdfViewPage> pages = super.pdfProcessPagesForPortrait(pdf);
        return addCustomPages(pages, true);
    }

    /**
     * Inserts ad view pages into the given list in place and returns that same list. With ads
     * disabled the list comes back unchanged.
     */
    private List<PdfViewPage> addCustomPages(List<PdfViewPage> pages, boolean isPortrait) {

        if (!mAdsEnabled) {
            return pages;
        }

        // Google Ads
        if (isPortrait) {

            // Clears the previous ad pages of this orientation before rebuilding them. The
            // enclosing check lets only portrait lists in here, so landscape lists get no ad
            // pages.
            if (isPortrait) {
                mCustomPortraitPages.clear();
            } else {
                mCustomLandscapePages.clear();
            }

            for (int i = 0; i < AdConfig.SWIPE_AD_IDX_TAB.length; i++) {
                int adPosition = 0;

                if (isPortrait) {
                    adPosition = AdConfig.SWIPE_AD_IDX_TAB[i];
                }
                else {
                    // Halves table values above 1 and adds one, so 8 becomes 5; the values 0 and 1
                    // are used as they are.
                    if (AdConfig.SWIPE_AD_IDX_TAB[i] > 1) {
                        adPosition = (AdConfig.SWIPE_AD_IDX_TAB[i] / 2) + 1;
                    } else {
                        adPosition = AdConfig.SWIPE_AD_IDX_TAB[i];
                    }
                }

                // Adds i because each earlier insertion shifted the later pages by one. With an ad
                // table of {3, 8} and 20 pages, the first ad lands at index 3 and the second at
                // index 9, which leaves 8 PDF pages before it.
                int targetPosition = i + adPosition;

                // Positions at or past the current end are skipped, so no ad is appended after the
                // last page.
                if (targetPosition < pages.size()) {
                    // The view page stores the loop index as its logical index and the table value
                    // as custom data. getCustomFragment and checkCustomPageEquality read that
                    // value back as an Integer.
                    PdfViewPage adPage = new PdfViewPage(targetPosition, new int[]{i}, AdConfig.SWIPE_AD_IDX_TAB[i]);
                    pages.add(targetPosition, adPage);

                    if (isPortrait) {
                        mCustomPortraitPages.add(adPage);
                    } else {
                        mCustomLandscapePages.add(adPage);
                    }
                }
            }
        }
        return pages;
    }

    /**
     * Builds the ad fragment for an inserted page and picks the swipe ad unit by the page's stored
     * table value. It passes mAdListener so that a failed load removes the page.
     */
    @Override
    protected PageFragment getCustomFragment(int position, PdfViewPage pdfPage) {

        AdPageGoogleFragment adGoogleFragment = AdPageGoogleFragment.newInstance(
                position,
                pdfPage,
                AdConfig.getSwipeUnitID((Integer) pdfPage.getCustomPageData(), true),
                AdManager.AD_TYPE.PDF_PAGE,
                mAdListener);

        Bundle bArgs = new Bundle();
        bArgs.putInt("pageFragmentIdx", position);

        adGoogleFragment.setArguments(bArgs);
        return adGoogleFragment;
    }

    /**
     * An impression is recorded when an ad page is selected in the pager, not when its fragment is
     * created.
     */
    @Override
    protected void onCustomPageSelected(PageFragment pageFragment, int position) {
        if (pageFragment instanceof AdPageGoogleFragment) {
            AdPageGoogleFragment adPage = (AdPageGoogleFragment) pageFragment;
            adPage.recordImpression();
        }
    }

    /**
     * Registers for article change events, tells the rating manager the app resumed, then returns
     * to the page of the last active article.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EV.register(EventPdfArticleChanged.EV_NAME, mEvReceiver);
        TSPPopupRatingManager.INSTANCE.onApplicationResume(this);
        checkPage();
    }

    @Override
    protected void onStop() {
        BatchManager.INSTANCE.onStop();
        super.onStop();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        BatchManager.INSTANCE.onStart();
    }
    
    /**
     * Runs after the base class creation, then publishes this instance through get() and sets up
     * the drawer.
     */
    @Override
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
        super.onPdfReaderActivityPostCreate(savedInstanceState);

        mInstance = this;
        initView(savedInstanceState);
    }

    /**
     * Reads the drawer header title and date, wires the drawer listener, and creates the empty
     * collections that loadResorts later fills. After recreation the drawer is opened or closed
     * without animation according to sIsDrawerOpen. On a first start it keeps the state its layout
     * gives it.
     */
    protected void initView(Bundle savedInstanceState) {
        mBurgerTitle = getIntent().getStringExtra(EXTRA_PDF_BURGER_TITLE);
        mBurgerDate = getIntent().getStringExtra(EXTRA_PDF_BURGER_DATE);
        mDrawerLayout = findViewById(R.id.pdf_reader_drawer_layout);
        mDrawerFragmentContainer = findViewById(R.id.pdfReaderMenuFragmentContainer);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.blackTransparent60));
        mDrawerLayout.addDrawerListener(mMenuDrawerListener);
        mArticlesByPageMap = new HashMap<>();
        mResorts = new ArrayList<>();

        if (savedInstanceState != null) {
            if (sIsDrawerOpen) {
                mDrawerLayout.openDrawer(Gravity.END, false);
            }
            else {
                mDrawerLayout.closeDrawer(Gravity.END, false);
            }
        }
    }

    /**
     * On resume, selects the active article page when it lies beyond the first logical page
     * currently shown, and otherwise reselects that first page. With the article on 7 and the
     * spread [4,5] shown, page 7 is selected; with the article on 3, page 4 stays selected.
     * Nothing happens while no article page is known.
     */
    protected void checkPage() {
        if (mCurrentActiveArticlePage == -1)
            return;

        if (mCurrentActiveArticlePage > mCurrLogicalPagesIdx[0])
            selectLogicalPageIdx(new int[]{mCurrentActiveArticlePage}, false);
        else
            selectLogicalPageIdx(new int[]{mCurrLogicalPagesIdx[0]}, false);
    }

    /**
     * Takes the section name from the article JSON's category, then from getResort(), then from
     * the content's resort field, and finally falls back to Sonstiges. optString returns an empty
     * string for a missing key, and the empty checks treat that like null.
     */
    public String getArticleResortName(PdfMedia.PdfArticleJson article) {
        String sSectionName = "";

        if(article.getItemJsonObject() != null) {
            sSectionName = article.getItemJsonObject().optString("category");
        }

        if(sSectionName == null || sSectionName.isEmpty()) {
            sSectionName = article.getResort();
        }

        if(sSectionName == null || sSectionName.length() == 0) {
            if(article.getContent() != null) {
                sSectionName = article.getContent("resort");
            }
        }

        if(sSectionName == null || sSectionName.length() == 0) {
            sSectionName = RESORT_CATEGORY_DEFAULT;
        }

        return sSectionName;
    }

    /**
     * Returns a copy, so callers cannot change the activity's list; getArticlesAll does the same
     * for the flat list.
     */
    public List<Resort> getResorts() {
        return new ArrayList<>(mResorts);
    }

    public ArrayList<PdfMedia.PdfArticleJson> getArticlesAll() {
        return new ArrayList<>(mArticlesAll);
    }

    public String getBurgerTitle() {
        return mBurgerTitle;
    }

    public String getBurgerDate() {
        return mBurgerDate;
    }

    public List<PdfMedia.PdfArticleJson> getArticleSearchResult() {
        return mArticleSearchResult;
    }

    public void setArticleSearchResult(List<PdfMedia.PdfArticleJson> articleSearchResult) {
        this.mArticleSearchResult = articleSearchResult;
    }


    /**
     * Only a failed ad load is acted on. The page is removed from the pager and the page adapter
     * is notified, so an ad that did not load does not remain as an empty page. The other
     * callbacks are empty.
     */
    private final AdPageGoogleFragment.AdPageGoogleListener mAdListener = new AdPageGoogleFragment.AdPageGoogleListener() {
        @Override
        public void onAdClicked(AdPageGoogleFragment adPageGoogleFragment) {

        }

        @Override
        public void onAdLoaded(AdPageGoogleFragment adPageGoogleFragment) {

        }

        @Override
        public void onAdFailedToLoad(AdPageGoogleFragment adPageGoogleFragment) {
            if (adPageGoogleFragment != null && adPageGoogleFragment.getViewPage() != null) {
                PdfActivity.this.removePage(adPageGoogleFragment.getViewPage());
                PdfActivity.this.notifyPagesDataChanged();
            }
        }

        @Override
        public void onAdOpened(AdPageGoogleFragment adPageGoogleFragment) {

        }

        @Override
        public void onAdClosed(AdPageGoogleFragment adPageGoogleFragment) {

        }

        @Override
        public void onAdLeftApplication(AdPageGoogleFragment adPageGoogleFragment) {

        }

        @Override
        public void onAdImpression(AdPageGoogleFragment adPageGoogleFragment) {

        }
    };


    /**
     * Drawer content: a header with title and date, an expandable list of sections and their
     * articles, and a search field whose results replace that list. Data comes in through fields
     * set by newInstance rather than through arguments, and setRetainInstance keeps those fields
     * across configuration changes. While started, the fragment is bound to the bookmark service,
     * and it listens to the shared search manager for results.
     */
    public static class SideMenuFragment extends Fragment {

         public static final String TAG = SideMenuFragment.class.getSimpleName();

        /**
         * The resorts list is passed by reference, so the adapter shows the same objects the
         * activity built.
         */
        static public SideMenuFragment newInstance(String title, String date, List<Resort> resorts) {
            SideMenuFragment fragment = new SideMenuFragment();
            fragment.burgerTitle = title;
            fragment.burgerDate = date;
            fragment.resorts = resorts;
            return fragment;
        }

        /**
         * Set when the binding connects; cleared on disconnect or in onStop; null while no binding
         * exists.
         */
        IMerkzettellInterface merkService;

        // ## Properties

        String burgerTitle, burgerDate;
        List<Resort> resorts;

        // Views
        View tableOfContentLayout;
        ExpandableListView resortListView;
        ResortListAdapter resortAdapter;

        /**
         * Search row positions index into this list, which openSearchArticle reads.
         */
        List<PdfMedia.PdfArticleJson> searchResults; // Last search result
        View searchLayout;
        EditText searchEdit;
        View searchIcon, searchCancelBtn;
        RecyclerView searchRecyclerView;
        RecyclerView.LayoutManager layoutManager;
        SearchResultAdapter searchAdapter;
        TextView searchResultLabel;
        String searchResultTemplate;

        TextView titleView, dateView;
        View closeBtn;


        /**
         * A new connection rebinds the search rows.
         */
        final ServiceConnection merkServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                merkService = IMerkzettellInterface.Stub.asInterface(service);
                refreshViewState();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                merkService = null;
            }
        };


        /**
         * Close goes through the activity's back handling, which closes the drawer. Cancel empties
         * the field, and the text watcher then shows the table of contents again.
         */
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == closeBtn) {
                    getActivity().onBackPressed();
                }
                else if (v == searchCancelBtn) {
                    searchEdit.setText("");
                }
            }
        };


        /**
         * The search key only hides the keyboard, because searches already run while the user
         * types.
         */
        final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    AppUtils.hideKeyboard(getContext(), v);
                    return true;
                }

                return false;
            }
        };


        /**
         * Switches views on every edit: a blank term shows the table of contents, anything else
         * shows the search layout. A search starts only from three characters on, spaces included,
         * so typing "ab" shows the search layout without searching, while "abc" starts a search.
         */
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                final String term = s.toString();
                if (term.trim().isEmpty()) {
                    showTableOfContent();
                    searchIcon.setVisibility(View.VISIBLE);
                }
                else {
                    searchIcon.setVisibility(View.GONE);
                    showSearchResults();
                }

                if (term.length() < 3) return;
                LocalArticleSearchManager.INSTANCE.performSearchAsync(term);
            }
        };


        /**
         * Results that arrive after the fragment is detached are dropped.
         */
        final LocalArticleSearchManager.CallbackListener searchCallback = new LocalArticleSearchManager.CallbackListener() {
            @Override
            public void onSearchFinished(String query, List<PdfMedia.PdfArticleJson> result) {
                if (!isAdded()) return;

                showSearchResult(query, result);
            }
        };


        /**
         * Uses the same event naming as trackArticleOpened: lower-cased title with underscores,
         * cut to 39 characters when longer than 40.
         */
        void trackResortArticle(Resort resort, int articleIndex) {
            if (resort == null ||
                    resort.articles == null ||
                    resort.articles.size() < articleIndex - 1) {
                return;
            }

            String articleTitle = resort.articles.get(articleIndex).getContent("title");
            if (articleTitle == null) {
                return;
            }

            String articleValue = "epaper_view_article_" + articleTitle.toLowerCase().replace(" ", "_");

            if (articleValue.length() > 40) {
                articleValue = articleValue.substring(0, 39);
            }

            TrackingWrapper.INSTANCE.logEvent(articleValue);
        }


        /**
         * Stores the result on the fragment and on the activity, then updates the label and the
         * list through runOnUiThread, so the views are touched on the main thread whichever thread
         * delivered the result.
         */
        void showSearchResult(final String query, final List<PdfMedia.PdfArticleJson> result) {
            searchResults = result;
            get().setArticleSearchResult(result);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The template is formatted with the hit count and the query, then parsed as
                    // HTML so its markup is rendered.
                    searchResultLabel.setText(Html.fromHtml(String.format(searchResultTemplate, result.size(), query)));
                    searchAdapter.setItems(wrapArticles(result));
                }
            });
        }


        /**
         * Logs the article, then opens the reader at the article's position in the activity's full
         * article list.
         */
        void openResortArticle(Resort resort, int articleIndex) {
            trackResortArticle(resort, articleIndex);
            PdfArticleActivity.showArticles(getActivity(),
                    getIndexInTheArticleList(get().getArticlesAll(),
                    resort.articles.get(articleIndex)),
                    mPdfMedia);
        }


        /**
         * The index is a row position in the last search result; it is mapped to the full list by
         * rm id.
         */
        void openSearchArticle(int articleIndex) {
            PdfArticleActivity.showArticles(getActivity(),
                    getIndexInTheArticleList(get().getArticlesAll(),
                    searchResults.get(articleIndex)),
                    mPdfMedia);
        }


        /**
         * Binds only while no service is connected; BIND_AUTO_CREATE creates the service if it is
         * not running.
         */
        protected void connectMerkService() {
            if (merkService == null) {
                Intent bindIntent = new Intent(getActivity(), MerkzettelService.class);
                getActivity().bindService(bindIntent, merkServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }


        /**
         * Errors from unbinding, such as unbinding when no binding exists, are ignored. The
         * reference is cleared either way.
         */
        protected void disconnectMerkService() {
            try {
                getActivity().unbindService(merkServiceConnection);
            }
            catch (Throwable eIgnored) { }
            merkService = null;
        }


        /**
         * Sets a cloud bookmark for the article in the current issue on a background thread. It
         * does nothing when cloud bookmarks are turned off. Failures are ignored, so the button
         * state the caller already set is not reverted.
         */
        void addBookmark(final PdfMedia.PdfArticleJson articleRO) {
            if (articleRO == null) {
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (!C.USES_CLOUD_BOOKMARKS) return;

                    try {
                        PdfReaderBaseActivity ctx = PdfReaderActivity.get();

                        if (ctx.getPdfReleaseDate() != null) {
                            ctx.getPdfReleaseDate().getTime();
                        }

                        int currentIssueId = ctx.getPdfIssueId();
                        Article article = new Article(articleRO, currentIssueId);
                        CloudBookmarksManager.get().setAvBookmark(ctx.getPdfGroupId(), article.getPdfDocumentId(), article.getArticleId());
                    } catch (Exception eIgnore) { }

                }}
            ).start();
        }


        /**
         * Counterpart of addBookmark that removes the cloud bookmark on a background thread under
         * the same conditions.
         */
        void removeBookmark(final PdfMedia.PdfArticleJson articleRO) {
            if (articleRO == null) {
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (!C.USES_CLOUD_BOOKMARKS) return;

                    try {
                        PdfReaderBaseActivity ctx = PdfReaderActivity.get();
                        int currentIssueId = ctx.getPdfIssueId();
                        Article article = new Article(articleRO, currentIssueId);
                        CloudBookmarksManager.get().unsetAvBookmark(ctx.getPdfGroupId(), article.getPdfDocumentId(), article.getArticleId());
                    } catch (Exception eIgnore) { }

                }}
            ).start();
        }


        /**
         * Looks up the bookmark on a background thread and reports the answer as an EventHasMerk
         * event. Each search row receives it and applies it only if the article matches its own.
         */
        void checkBookmark(final PdfMedia.PdfArticleJson articleRO) {
            if (articleRO == null) {
                return;
            }

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (!C.USES_CLOUD_BOOKMARKS) return;

                    try {
                        PdfReaderBaseActivity ctx = PdfReaderActivity.get();
                        int currentIssueId = ctx.getPdfIssueId();
                        Article article = new Article(articleRO, currentIssueId);
                        boolean hasAvBookmark = CloudBookmarksManager.get().hasAvBookmark(ctx.getPdfGroupId(), currentIssueId, article.getArticleId());
                        EV.post(EventHasMerk.EV_NAME, new EventHasMerk(articleRO, hasAvBookmark));
                    } catch (Exception eIgnore) { }

                }}
            ).start();
        }


        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this instance, with the fields set by newInstance, when the activity is
            // recreated.
            setRetainInstance(true);
        }


        /**
         * Inflates the menu, leaves the soft keyboard state unchanged, fills the header, and looks
         * up every view before setupResortList and setupSearch use them.
         */
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_pdf_reader_side_menu, container, false);

            try {
                if (getActivity().getWindow() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
                }
            } catch (Exception eIgnore) { }

            closeBtn = v.findViewById(R.id.pdf_reader_side_menu_close_btn);
            closeBtn.setOnClickListener(clickListener);

            titleView = v.findViewById(R.id.pdf_reader_side_menu_title);
            titleView.setText(burgerTitle);

            dateView = v.findViewById(R.id.pdf_reader_side_menu_date);
            dateView.setText(burgerDate);

            tableOfContentLayout = v.findViewById(R.id.pdf_reader_side_menu_table_of_content_layout);

            resortListView = v.findViewById(R.id.pdf_reader_side_menu_resort_expandable_list_view);

            searchLayout = v.findViewById(R.id.pdf_reader_side_menu_search_layout_layout);
            searchResultLabel = v.findViewById(R.id.pdf_reader_side_menu_search_result_label);
            searchEdit = v.findViewById(R.id.pdf_reader_side_menu_search_edit);
            searchIcon = v.findViewById(R.id.pdf_reader_side_menu_search_image);
            searchCancelBtn = v.findViewById(R.id.pdf_reader_side_menu_search_cancel_btn);
            searchRecyclerView = v.findViewById(R.id.pdf_reader_side_menu_search_recycler_view);

            setupResortList();
            setupSearch();

            return v;
        }

        /**
         * The bookmark service is bound only while the fragment is started; onStop unbinds it.
         */
        @Override
        public void onStart() {
            super.onStart();
            connectMerkService();
        }

        @Override
        public void onStop() {
            disconnectMerkService();
            super.onStop();
        }

        /**
         * Does nothing while detached; otherwise rebinds the search rows.
         */
        protected void refreshViewState() {
            if (!isAdded()) {
                return;
            }

            if (searchAdapter != null) {
                searchAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Setup:
         */
        void setupResortList() {
            // The adapter also acts as the group and child click listener.
            resortAdapter = new ResortListAdapter(getContext(), resorts);
            resortListView.setAdapter(resortAdapter);
            resortListView.setOnChildClickListener(resortAdapter);
            resortListView.setOnGroupClickListener(resortAdapter);
        }


        /**
         * Picks the phone or tablet result template, starts with an empty result list, and
         * subscribes to the shared search manager before wiring the field and the cancel button.
         */
        void setupSearch() {
            if (!getResources().getBoolean(R.bool.isTablet)) {
                searchResultTemplate = getString(R.string.pdf_reader_side_menu_search_result_template);
            }
            else {
                searchResultTemplate = getString(R.string.pdf_reader_side_menu_search_result_template_tablets);
            }

            layoutManager = new LinearLayoutManager(getContext());
            searchAdapter = new SearchResultAdapter(wrapArticles(null), LayoutInflater.from(getContext()));
            searchRecyclerView.setLayoutManager(layoutManager);
            searchRecyclerView.setAdapter(searchAdapter);

            // The callback is registered with a singleton, so results for any searched term reach
            // this fragment; searchCallback drops them while it is detached.
            LocalArticleSearchManager.INSTANCE.addCallbackListener(searchCallback);

            searchEdit.setOnEditorActionListener(editorActionListener);
            searchEdit.addTextChangedListener(textWatcher);
            searchCancelBtn.setOnClickListener(clickListener);
        }


        /**
         * Core:
         */
        void showTableOfContent() {
            tableOfContentLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.INVISIBLE);
        }


        void showSearchResults() {
            tableOfContentLayout.setVisibility(View.INVISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
        }


        /**
         * Widens the article list to List<Object> for BaseRecyclerAdapter; null gives an empty
         * list.
         */
        List<Object> wrapArticles(List<PdfMedia.PdfArticleJson> articles) {
            List<Object> search = new ArrayList<>();
            if (articles == null) return search;

            for (PdfMedia.PdfArticleJson a : articles) {
                search.add(a);
            }
            return search;
        }


        /**
         * Internal classes:
         */
        class ResortListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

            // ## Properties
            private LayoutInflater inflater;
            private List<Resort> resorts;
            /**
             * Position of the group that onGroupClick last expanded, or -1 when none is selected.
             */
            private int selectedGroup = -1;


            public ResortListAdapter(Context c, List<Resort> articles) {
                inflater = LayoutInflater.from(c.getApplicationContext());
                resorts = articles;
            }


            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return resorts == null ? null : resorts.get(groupPosition).getResortArticles().get(childPosition);
            }


            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // Every id is 0 and hasStableIds is false, so the list works by positions alone.
                return 0;
            }


            /**
             * Reuses the row's holder. The subtitle is the article body with HTML removed; when it
             * is 60 characters or longer it is cut to 60 and followed by "...", so a 75-character
             * body shows as 63 characters.
             */
            @Override
            public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.rc_pdf_menu_resort_item_child, parent, false);
                    convertView.setTag(new ChildItemViewHolder(convertView));
                }

                PdfMedia.PdfArticleJson article = resorts.get(groupPosition).getResortArticles().get(childPosition);

                ChildItemViewHolder viewHolder = (ChildItemViewHolder) convertView.getTag();
                viewHolder.titleView.setText(article.getContent("title"));

                String subtitle = "";
                if (article.getContent() != null && article.getContent("body") != null) {
                    subtitle = TextUtils.removeHtmlTags(article.getContent("body"));
                    if (subtitle.length() >= 60) {
                        subtitle = subtitle.substring(0, 60) + "...";
                    }
                }
                viewHolder.subtitleView.setText(subtitle);

                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return resorts == null ? 0 : resorts.get(groupPosition).getResortArticles().size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return resorts == null ? null : resorts.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return resorts == null ? 0 : resorts.size();
            }

            @Override
            public long getGroupId(int groupPosition) {
                return 0;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

                // Expanded and collapsed groups use different layouts, so inflate anew when the state changes
                if (convertView == null || ((GroupItemViewHolder) convertView.getTag()).expanded != isExpanded) {
                    if (isExpanded) {
                        convertView = inflater.inflate(R.layout.rc_pdf_menu_resort_item_main_expanded, parent, false);
                    } else {
                        convertView = inflater.inflate(R.layout.rc_pdf_menu_resort_item_main, parent, false);
                    }
                    // The holder records which layout it was inflated for, and the reuse check
                    // compares that with isExpanded.
                    convertView.setTag(new GroupItemViewHolder(convertView, isExpanded));
                }

                ((GroupItemViewHolder) convertView.getTag()).nameView.setText(resorts.get(groupPosition).getName());

                return convertView;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            /**
             * Keeps at most one group open. Clicking the open group collapses it and clears the
             * selection; clicking another group collapses the old one and expands the new one.
             * With group 2 open, clicking 2 leaves no group open, and clicking 4 leaves only 4
             * open. Returning true stops the list's own toggling.
             */
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Clicking the selected group again collapses it
                if (selectedGroup != -1) {
                    if (selectedGroup == groupPosition) {
                        groupPosition = -1;
                    }

                    parent.collapseGroup(selectedGroup);
                }

                selectedGroup = groupPosition;

                if (selectedGroup != -1) {
                    parent.setSelectedGroup(selectedGroup);
                    final ExpandableListView cachedParent = parent;

                    // Expansion is posted so it runs after the collapse and the selection change
                    // have been handled.
                    cachedParent.post(new Runnable() {
                        @Override
                        public void run() {
                            cachedParent.expandGroup(selectedGroup);
                        }
                    });
                }

                // Rebinds the group views so expanded and collapsed layouts swap.
                notifyDataSetChanged();
                return true;
            }

            /**
             * Opens the tapped article and closes the drawer through the activity.
             */
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                openResortArticle(resorts.get(groupPosition), childPosition);
                get().closeMenu();

                return true;
            }


            /**
             * Internal classes:
             */
            private class ChildItemViewHolder {
                TextView titleView, subtitleView;

                public ChildItemViewHolder(View v) {
                    titleView = v.findViewById(R.id.pdf_menu_resort_item_child_title);
                    subtitleView = v.findViewById(R.id.pdf_menu_resort_item_child_subtitle);
                }
            }

            private class GroupItemViewHolder {

                TextView nameView;
                boolean expanded;

                public GroupItemViewHolder(View v, boolean expanded) {
                    nameView = v.findViewById(R.id.pdf_menu_resort_item_name);
                    this.expanded = expanded;
                }
            }

        }


        class SearchResultAdapter extends BaseRecyclerAdapter {

            public SearchResultAdapter(List<Object> items, LayoutInflater inflater) {
                super(items, inflater);
            }

            /**
             * Every row is created from the search row layout, whatever the view type.
             */
            @NonNull
            public BaseViewHolder createItemViewHolder(@NonNull ViewGroup parent) {
                return new SearchResultViewHolder(mInflater.inflate(R.layout.rc_pdf_article_search_item, parent, false));
            }

            @NonNull
            @Override
            public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return createItemViewHolder(parent);
            }
        }


        /**
         * One row of the search list; it also receives bookmark events to set the state of its
         * button.
         */
        class SearchResultViewHolder extends BaseViewHolder implements EvReceiver {

            TextView titleView, subtitleView;
            ImageView bookmarkBtn;
            PdfMedia.PdfArticleJson article;

            public SearchResultViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.pdf_search_item_title);
                subtitleView = itemView.findViewById(R.id.pdf_search_item_subtitle);
                bookmarkBtn = itemView.findViewById(R.id.pdf_search_item_bookmark_btn);
                bookmarkBtn.setOnClickListener(this);
            }


            /**
             * Each bind registers the row for bookmark events and starts a lookup for the bound
             * article; uiEvent applies the reply to the button. Items that are not articles or
             * have no content leave the row's texts as they were.
             */
            @Override
            public void setupView(Object item) {
                if (!(item instanceof PdfMedia.PdfArticleJson))
                    return;

                article = (PdfMedia.PdfArticleJson) item;

                if (article != null && article.getContent() != null) {
                    EV.register(EventHasMerk.EV_NAME, this);
                    checkBookmark(article);

                    titleView.setText(article.getContent().optString("title", ""));
                    subtitleView.setText(article.getContent().optString("subtitle", ""));
                }
            }


            /**
             * The bookmark button flips its activated state at once, and the cloud update follows
             * in the background. A click on any other view opens the article at the row's list
             * position and closes the drawer.
             */
            @Override
            public void onClick(View v) {
                if (v == bookmarkBtn) {
                    if (bookmarkBtn.isActivated()) {
                        bookmarkBtn.setActivated(false);
                        removeBookmark(article);
                    }
                    else {
                        bookmarkBtn.setActivated(true);
                        addBookmark(article);
                    }
                }

                else {
                    openSearchArticle(mPositionInList);
                    PdfActivity.get().closeMenu();
                }
            }


            /**
             * Applies a bookmark result only when it concerns the article this row shows now,
             * compared by rm id, because rows are reused for other articles.
             */
            @Override
            public boolean uiEvent(String eventName, Object data) {
                if (!isAdded() || article == null) {
                    return false;
                }

                if (eventName.equals(EventHasMerk.EV_NAME)) {
                    EventHasMerk ev = (EventHasMerk) data;
                    if (article != null && article.getArticleRmId() == ev.getArticle().getArticleRmId()) {
                        bookmarkBtn.setActivated(ev.hasBookmark());
                    }
                }

                return true;
            }
        }
    }


    /**
     * Extends the reader overlay with a thumbnail panel opened from the bottom bar, a close button
     * for that panel, and a button that opens the table-of-contents drawer; each of these actions
     * is tracked.
     */
    class ThumbOverlayController extends PdfOverlayController {

        // ## Properties
        View thumbsLayout, thumbsCloseBtn, tocButton;
        View bottomBar;

        /**
         * ## Core:
         */
        @Override
        protected PageThumbItemViewHolder createPageThumbItemViewHolder(View v) {
            return new ThumbPageViewHolder(v);
        }


        /**
         * The thumbnail panel starts hidden, and this controller handles clicks on the three added
         * views.
         */
        @Override
        protected View init() {
            View v = super.init();
            thumbsLayout = v.findViewById(R.id.pdfOverlayThumbLayout);
            thumbsLayout.setVisibility(View.INVISIBLE);
            bottomBar = v.findViewById(R.id.pdfOverlayBottomBarLayout);
            bottomBar.setOnClickListener(this);
            thumbsCloseBtn = v.findViewById(R.id.pdfOverlayThumbsCloseBtn);
            thumbsCloseBtn.setOnClickListener(this);
            tocButton = v.findViewById(R.id.pdfTableOfContentButton);
            tocButton.setOnClickListener(this);
            return v;
        }

        /**
         * Clicks on anything other than the three added views go to the base overlay.
         */
        @Override
        public void onClick(View v) {

            if (v == bottomBar) {
                mOverlayThumbsList.setVisibility(View.VISIBLE);
                thumbsLayout.setVisibility(View.VISIBLE);
                TrackingWrapper.INSTANCE.logEvent("epaper_reader_overview_pages");
            }

            else if (v == thumbsCloseBtn)
                thumbsLayout.setVisibility(View.INVISIBLE);

            else if (v == tocButton) {
                PdfActivity.this.openMenu();
                TrackingWrapper.INSTANCE.logEvent("epaper_reader_overview_toc");
            }

            else super.onClick(v);
        }

        /**
         * Logs the page selection with the issue date from the intent before the base class
         * handles the tap.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int viewIndex, long id) {

            String burgerDate = PdfActivity.this.getIntent().getStringExtra(EXTRA_PDF_BURGER_DATE);

            TrackingWrapper.INSTANCE.logEvent("epaper_reader_select_page", burgerDate);

            super.onItemClick(parent, view, viewIndex, id);
        }

        /**
         * Thumb Page View Holder
         */
        class ThumbPageViewHolder extends PageThumbItemViewHolder {

            public ThumbPageViewHolder(View itemView) {
                super(itemView);
            }


            /**
             * Binds one raw page thumbnail: the bookmark marker, a selection background for the
             * current page, the page number, and either the single or the double page image view
             * depending on the page type. The thumbnail is requested from the tile manager with
             * this holder passed along. When no bitmap is ready yet, the image is cleared so a
             * reused row does not keep its old bitmap.
             */
            @Override
            public void setup(PdfRawPage pageRO, int position) {
                mPage = pageRO;

                if (hasBookmark(pageRO))
                    mBookmark.setVisibility(View.VISIBLE);

                else mBookmark.setVisibility(View.INVISIBLE);

                // Styling
                if (isCurrentPage(pageRO)) {
                    mBg.setBackground(getPdfActivity().getResources().getDrawable(R.drawable.pdf_index_selection_bg));
                }

                else {
                    mBg.setBackgroundColor(Color.TRANSPARENT);
                }


                mPageNoText.setText(formatThumbPageIdxText(pageRO.getLogicalPageNumber()));

                if (pageRO.isSinglePage()) {
                    mDoublePageThumbImage.setVisibility(View.GONE);
                    mSinglePageThumbImage.setVisibility(View.VISIBLE);
                    PdfTileManager.Tile thumb = getPdfActivity().getTileManager().requestThumbTile(position, this);
                    if (thumb != null && thumb.getBitmap() != null) {
                        mSinglePageThumbImage.setImageBitmap(thumb.getBitmap());
                    }
                    else {
                        mSinglePageThumbImage.setImageBitmap(null);
                    }
                }
                else {
                    mDoublePageThumbImage.setVisibility(View.VISIBLE);
                    PdfTileManager.Tile thumb = getPdfActivity().getTileManager().requestThumbTile(position, this);
                    if (thumb != null && thumb.getBitmap() != null) {
                        mDoublePageThumbImage.setImageBitmap(thumb.getBitmap());
                    } else {
                        mDoublePageThumbImage.setImageBitmap(null);
                    }
                    mSinglePageThumbImage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
