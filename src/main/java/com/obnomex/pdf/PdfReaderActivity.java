package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The page reader: a pager over the issue's pages, one page each in portrait and spreads of two
 * in landscape, with the overlay (thumbs, table of contents button) above it and a side menu
 * drawer. The PDF is opened off the UI thread; subclasses hook in through the on... methods and
 * may add custom pages (ads) to the page lists.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements ViewPager.OnPageChangeListener,
        PdfPPDService.PPDListener {

    public static final String TAG = "PdfReaderActivity";

    public static final String EXTRA_START_PAGE_IDX = "PDF_START_PAGE_IDX";
    public static final String EXTRA_SHOW_LOADING_DIALOG = "PDF_SHOW_LOADING_DIALOG";
    public static final String EXTRA_SHOW_OVERLAY = "PDF_SHOW_OVERLAY";
    public static final String EXTRA_PPD_URL_TEMPLATE = "ppdUrlTemplate";
    public static final String EXTRA_PPD_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
    public static final String EXTRA_PPD_SECURE_DOWNLOAD = "ppdSecureDownload";

    protected static PdfReaderActivity sInstance;

    /** The media of the issue last opened; article views of the issue read it too. */
    protected static PdfMedia mPdfMedia;

    /** The reader shown last (created and not yet destroyed), or null. */
    public static PdfReaderActivity get() {
        return sInstance;
    }

    protected PdfLib mPdfLib;
    protected PdfRawPage[] mRawPages;
    protected PdfTileManager mTileManager;
    protected PdfTextSearchController mTextSearch;

    protected List<PdfViewPage> mPages = new ArrayList<PdfViewPage>();
    protected int[] mCurrRawPagesIdx = { -1 };
    protected int[] mCurrLogicalPagesIdx = { -1 };
    protected int[] mCurrLogicalPagesNo = new int[0];

    protected ViewPager mPager;
    protected PagesAdapter mAdapter;
    protected PdfOverlayController mOverlayController;
    protected View mOverlayView;
    protected View mProgressView;

    protected int mStartLogicalPageIdx = 0;
    protected boolean mShowLoadingDialog = true;
    protected boolean mShowOverlay = true;
    protected boolean mPdfLoaded = false;

    protected String mPPDZipUrlTemplate;
    protected String mPPDAkamaiZipUrlTemplate;
    protected boolean mPPDSecureDownload;
    protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    protected int mThumbHeight;
    protected int mThumbWidth;
    protected int mDoubleThumbWidth;

    protected final Handler mUIHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        onPdfReaderActivityPreCreate(savedInstanceState);
        readPropertiesFromIntent();

        setContentView(R.layout.pdf_reader_activity);
        mPager = findViewById(R.id.pdfReaderPager);
        mPager.addOnPageChangeListener(this);
        mProgressView = findViewById(R.id.pdfReaderProgress);
        mProgressView.setVisibility(mShowLoadingDialog ? View.VISIBLE : View.GONE);

        mOverlayController = initOverlay();
        if (mOverlayController != null) {
            mOverlayView = mOverlayController.init();
            ((ViewGroup) findViewById(R.id.pdfReaderOverlayContainer)).addView(mOverlayView);
            mOverlayView.setVisibility(mShowOverlay ? View.VISIBLE : View.GONE);
        }

        onPdfReaderActivityPostCreate(savedInstanceState);
        loadPdf();
    }

    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        Intent i = getIntent();
        mStartLogicalPageIdx = i.getIntExtra(EXTRA_START_PAGE_IDX, 0);
        mShowLoadingDialog = i.getBooleanExtra(EXTRA_SHOW_LOADING_DIALOG, true);
        mShowOverlay = i.getBooleanExtra(EXTRA_SHOW_OVERLAY, true);
        mPPDZipUrlTemplate = i.getStringExtra(EXTRA_PPD_URL_TEMPLATE);
        mPPDAkamaiZipUrlTemplate = i.getStringExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE);
        mPPDSecureDownload = i.getBooleanExtra(EXTRA_PPD_SECURE_DOWNLOAD, false);
    }

    /** A recreated reader opens at the page shown now. */
    @Override
    protected void writePropertiesToIntent(Intent intent) {
        super.writePropertiesToIntent(intent);
        if (mCurrLogicalPagesIdx.length > 0 && mCurrLogicalPagesIdx[0] >= 0) {
            intent.putExtra(EXTRA_START_PAGE_IDX, mCurrLogicalPagesIdx[0]);
        }
    }

    /** Called first in onCreate, before the intent is read and the layout is set. */
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
    }

    /** Called at the end of onCreate, with the layout and overlay in place, as the PDF starts loading. */
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
    }

    /** The overlay over the pages; null for none. */
    protected PdfOverlayController initOverlay() {
        return new PdfOverlayController();
    }

    public boolean isPageByPageMode() {
        return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
    }

    protected void loadPdf() {
        final File pdfFile = getPdfFile();
        final Context appContext = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PdfLib lib = null;
                PdfRawPage[] rawPages = null;
                PdfMedia media = null;
                try {
                    if (pdfFile == null) {
                        throw new IllegalStateException("no PDF in " + mPdfFilePath);
                    }
                    if (isPageByPageMode()) {
                        PPDCore core = new PPDCore(appContext, pdfFile, pdfFile.getParentFile());
                        lib = core;
                        rawPages = createRawPages(core, core);
                    } else {
                        lib = new PdfLib(appContext, pdfFile);
                        rawPages = createRawPages(lib, null);
                    }
                    media = new PdfMedia(pdfFile.getParentFile(), mPdfIssueId);
                } catch (Throwable t) {
                    Log.e(TAG, "loading " + mPdfFilePath, t);
                    if (lib != null) {
                        lib.close();
                    }
                    lib = null;
                }
                final PdfLib loadedLib = lib;
                final PdfRawPage[] loadedPages = rawPages;
                final PdfMedia loadedMedia = media;
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            if (loadedLib != null) {
                                loadedLib.close();
                            }
                            return;
                        }
                        onPdfLoaded(loadedLib, loadedPages, loadedMedia);
                    }
                });
            }
        }, "PdfLoad").start();
    }

    /**
     * One raw page per PDF page. A single (upright) page is one logical page, a double (wide)
     * page two; logical page numbers count from 1.
     */
    protected PdfRawPage[] createRawPages(PdfLib lib, PPDCore core) {
        PdfRawPage[] pages = new PdfRawPage[lib.getPageCount()];
        int logical = 0;
        for (int i = 0; i < pages.length; i++) {
            pages[i] = core != null ? new PdfRawPage(core, i, lib.getPageWidth(i), lib.getPageHeight(i))
                    : new PdfRawPage(lib, i, lib.getPageWidth(i), lib.getPageHeight(i));
            if (pages[i].isSinglePage()) {
                pages[i].assingLogicalPageIdx(new int[] { logical });
                pages[i].assingLogicalPageNumber(new int[] { logical + 1 });
                logical++;
            } else {
                pages[i].assingLogicalPageIdx(new int[] { logical, logical + 1 });
                pages[i].assingLogicalPageNumber(new int[] { logical + 1, logical + 2 });
                logical += 2;
            }
        }
        return pages;
    }

    protected void onPdfLoaded(PdfLib lib, PdfRawPage[] rawPages, PdfMedia media) {
        mProgressView.setVisibility(View.GONE);
        if (lib == null) {
            onPdfLoadingFinished(false);
            finish();
            return;
        }
        mPdfLib = lib;
        mRawPages = rawPages;
        mPdfMedia = media;
        File pdfDir = getPdfFile().getParentFile();

        // Half of the memory cache may go to one large tile.
        int cacheBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 4, 96L * 1024 * 1024);
        mTileManager = new PdfTileManager(pdfDir, cacheBytes, cacheBytes >> 1);
        mTextSearch = new PdfTextSearchController(mRawPages);
        InteractiveObjectsManager.get().setup(mPdfLib, pdfDir);
        setupThumbSizes();

        mPdfLoaded = true;
        setupPages();
        selectLogicalPageIdx(new int[] { mStartLogicalPageIdx }, false);
        if (mPager.getCurrentItem() >= 0 && mPager.getCurrentItem() < mPages.size()) {
            // The pager does not report the page it starts at.
            onPageSelected(mPager.getCurrentItem());
        }
        if (mOverlayController != null) {
            mOverlayController.onPdfLoaded();
        }
        if (isPageByPageMode()) {
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, pdfDir, mPPDAkamaiZipUrlTemplate,
                    mPPDZipUrlTemplate, mPPDSecureDownload, false);
        }
        onPdfLoadingFinished(true);
    }

    /** Called on the UI thread once the PDF is open (or could not be opened). */
    protected void onPdfLoadingFinished(boolean success) {
    }

    /** Thumbs have one height; a single page's width follows the first single page's shape. */
    protected void setupThumbSizes() {
        mThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfThumbHeight);
        PdfRawPage single = null;
        for (PdfRawPage p : mRawPages) {
            if (p.isSinglePage()) {
                single = p;
                break;
            }
        }
        float aspect = single != null ? (float) single.getRawWidth() / single.getRawHeight() : 0.7f;
        mThumbWidth = Math.max(1, Math.round(mThumbHeight * aspect));
        mDoubleThumbWidth = mThumbWidth * 2;
    }

    protected void setupPages() {
        mPages = isPortrait() ? pdfProcessPagesForPortrait(mPdfLib) : pdfProcessPagesForLandscape(mPdfLib);
        mAdapter = new PagesAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
    }

    /** One pager page per raw page. */
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib pdf) {
        List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
        for (PdfRawPage p : mRawPages) {
            pages.add(new PdfViewPage(pages.size(), p));
        }
        return pages;
    }

    /**
     * Spreads: the first page alone (the title), then the single pages two by two; a double page
     * and a single page left over stand alone.
     */
    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib pdf) {
        List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
        for (int i = 0; i < mRawPages.length; i++) {
            PdfRawPage p = mRawPages[i];
            if (i > 0 && p.isSinglePage() && i + 1 < mRawPages.length && mRawPages[i + 1].isSinglePage()) {
                pages.add(new PdfViewPage(pages.size(), p, mRawPages[i + 1]));
                i++;
            } else {
                pages.add(new PdfViewPage(pages.size(), p));
            }
        }
        return pages;
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public List<PdfViewPage> getPages() {
        return mPages;
    }

    public PdfViewPage getViewPage(int position) {
        return position >= 0 && position < mPages.size() ? mPages.get(position) : null;
    }

    public void removePage(PdfViewPage page) {
        mPages.remove(page);
    }

    public void notifyPagesDataChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** The fragment of a custom page (subclasses add such pages); here a blank page. */
    protected PageFragment getCustomFragment(int position, PdfViewPage page) {
        return PageFragment.newInstance(new PageFragment(), position);
    }

    protected void onCustomPageSelected(PageFragment fragment, int position) {
    }

    /**
     * A PDF page came to the front: folioPageIdx is its first logical page.
     */
    protected void onPdfPageSelected(PdfViewPageFragment fragment, int folioPageIdx, int[] logicalPageIdx,
            int[] rawPageIdx, int[] pagerPageIdx) {
        if (mOverlayController != null) {
            mOverlayController.onPageSelected();
        }
        if (isPageByPageMode()) {
            PdfPPDService.requestDownloadCurrentPages(this, getPdfFile().getParentFile(), mPPDAkamaiZipUrlTemplate,
                    mPPDZipUrlTemplate, mPPDSecureDownload, rawPageIdx);
        }
    }

    /**
     * Shows the pager page holding the logical page; {-1000, n} selects the custom page n.
     * False when no page holds it.
     */
    public boolean selectLogicalPageIdx(int[] logicalPageIdx, boolean animated) {
        for (int i = 0; i < mPages.size(); i++) {
            PdfViewPage each = mPages.get(i);
            boolean match;
            if (logicalPageIdx.length > 0 && logicalPageIdx[0] == PdfViewPage.CUSTOM_PAGE_LOGICAL_IDX) {
                match = each.isCustomPage() && Arrays.equals(logicalPageIdx, each.getLogicalPageIdx());
            } else {
                match = false;
                for (int idx : each.isCustomPage() ? new int[0] : each.getLogicalPageIdx()) {
                    match |= logicalPageIdx.length > 0 && idx == logicalPageIdx[0];
                }
            }
            if (match) {
                mCurrRawPagesIdx = each.getRawPageIdx();
                mCurrLogicalPagesIdx = each.getLogicalPageIdx();
                mCurrLogicalPagesNo = each.getLogicalPageNo();
                mPager.setCurrentItem(i, animated);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        PdfViewPage page = getViewPage(position);
        if (page == null) {
            return;
        }
        mCurrRawPagesIdx = page.getRawPageIdx();
        mCurrLogicalPagesIdx = page.getLogicalPageIdx();
        mCurrLogicalPagesNo = page.getLogicalPageNo();
        Fragment f = mAdapter.getFragment(position);
        if (page.isCustomPage()) {
            onCustomPageSelected((PageFragment) f, position);
        } else {
            onPdfPageSelected((PdfViewPageFragment) f, mCurrLogicalPagesIdx[0], mCurrLogicalPagesIdx,
                    mCurrRawPagesIdx, new int[] { position });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Taps on rich media land here with the items under the finger; true when handled. The first
     * item counts: an article opens in the article view (at its place among all articles of the
     * issue), an HTML article (its "url", on the web or in the issue's directory) in the HTML5 view.
     */
    public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> items) {
        PdfReader reader = PdfReader.get();
        PdfMedia.PdfMediaItem item = items.isEmpty() ? null : items.get(0);
        if (item instanceof PdfMedia.PdfArticleJson && reader != null && reader.getArticleViewActivityClass() != null) {
            int idx = 0;
            for (int p = 0; p < mPdfMedia.getPagesCount(); p++) {
                for (PdfMedia.PdfMediaItem each : mPdfMedia.getMediaForPage(p)) {
                    if (each == item) {
                        Intent i = new Intent(this, reader.getArticleViewActivityClass());
                        i.putExtra(PdfArticleViewActivity.EXTRA_SELECTED_MEDIA_IDX, idx);
                        i.putExtra(PdfArticleViewActivity.EXTRA_MEDIA_DIR_PATH, mPdfMedia.getMediaDir().getAbsolutePath());
                        startActivity(i);
                        return true;
                    }
                    if (each instanceof PdfMedia.PdfArticleJson) {
                        idx++;
                    }
                }
            }
        } else if (item instanceof PdfMedia.PdfArticleHtml && reader != null && reader.getHtml5ActivityClass() != null) {
            String url = item.getItemJsonObject().optString("url", "");
            if (!url.isEmpty()) {
                if (!url.contains("://")) {
                    url = "file://" + new File(mPdfMedia.getMediaDir(), url).getAbsolutePath();
                }
                startActivity(new Intent(this, reader.getHtml5ActivityClass()).putExtra(PdfHTML5Activity.EXTRA_URL, url));
                return true;
            }
        }
        return false;
    }

    /** A tap on the page that hit nothing shows or hides the overlay. */
    public void toggleOverlay() {
        if (mOverlayView != null) {
            mOverlayView.setVisibility(mOverlayView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public View getOverlayView() {
        return mOverlayView;
    }

    /**
     * Searches the text of the issue off the UI thread, then shows the page of the first hit,
     * which is drawn highlighted. The callback gets all hits on the UI thread.
     */
    public void searchText(final String term, final TextSearchCallback callback) {
        if (mTextSearch == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PdfTextSearchResult> results = mTextSearch.search(term);
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (!results.isEmpty()) {
                            showTextSearchResult(0);
                        }
                        if (callback != null) {
                            callback.onTextSearchFinished(term, results);
                        }
                    }
                });
            }
        }, "PdfTextSearch").start();
    }

    /** Selects a hit of the last search and shows its page. */
    public boolean showTextSearchResult(int idx) {
        PdfTextSearchResult r = mTextSearch == null ? null : mTextSearch.selectResult(idx);
        if (r == null) {
            return false;
        }
        selectLogicalPageIdx(r.getRawPage().getLogicalPageIdx(), false);
        invalidatePages();
        return true;
    }

    public interface TextSearchCallback {
        void onTextSearchFinished(String term, List<PdfTextSearchResult> results);
    }

    /** Redraws the pages on screen. */
    protected void invalidatePages() {
        if (mAdapter == null) {
            return;
        }
        for (Fragment f : mAdapter.getFragments()) {
            if (f instanceof PdfViewPageFragment && ((PdfViewPageFragment) f).getPdfView() != null) {
                ((PdfViewPageFragment) f).getPdfView().postInvalidate();
            }
        }
    }

    /** A page's part arrived (page-by-page mode): its pages are rendered again from it. */
    @Override
    public void ppdPagePdfReady(int htmlPageNo, int srcPdfPageNo, boolean[] targetPages) {
        if (mAdapter == null) {
            return;
        }
        for (Fragment f : mAdapter.getFragments()) {
            if (f instanceof PdfViewPageFragment && ((PdfViewPageFragment) f).getPdfView() != null) {
                ((PdfViewPageFragment) f).getPdfView().onPagePartReady(srcPdfPageNo - 1);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.componentStart(this);
        if (isPageByPageMode() && getPdfFile() != null) {
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, getPdfFile().getParentFile(), this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
        if (mPPDBroadcastReceiver != null) {
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) {
            sInstance = null;
        }
        if (mTileManager != null) {
            mTileManager.destroy();
        }
        if (mPdfLib != null) {
            mPdfLib.close();
        }
    }

    /** The close button of the layout. */
    public void layoutCloseReader(View view) {
        finish();
    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (windowSoftInputAdjustResizeCrosswordsPageOnly()) {
            updateSoftInputMode(false);
        }
    }

    /**
     * While a crossword is filled in, the window shrinks above the keyboard (so the cell can be
     * scrolled into view); otherwise the keyboard pans over the page.
     */
    public void updateSoftInputMode(boolean crosswordEditing) {
        getWindow().setSoftInputMode(crosswordEditing ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /** Whether the window resizes for the keyboard only while a crossword is edited. */
    public boolean windowSoftInputAdjustResizeCrosswordsPageOnly() {
        return true;
    }

    public PdfLib getPdfLib() {
        return mPdfLib;
    }

    public PdfRawPage[] getAllPdfRawPages() {
        return mRawPages;
    }

    public int[] getCurrRawPageIdx() {
        return mCurrRawPagesIdx;
    }


    public PdfTileManager getTileManager() {
        return mTileManager;
    }

    public PdfTextSearchController getTextSearch() {
        return mTextSearch;
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    /** The rich media on a raw page, or null. */
    public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(int rawPageIdx) {
        return mPdfMedia == null ? null : mPdfMedia.getMediaForPage(rawPageIdx);
    }

    public int getPdfPageThumbWidth() {
        return mThumbWidth;
    }

    public int getPdfDoublePageThumbWidth() {
        return mDoubleThumbWidth;
    }

    public int getPdfPageThumbHeight() {
        return mThumbHeight;
    }

    /**
     * The pager's pages; it keeps the fragments it has made, so a selected page can be told to
     * its fragment.
     */
    protected class PagesAdapter extends FragmentStatePagerAdapter {
        protected final android.util.SparseArray<Fragment> mFragments = new android.util.SparseArray<Fragment>();

        public PagesAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            PdfViewPage page = mPages.get(position);
            if (page.isCustomPage()) {
                return getCustomFragment(position, page);
            }
            return PageFragment.newInstance(new PdfViewPageFragment(), position);
        }

        @Override
        public int getCount() {
            return mPdfLoaded ? mPages.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, f);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int position) {
            return mFragments.get(position);
        }

        public List<Fragment> getFragments() {
            List<Fragment> list = new ArrayList<Fragment>();
            for (int i = 0; i < mFragments.size(); i++) {
                list.add(mFragments.valueAt(i));
            }
            return list;
        }
    }
}
