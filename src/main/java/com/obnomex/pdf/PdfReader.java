package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The PDF reader library: set up once with the app's reader activity classes, then issues are
 * opened through an Opener. The article view's HTML template ships in the assets and is copied to
 * the app's files at set-up.
 */
public class PdfReader {

    public static final String TAG = "PdfReader";

    /** The side of the fragments a large tile is cut into; set from the screen by the tile manager. */
    public static int MAX_LARGE_TILE_FRAGMENT_WIDTH = 1024;

    protected static final String ARTICLE_TEMPLATE_ASSETS = "pdf_article_template";
    public static final String ARTICLE_TEMPLATE_FILE = "article.html";

    public static class Initializer {
        protected Context mAppContext;
        protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass;
        protected Class<? extends PdfArticleViewActivity> mPdfArticleViewActivityClass;
        protected Class<? extends PdfIndexActivity> mPdfIndexActivityClass;
        protected Class<? extends PdfHTML5Activity> mHtml5ActivityClass;

        public Initializer(Context appContext, Class<? extends PdfReaderActivity> pdfReaderActivityClass) {
            if (pdfReaderActivityClass == null) {
                throw new IllegalArgumentException("NULL PdfReaderActivity");
            }
            mAppContext = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
            mPdfReaderActivityClass = pdfReaderActivityClass;
        }

        public Initializer setPdfArticleViewActivityClass(Class<? extends PdfArticleViewActivity> c) {
            mPdfArticleViewActivityClass = c;
            return this;
        }

        public Initializer setPdfIndexActivityClass(Class<? extends PdfIndexActivity> c) {
            mPdfIndexActivityClass = c;
            return this;
        }

        public Initializer setHtml5ActivityClass(Class<? extends PdfHTML5Activity> c) {
            mHtml5ActivityClass = c;
            return this;
        }

        public void init() {
            PdfReader reader = new PdfReader();
            reader.mAppContext = mAppContext;
            reader.mPdfReaderActivityClass = mPdfReaderActivityClass;
            reader.mPdfArticleViewActivityClass = mPdfArticleViewActivityClass;
            reader.mPdfIndexActivityClass = mPdfIndexActivityClass;
            reader.mHtml5ActivityClass = mHtml5ActivityClass;
            singleton = reader;
            copyArticleTemplate(mAppContext);
        }
    }

    protected static PdfReader singleton = null;

    protected Context mAppContext;
    protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass;
    protected Class<? extends PdfArticleViewActivity> mPdfArticleViewActivityClass;
    protected Class<? extends PdfIndexActivity> mPdfIndexActivityClass;
    protected Class<? extends PdfHTML5Activity> mHtml5ActivityClass;

    public static PdfReader get() {
        return singleton;
    }


    public Class<? extends PdfArticleViewActivity> getArticleViewActivityClass() {
        return mPdfArticleViewActivityClass;
    }

    public Class<? extends PdfIndexActivity> getPdfIndexActivityClass() {
        return mPdfIndexActivityClass;
    }

    public Class<? extends PdfHTML5Activity> getHtml5ActivityClass() {
        return mHtml5ActivityClass;
    }

    /** Where the article view finds its HTML template (article.html and what it links). */
    public static File getArticleViewHtmlTemplateDir() {
        if (singleton == null) {
            throw new IllegalStateException("PdfReader not initialized!");
        }
        return new File(singleton.mAppContext.getFilesDir(), ARTICLE_TEMPLATE_ASSETS);
    }

    /** Copies the template from the assets, over an older copy. */
    protected static void copyArticleTemplate(Context c) {
        AssetManager am = c.getAssets();
        File dir = new File(c.getFilesDir(), ARTICLE_TEMPLATE_ASSETS);
        dir.mkdirs();
        try {
            for (String name : am.list(ARTICLE_TEMPLATE_ASSETS)) {
                InputStream in = am.open(ARTICLE_TEMPLATE_ASSETS + "/" + name);
                OutputStream out = new FileOutputStream(new File(dir, name));
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "article template", e);
        }
    }

    /**
     * An opener for the issue's PDF; pdfFile may also be the issue's directory, whose PDF is then
     * opened.
     */
    public static Opener opener(Context c, File pdfFile) {
        if (singleton == null) {
            throw new IllegalStateException("PdfReader not initialized!");
        }
        return new Opener(singleton, c, pdfFile);
    }

    public static class Opener {
        protected final Context c;
        protected final Intent intent;

        protected Opener(PdfReader reader, Context c, File pdfFile) {
            this.c = c;
            this.intent = new Intent(c, reader.mPdfReaderActivityClass);
            this.intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_FILE_PATH, pdfFile.getAbsolutePath());
        }

        public Intent getIntent() {
            return intent;
        }

        public Opener setPdfDocumentIds(int groupId, int issueId, Date releaseDate) {
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_GROUP_ID, groupId);
            intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_ISSUE_ID, issueId);
            if (releaseDate != null) {
                intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_RELEASE_DATE, releaseDate.getTime());
            }
            return this;
        }

        /** The logical page (counted from 0) to start at. */
        public Opener setStartPageIdx(int logicalPageIdx) {
            intent.putExtra(PdfReaderActivity.EXTRA_START_PAGE_IDX, logicalPageIdx);
            return this;
        }

        public Opener setShowLoadingDialog(boolean show) {
            intent.putExtra(PdfReaderActivity.EXTRA_SHOW_LOADING_DIALOG, show);
            return this;
        }

        public Opener setShowOverlay(boolean show) {
            intent.putExtra(PdfReaderActivity.EXTRA_SHOW_OVERLAY, show);
            return this;
        }

        /** Page-by-page mode: the parts of the pages come from these URL templates. */
        public Opener setPageByPage(String akamaiZipUrlTemplate, String zipUrlTemplate, boolean secureDownload) {
            intent.putExtra(PdfReaderActivity.EXTRA_PPD_URL_TEMPLATE, zipUrlTemplate);
            intent.putExtra(PdfReaderActivity.EXTRA_PPD_AKAMAI_URL_TEMPLATE, akamaiZipUrlTemplate);
            intent.putExtra(PdfReaderActivity.EXTRA_PPD_SECURE_DOWNLOAD, secureDownload);
            return this;
        }

        public boolean open() {
            try {
                c.startActivity(intent);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }
}
