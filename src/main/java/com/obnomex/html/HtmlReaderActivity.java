/*
 * Hosts a ViewPager that shows one downloaded HTML issue, plus the page-by-page PDF downloads that
 * go with it. onCreate reads the issue identity from intent extras and resolves the document from
 * app state or the archive. It builds an HtmlInterface through the subclass hook and loads it on
 * an AsyncTask. On the UI thread, fireHtmlLoadingDone then installs the main adapter and requests
 * PDFs for the visible page and the next one. pushPagerAdapter stacks the previous adapter and
 * page, and back presses pop them. jumpToDocument resets all of this in place for another
 * document.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;
import java.util.Stack;

/**
 * Subclasses must supply initHtmlInterface and may override setupLayoutOnCreate,
 * overlayHandleBackPressed, onHtmlLoadingDone and the preview dialog option hooks.
 */
public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.OnPageChangeListener, PdfPPDService.PPDListener {
    public static final boolean DBG = false;
    public static final String DBG_TAG = "HtmlReaderActivity";

    public static final String EXTRA_HTML_TITLE = "HTML_TITLE";
    public static final String EXTRA_HTML_GROUP_ID = "HTML_GROUP_ID";
    public static final String EXTRA_HTML_ISSUE_ID = "HTML_ISSUE_ID";
    public static final String EXTRA_HTML_INDEX_FILE_PATH = "HTML_INDEX_FILE_PATH";
    public static final String EXTRA_HTML_RELEASE_DATE = "HTML_RELEASE_DATE";
    public static final String EXTRA_HTML_START_PAGE_IDX = "HTML_START_PAGE_IDX";
    public static final String EXTRA_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";
    public static final String EXTRA_CLOUD_BOOKMARK_JSON = "HTML_CLOUD_BOOKMARK_JSON"; //json data of the cloud bookmark
    /**
     * Values of 0 or more switch preview mode on; when the extra is missing the field keeps
     * NOT_IN_PREVIEW_MODE.
     */
    public static final String EXTRA_HTML_PREVIEW_MAX_PAGES = "HTML_PREVIEW_MAX_PAGES";

    protected String mHtmlTitle;
    protected int mGroupId;
    protected int mIssueId;
    protected Date mIssueReleaseDate;
    /**
     * Read from the intent with a default of -1, so a missing extra yields a Date one millisecond
     * before the epoch.
     */
    protected long mIssueReleaseDateMillis;
    protected PdfGroup mGroup;
    protected PdfDocument mDoc;
    protected String mHtmlRootDirPath;
    protected File mHtmlRootDirFile;
    protected CloudBookmark mCloudBookmark;
    protected ViewPager mPager;
    protected HtmlPagerAdapter mAdapter;
    private InputMethodManager inputMethodManager;
    protected HtmlInterface mHtmlInterface;
    /**
     * A non-null value in either template field puts the reader in page-by-page download mode (see
     * isPPDMode).
     */
    protected String mPPDZipUrlTemplate = null;
    protected String mPPDAkamaiZipUrlTemplate = null;
    protected boolean mSecureDownload = false;

    /**
     * Each entry is an adapter together with the page it showed before pushPagerAdapter replaced
     * it; back presses pop entries, and onDestroy or jumpToDocument destroy their caches.
     */
    protected Stack<PagerStateHistory> mPagerHistory;

//preview mode
    public static final int NOT_IN_PREVIEW_MODE = -1;
    public static final int PREVIEW_MODE_ALL_PAGES = 0;
    private int htmlMaxPreviewPages = NOT_IN_PREVIEW_MODE;
    /**
     * Built lazily by getPreviewModeDialog and then reused.
     */
    private AlertDialog previewModeDialog = null;

    /**
     * Set only after a tracking call succeeds; jumpToDocument does not reset it, so a jump within
     * the same activity is not tracked again.
     */
    protected boolean mOpeningIssueTracked = false;

    protected abstract HtmlInterface initHtmlInterface(PdfGroup group, PdfDocument doc, String rootDirPath);

    /**
     * Returning true consumes the back press before any adapter history is popped.
     */
    public boolean overlayHandleBackPressed() {
        return false;
    }

    protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
    /**
     * True between onStart and onStop, so that jumpToDocument registers the PPD receiver only
     * while the activity is started.
     */
    private boolean mStarted = false;

    /**
     * The stack is created here, so it is non-null before onCreate and onDestroy run.
     */
    public HtmlReaderActivity() {
        mPagerHistory = new Stack<PagerStateHistory>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        mHtmlTitle = getIntent().getStringExtra(HtmlReaderActivity.EXTRA_HTML_TITLE);
        if(mHtmlTitle == null) {
            mHtmlTitle = "";
        }
        // Missing group and issue ids default to -1, which the lookups below then fail to match.
        this.mGroupId = getIntent().getIntExtra(HtmlReaderActivity.EXTRA_HTML_GROUP_ID, -1);        
        this.mIssueReleaseDateMillis = getIntent().getLongExtra(HtmlReaderActivity.EXTRA_HTML_RELEASE_DATE, -1);
        this.mIssueId = getIntent().getIntExtra(HtmlReaderActivity.EXTRA_HTML_ISSUE_ID, -1);
        this.mHtmlRootDirPath = getIntent().getStringExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH);
        this.mHtmlRootDirFile = new File(mHtmlRootDirPath);
        
        this.mPPDZipUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
        this.mPPDAkamaiZipUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        this.mSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);
        this.mIssueReleaseDate = new Date(this.mIssueReleaseDateMillis);

        //preview mode
        htmlMaxPreviewPages = getIntent().getIntExtra(EXTRA_HTML_PREVIEW_MAX_PAGES, htmlMaxPreviewPages);

        // A cloud bookmark is parsed only when the build enables cloud bookmarks; otherwise
        // mCloudBookmark stays null.
        if (C.USES_CLOUD_BOOKMARKS){
            String cloudBookmarkJsonData = getIntent().getStringExtra(EXTRA_CLOUD_BOOKMARK_JSON);
            mCloudBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(cloudBookmarkJsonData);
        }

        // Lookup order is the group by id, then the document by id, then by release date within
        // that group, then the archive by issue id.
        if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            this.mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
            if (mGroup != null) {
                this.mDoc = mGroup.getDocumentById(mIssueId);
                if (this.mDoc == null){
                    this.mDoc = mGroup.getDocumentByDate(this.mIssueReleaseDate);
                }
            }
         	
        	//handle issue not yet in current state/in archive
            if(mDoc == null && App.get().archive() != null) {
            	mDoc = App.get().archive().getDocument(mIssueId);
            }
        }
        // Without a resolved document there is nothing to show, so the activity closes before any
        // layout is set.
        if (this.mDoc == null){ 
            finish();
            return;
        }

        // A subclass can return null from setupLayoutOnCreate to abort opening.
        mPager = setupLayoutOnCreate();
        if (mPager == null){
        	finish();
            return;
        }
        // Disables framework state saving for the pager, since adapters are installed only by code
        // after loading.
        mPager.setSaveEnabled(false);
        mPager.addOnPageChangeListener(this);


        // Loading starts only when no interface exists yet; the task reports back on the UI thread
        // through fireHtmlLoadingDone.
        if (mHtmlInterface == null){
            mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
            (new HtmlLoadTask()).execute((Void) null);
        }
    }

    //preview mode
    public boolean isHtmlPreviewMode(){
        // For example, -1 gives false, while 0 (PREVIEW_MODE_ALL_PAGES) or 5 gives true.
        return this.htmlMaxPreviewPages >= 0;
    }

    public int getHtmlMaxPreviewPages(){
        return this.htmlMaxPreviewPages;
    }

    protected ViewPager setupLayoutOnCreate() {
        setContentView(R.layout.html_reader_activity);
        return findViewById(R.id.htmlViewPager);
    }

    /**
     * Snapshot of the pager's adapter and current item, taken before another adapter replaces it;
     * the cast expects the adapter to be an HtmlPagerAdapter or null.
     */
    protected class PagerStateHistory{
        HtmlPagerAdapter adapter;
        int pageIndex;
        public PagerStateHistory(ViewPager pager){
            this.adapter = (HtmlPagerAdapter)pager.getAdapter();
            this.pageIndex = pager.getCurrentItem();
        }
    }

    /**
     * Detaches the current adapter and reattaches the saved one at its saved page, unless
     * fallbackPage is a valid index in that adapter. For example, with a saved page of 7 and a
     * page count of 10, a fallback of 2 shows page 2, while 12 or -1 shows page 7. Returns false
     * with nothing changed when the history is empty.
     */
    public boolean popPagerAdapter(int fallbackPage){
        if (mPagerHistory == null || mPagerHistory.isEmpty()){
            return false;
        }

        ViewPager pager = this.mPager;
        HtmlPagerAdapter previousAdapter = null;
        {
            if (mPager.getAdapter() instanceof HtmlPagerAdapter){
                previousAdapter = (HtmlPagerAdapter)mPager.getAdapter();
            }
        }
        previousAdapter.dettach(pager);
        PagerStateHistory history = mPagerHistory.pop();
        HtmlPagerAdapter adapter = history.adapter;
        {
            int pageNo = history.pageIndex;
            if (fallbackPage >= 0 && fallbackPage < adapter.getPageCount()){
                pageNo = fallbackPage;
            }
            adapter.attach(pager, pageNo);
        }
        // The discarded adapter's cache is destroyed only after the restored adapter is attached.
        previousAdapter.destroyCache();
        return true;
    }
    /**
     * Passing -1 keeps the page saved in the history entry.
     */
    public boolean popPagerAdapter(){
        return popPagerAdapter(-1);
    }

    /**
     * The snapshot is taken before detaching, and it is pushed only when the pager already had an
     * adapter. Back from the first adapter therefore finishes the activity instead of popping.
     */
    public void pushPagerAdapter(HtmlPagerAdapter adapter, int pageMoveTo){
        PagerStateHistory previousState = new PagerStateHistory(mPager);
        ViewPager pager = this.mPager;
        if (pager != null && pager.getAdapter() != null){
            if (mPager.getAdapter() instanceof HtmlPagerAdapter){
                HtmlPagerAdapter previousAdapter = (HtmlPagerAdapter)mPager.getAdapter();
                previousAdapter.dettach(pager);
            }
            mPagerHistory.push(previousState);
        }
        adapter.attach(this.mPager, pageMoveTo);
    }

    /**
     * Replaces the adapter without recording history; the old adapter is detached, but its cache
     * is not destroyed here.
     */
    public void setPagerAdapter(HtmlPagerAdapter adapter, int pageMoveTo){
        ViewPager pager = this.mPager;
        if ((mPager.getAdapter() != null) &&
            (mPager.getAdapter() instanceof HtmlPagerAdapter)){
            HtmlPagerAdapter previousAdapter = (HtmlPagerAdapter)mPager.getAdapter();
            previousAdapter.dettach(pager);
        }
        adapter.attach(this.mPager, pageMoveTo);
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in order: overlay, then adapter history, then closing the reader.
        if (overlayHandleBackPressed()){
            return;
        }
        if (popPagerAdapter()){
            return;
        }
        finish();
    }

    /**
     * Both layout handlers take a View so they can be wired as click callbacks.
     */
    public void layoutCloseReader(View v) {
        finish();
    }

    public void layoutOverlayBack(View v) {
        onBackPressed();
    }

    public int getGroupId() {
        return this.mGroupId;
    }

    public int getIssueId() {
        return this.mIssueId;
    }

    public String getHtmlTitle() {
        return this.mHtmlTitle;
    }

    public Date getIssueReleaseDate() {
        return this.mIssueReleaseDate;
    }

    public HtmlPagerAdapter getCurrentHtmlPagerAdapter() {
        // Returns null when the pager has no adapter; callers such as onPageSelected check for
        // that.
        return (HtmlPagerAdapter)this.mPager.getAdapter();
    }

    public void hideKeyboard(View view) {
        this.inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public void showKeyboard(View view) {
        this.inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * On success, installs the interface's main adapter at page 0 and calls onPageSelected(0)
     * directly, so downloads for the first pages are requested. Adapter errors are swallowed.
     * onHtmlLoadingDone still runs with either outcome, and tracking follows it.
     */
    protected void fireHtmlLoadingDone(boolean success) {
        if (success) {
            HtmlPagerAdapter adapter = null;
            try {
                adapter = mHtmlInterface.getMainAdapter();
                setPagerAdapter(adapter, 0); 
                onPageSelected(0);
            } catch (Throwable e) {
                //error generating adapter
            }
        }

        try {
            onHtmlLoadingDone(success);
            
            //track
	        trackOpeningIssue();

        } catch (Throwable e) {
        }
    }

    /**
     * Reports the issue as opened with the "html" format at most once per activity; a failing call
     * leaves the flag false, so a later load retries it.
     */
    protected void trackOpeningIssue(){
    	if(mOpeningIssueTracked == true) {
    		return;
    	}
    	
        try {
            App.get().p4pTracking().trackIssueOpened(getIssueId(), getGroupId(), 0, "html");
            mOpeningIssueTracked = true;
        } catch(Throwable ig) {}
    }
    
    protected void onHtmlLoadingDone(boolean success) {
    }

    /**
     * Releases the HTML interface and clears the field before the activity closes, which covers
     * every path through finish().
     */
    @Override
    public void finish() {
        if (this.mHtmlInterface != null){
            this.mHtmlInterface.release();
            this.mHtmlInterface = null;
        }
        super.finish();
    }

    /**
     * Runs performLoadingHtmlIssue off the UI thread and turns any Throwable into a false result;
     * onPostExecute hands the result to fireHtmlLoadingDone on the UI thread.
     */
    class HtmlLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean renderSuccess = false;
            try {
                renderSuccess = mHtmlInterface.performLoadingHtmlIssue();
            } catch(Throwable e) {
                e.printStackTrace();
                renderSuccess = false;
            }
            return renderSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            fireHtmlLoadingDone(result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for(int i = 0; mPagerHistory != null && i < mPagerHistory.size(); i++){
            try {
                PagerStateHistory history = mPagerHistory.get(i);
                if (history == null){
                    continue;
                }
                history.adapter.destroyCache();
            } catch (Throwable ignore) {}
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pageIdx) {
        //download corresponding pdfs
        HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
        if (adapter != null){
            int pageMoveTo = adapter.getCurrPageIdx();
            PdfPPDService.requestDownloadCurrentPages(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, new int[]{pageMoveTo, pageMoveTo + 1});
        }
    }

    @Override
    public void ppdPagePdfReady(final int htmlPageNo, final int srcPdfPageNo, final boolean[] targetPages) {
        try {
            HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
            if (adapter != null){
                adapter.ppdPagePdfReady(htmlPageNo, srcPdfPageNo, targetPages);
            }
        } catch (Throwable iggore) {
            iggore.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The rating manager is informed of pause and resume only when it exists.
        if (P4PPopupRatingManager.get() != null)
            P4PPopupRatingManager.get().onApplicationPause(this);
    }

    /**
     * Hook for the preview dialog's negative button; does nothing by default.
     */
    protected void onPreviewDialogNoThanksOptionSelected(){

    }

    /**
     * By default the buy option behaves like a back press.
     */
    protected void onPreviewDialogBuyOptionSelected(){
        onBackPressed();
    }

    /**
     * Builds the preview dialog once and returns the same instance afterwards, without showing it;
     * an outside touch cannot dismiss it.
     */
    public AlertDialog getPreviewModeDialog(){
        if (previewModeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.htmlPreviewModePopupTitle);
            builder.setMessage(R.string.htmlPreviewModePopupMsg);
            builder.setNegativeButton(R.string.htmlPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onPreviewDialogNoThanksOptionSelected();
                }
                });
            builder.setPositiveButton(R.string.htmlPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onPreviewDialogBuyOptionSelected();
                }
            });
            previewModeDialog = builder.create();
            previewModeDialog.setCanceledOnTouchOutside(false);
        }
        return previewModeDialog;
    }

    /**
     * Null title or message is left out, a null okWord falls back to the system OK label, and the
     * dialog is shown before it is returned.
     */
    public AlertDialog showMsgOkDialog(String title, String msg, String okWord, DialogInterface.OnClickListener onOkListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null){
            builder.setTitle(title);
        }
        if (msg != null){
            builder.setMessage(msg);
        }
        if (okWord == null){
            builder.setPositiveButton(android.R.string.ok, onOkListener);
        } else {
            builder.setPositiveButton(okWord, onOkListener);
        }


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Resource id 0 is treated as absent, mirroring the null checks of the String overload.
     */
    public AlertDialog showMsgOkDialog(int titleResId, int msgResId, int okRid, DialogInterface.OnClickListener onOkListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleResId != 0){
            builder.setTitle(titleResId);
        }
        if (msgResId != 0){
            builder.setMessage(msgResId);
        }
        if (okRid == 0){
            builder.setPositiveButton(android.R.string.ok, onOkListener);
        } else {
            builder.setPositiveButton(okRid, onOkListener);
        }


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * When the dialog appears, a background thread sleeps durationMs and then dismisses it on the
     * UI thread. For example, 2000 closes it after about two seconds, and the user can cancel it
     * earlier by touch or back.
     */
    public AlertDialog showToastDialog(int titleResId, int messageResId, final int durationMs){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (titleResId != 0){
            builder.setTitle(titleResId);
        }
        if (messageResId != 0){
            builder.setMessage(messageResId);
        }
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Thread checkThread = new Thread(){
                    public void run(){
                        try {
                            Thread.sleep(durationMs);
                        } catch (Throwable ignore) {}
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialog.dismiss();
                            }
                        });
                    }
                };
                checkThread.start();
            }
        });
        alertDialog.show();
        return alertDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (P4PPopupRatingManager.get() != null)
            P4PPopupRatingManager.get().onApplicationResume(this);
    }
    
    
    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.componentStart(this);
        mStarted = true;
        // In PPD mode, registers for page-ready broadcasts and asks the service to verify and
        // download the page PDFs for the current root directory.
        if (this.isPPDMode()){
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, this.mHtmlRootDirFile, this);
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, this.mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, this.mSecureDownload, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
        mStarted = false;
        // Unregisters the receiver registered in onStart or jumpToDocument, so no page-ready
        // callbacks arrive while the activity is stopped.
        if (mPPDBroadcastReceiver != null){
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver = null;
        }
    }

    public boolean isPPDMode() {
        return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
    }

    /***
     * Jump to the given document within current activity, return true if the document was found and jump is executed
     */
    public boolean jumpToDocument(PdfDocument doc){
    	int pdfId = doc.getId();
    	int grpId = doc.getGroupId();
        String localHtmlIndexDir = App.get().getZipDirForDoc(doc).getDir().getAbsolutePath();
        String ppdZipUrlTemplate = null;
        String ppdAkamaiZipUrlTemplate = null;
        if (C.USES_PAGE_BY_PAGE_PDF){
        	if (doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload()){
	            ppdZipUrlTemplate = doc.getPdfZipPPDUrlTemplate();
	            ppdAkamaiZipUrlTemplate = doc.getPdfAkamaiZipPPDUrlTemplate();
        	}
        }
        String htmlTitle = doc.getName();

        return jumpToDocument(grpId, pdfId, localHtmlIndexDir, ppdAkamaiZipUrlTemplate, ppdZipUrlTemplate, App.get().isSecureDownload(), htmlTitle);
    }

    /**
     * Same as the full overload with no Akamai template.
     */
    public boolean jumpToDocument(int grpId, int pdfId, String localHtmlIndexDir, String ppdZipUrlTemplate, String htmlTitle){
        return jumpToDocument(grpId, pdfId, localHtmlIndexDir, null, ppdZipUrlTemplate, App.get().isSecureDownload(), htmlTitle);
    }

    /**
     * Jump to the given document within current activity, return true if the document was found and jump is executed
     */
    public boolean jumpToDocument(int grpId, int pdfId, String localHtmlIndexDir, String ppdAkamaiZipUrlTemplate, String ppdZipUrlTemplate, boolean secDownload, String htmlTitle){
        this.mHtmlTitle = htmlTitle;
        if(mHtmlTitle == null) {
            mHtmlTitle = "";
        }
        getIntent().putExtra(HtmlReaderActivity.EXTRA_HTML_TITLE, mHtmlTitle);
        this.mGroupId = grpId;
        getIntent().putExtra(HtmlReaderActivity.EXTRA_HTML_GROUP_ID, mGroupId);
        this.mIssueId = pdfId;
        getIntent().putExtra(HtmlReaderActivity.EXTRA_HTML_ISSUE_ID, mIssueId);
        if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            this.mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
            if (mGroup != null) {
                this.mDoc = mGroup.getDocumentById(mIssueId);
            }

            //handle issue not yet in current state/in archive
            if(mDoc == null && App.get().archive() != null) {
                mDoc = App.get().archive().getDocument(mIssueId);
            }
        }
        if (this.mDoc == null || this.mGroup == null){
            return false;
        }
        // The release date comes from the resolved document, not from an extra, and is then
        // written back to the intent.
        this.mIssueReleaseDate = this.mDoc.getReleaseDateFull();
        {
            this.mIssueReleaseDateMillis = this.mIssueReleaseDate.getTime();
            getIntent().putExtra(HtmlReaderActivity.EXTRA_HTML_RELEASE_DATE, this.mIssueReleaseDateMillis);
        }
        this.mHtmlRootDirPath = localHtmlIndexDir;
        getIntent().putExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH, this.mHtmlRootDirPath);
        this.mHtmlRootDirFile = new File(mHtmlRootDirPath);
        this.mSecureDownload = secDownload;
        this.mPPDZipUrlTemplate = ppdZipUrlTemplate;
        this.mPPDAkamaiZipUrlTemplate = ppdAkamaiZipUrlTemplate;
        {
            getIntent().putExtra("ppdUrlTemplate", this.mPPDZipUrlTemplate);
            getIntent().putExtra("ppdSecureDownload", this.mSecureDownload);
            // The Akamai extra is written when non-null and removed otherwise.
            if (mPPDAkamaiZipUrlTemplate != null){
                getIntent().putExtra("ppdAkamaiUrlTemplate", this.mPPDAkamaiZipUrlTemplate);
            } else {
                getIntent().removeExtra("ppdAkamaiUrlTemplate");
            }
        }
        // The receiver is bound to the old root directory, so it is dropped and re-registered for
        // the new one, but only while the activity is started and in PPD mode.
        if (mPPDBroadcastReceiver != null){
            unregisterReceiver(mPPDBroadcastReceiver);
            mPPDBroadcastReceiver = null;
        }
        if (mStarted && this.isPPDMode()){
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, this.mHtmlRootDirFile, this);
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, this.mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, this.mSecureDownload, true);
        }
        // History entries belong to the previous document, so their caches are destroyed and the
        // stack is emptied before the layout is rebuilt.
        for (PagerStateHistory history : mPagerHistory){
            try {
                history.adapter.destroyCache();
            } catch (Throwable ignore) {}
        }
        mPagerHistory.clear();

        mPager = setupLayoutOnCreate();
        if (mPager == null){
            finish();
            return false;
        }
        mPager.setSaveEnabled(false);
        mPager.addOnPageChangeListener(this);


        // The old interface is released before its replacement is created and loaded
        // asynchronously, the same way onCreate does it.
        if (mHtmlInterface != null) {
            mHtmlInterface.release(); //release existing
        }
        mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
        (new HtmlLoadTask()).execute((Void) null);

        return true;
    }

}
