package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTML reader of a downloaded issue: one HTML page for each page of the issue, with the
 * articles that stand on it (the issue's rich media), read from the issue's directory. A start
 * page of HtmlReader.LAST_READ_PAGE opens the page read last; in preview mode the pages after the
 * preview pages offer the purchase.
 */
public class HtmlIssueReaderActivity extends HtmlReaderActivity {

    /**
     * Opens the downloaded document in the HTML reader (HtmlReader initialized with this class or
     * a subclass), at the page (counted from 0) or at HtmlReader.LAST_READ_PAGE.
     */
    public static boolean open(Context ctx, PdfDocument doc, int startPageIdx) {
        HtmlReader.Opener opener = HtmlReader.opener(ctx, App.get().getZipDirForDoc(doc).getDir())
                .setHtmlTitle(doc.getName()).setHtmlStartPageIdx(startPageIdx);
        Intent intent = opener.getIntent();
        intent.putExtra(EXTRA_HTML_GROUP_ID, doc.getGroupId());
        intent.putExtra(EXTRA_HTML_ISSUE_ID, doc.getId());
        intent.putExtra(EXTRA_HTML_RELEASE_DATE, doc.getReleaseDateFull().getTime());
        if (C.USES_PAGE_BY_PAGE_PDF && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload()) {
            intent.putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
            intent.putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
            intent.putExtra("ppdSecureDownload", App.get().isSecureDownload());
        }
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return opener.open();
    }

    @Override
    protected HtmlInterface initHtmlInterface(PdfGroup group, PdfDocument doc, String rootDirPath) {
        return new IssueHtmlInterface(this, new File(rootDirPath), doc.getId());
    }

    @Override
    protected void onHtmlLoadingDone(boolean success) {
        if (!success) {
            finish();
            return;
        }
        int start = getIntent().getIntExtra(EXTRA_HTML_START_PAGE_IDX, 0);
        if (start == HtmlReader.LAST_READ_PAGE)
            start = HtmlReader.get().getLastReadPageIdx(getIssueId(), 0);
        if (start > 0 && start < getCurrentHtmlPagerAdapter().getPageCount())
            mPager.setCurrentItem(start, false);
    }

    @Override
    public void onPageSelected(int pageIdx) {
        super.onPageSelected(pageIdx);
        int previewPages = getHtmlMaxPreviewPages();
        if (isHtmlPreviewMode() && previewPages > 0 && pageIdx >= previewPages) {
            mPager.setCurrentItem(previewPages - 1, false);
            getPreviewModeDialog().show();
            return;
        }
        HtmlReader.get().setLastReadPageIdx(getIssueId(), pageIdx);
    }

    /** Reads the issue's rich media and makes the HTML of each page. */
    protected static class IssueHtmlInterface implements HtmlInterface {
        protected final Context mContext;
        protected final File mRootDir;
        protected final int mDocId;
        protected List<String> mPages;

        protected IssueHtmlInterface(Context context, File rootDir, int docId) {
            mContext = context;
            mRootDir = rootDir;
            mDocId = docId;
        }

        @Override
        public boolean performLoadingHtmlIssue() {
            PdfMedia media = new PdfMedia(mRootDir, mDocId);
            List<String> pages = new ArrayList<String>();
            for (int p = 0; p < media.getPagesCount(); p++) {
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>");
                for (PdfMedia.PdfMediaItem item : media.getMediaForPage(p)) {
                    if (item instanceof PdfMedia.PdfArticleJson)
                        appendArticle(html, (PdfMedia.PdfArticleJson) item);
                }
                html.append("<p class=\"page\">").append(p + 1).append("</p></body></html>");
                pages.add(html.toString());
            }
            mPages = pages;
            return !pages.isEmpty();
        }

        protected void appendArticle(StringBuilder html, PdfMedia.PdfArticleJson article) {
            String resort = article.getContent("resort");
            html.append("<article id=\"").append(TextUtils.htmlEncode(article.getArticleStringId())).append("\">");
            if (!TextUtils.isEmpty(resort))
                html.append("<p class=\"resort\">").append(TextUtils.htmlEncode(resort)).append("</p>");
            String title = article.getContent("title");
            if (title != null)
                html.append("<h2>").append(TextUtils.htmlEncode(title)).append("</h2>");
            String image = article.getContent("image");
            if (image != null)
                html.append("<img src=\"images/").append(TextUtils.htmlEncode(image)).append("\" width=\"100%\">");
            if (article.getContent("body") != null)
                html.append(article.getContent("body"));
            html.append("</article>");
        }

        @Override
        public HtmlPagerAdapter getMainAdapter() {
            return new IssuePagerAdapter(mContext, mRootDir, mPages);
        }

        @Override
        public void release() {
            mPages = null;
        }
    }

    /** The pages as web views, their links and pictures relative to the issue's directory. */
    protected static class IssuePagerAdapter extends HtmlPagerAdapter {
        protected final Context mContext;
        protected final File mRootDir;
        protected final List<String> mPages;

        protected IssuePagerAdapter(Context context, File rootDir, List<String> pages) {
            mContext = context;
            mRootDir = rootDir;
            mPages = pages;
        }

        @Override
        public int getPageCount() {
            return mPages.size();
        }

        @Override
        protected View createPageView(ViewGroup container, int pageIdx) {
            WebView web = new WebView(mContext);
            web.getSettings().setAllowFileAccess(true);
            web.loadDataWithBaseURL(Uri.fromFile(mRootDir).toString() + "/", mPages.get(pageIdx), "text/html", "utf-8", null);
            return web;
        }

        @Override
        protected void releasePageView(View view) {
            ((WebView) view).destroy();
        }
    }
}
