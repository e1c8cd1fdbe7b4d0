package com.obnomex.html;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

public class HtmlReader {
    public static final int LAST_READ_PAGE = -1;

    public static class Initializer {
        protected String mPackageName;
        protected Context mAppContext;
        protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass = null;
        protected Class<? extends HtmlBookmark> mHtmlBookmarkClass = null;

        public Initializer(Context appContext, Class<? extends HtmlReaderActivity> htmlReaderActivityClass) {
            this.mAppContext = appContext.getApplicationContext();
            if (htmlReaderActivityClass != null) {
                this.mPackageName = this.mAppContext.getPackageName();
                this.mHtmlReaderActivityClass = htmlReaderActivityClass;
            } else {
                throw new IllegalArgumentException("NULL HtmlReaderActivity");
            }
        }

        public void init() {
            HtmlReader.singleton = new HtmlReader();
            HtmlReader.singleton.mHtmlReaderActivityClass = this.mHtmlReaderActivityClass;
            HtmlReader.singleton.mHtmlBookmarkClass = this.mHtmlBookmarkClass;
        }

        public HtmlReader.Initializer setHtmlBookmarkClass(Class<? extends HtmlBookmark> htmlBookmarkClass) {
            BookmarksManager.addCustomBookmarkSupport(',', htmlBookmarkClass);
            this.mHtmlBookmarkClass = htmlBookmarkClass;
            return this;
        }
    }

    protected static HtmlReader singleton = null;
    protected Class<? extends HtmlReaderActivity> mHtmlReaderActivityClass;
    protected Class<? extends HtmlBookmark> mHtmlBookmarkClass;
    public static final String TAG = "HtmlReader";
    public static final boolean DBG = false;

    public static HtmlReader get() {
        return singleton;
    }

    public static HtmlReader.Opener opener(Context c, File indexFile) {
        if (singleton == null) {
            throw new IllegalStateException("HtmlReader not initialized!");
        } else {
            return new HtmlReader.Opener(singleton, c, indexFile);
        }
    }

    public int getLastReadPageIdx(int docId, int notFoundIfNotLocalLastReadPage) {
        return App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).getInt(Integer.toString(docId), notFoundIfNotLocalLastReadPage);
    }

    public void setLastReadPageIdx(int docId, int pageIdx) {
        if (C.USES_LOCAL_LAST_READ_PAGE) {
            App.get().getSharedPreferences("htmlReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).edit().putInt(Integer.toString(docId), pageIdx).commit();
        }
    }

    public static HtmlReader.Opener opener(Context c, String indexFile) {
        if (singleton == null) {
            throw new IllegalStateException("HtmlReader not initialized!");
        } else {
            return new HtmlReader.Opener(singleton, c, indexFile);
        }
    }

    public static class Opener {
        Intent intent;
        Context c;

        protected Opener(HtmlReader htmlReader, Context c, File indexFile) {
            this.c = c;
            this.intent = new Intent(this.c, htmlReader.mHtmlReaderActivityClass);
            this.intent.putExtra("HTML_INDEX_FILE_PATH", indexFile.getAbsolutePath());
        }

        protected Opener(HtmlReader htmlReader, Context c, String indexFile) {
            this(htmlReader, c, new File(indexFile));
        }

        public Intent getIntent() {
            return this.intent;
        }

        public boolean open() {
            try {
                this.c.startActivity(this.intent);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        public boolean openForResult(Activity a, int requestCode) {
            try {
                a.startActivityForResult(this.intent, requestCode);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        public boolean openForResult(Activity a, int requestCode, Bundle extras) {
            try {
                this.intent.putExtras(extras);
                a.startActivityForResult(this.intent, requestCode);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        public HtmlReader.Opener setHtmlPreviewModeFullHtml() {
            this.intent.putExtra("HTML_PREVIEW_MAX_PAGES", 0);
            return this;
        }

        public HtmlReader.Opener setHtmlPreviewModeMaxPages(int htmlPreviewMaxPages) {
            this.intent.putExtra("HTML_PREVIEW_MAX_PAGES", htmlPreviewMaxPages);
            return this;
        }

        public HtmlReader.Opener setHtmlStartPageIdx(int startPageIdx) {
            this.intent.putExtra("HTML_START_PAGE_IDX", startPageIdx);
            return this;
        }

        public HtmlReader.Opener setHtmlBookmarksPreffix(String preffix) {
            if (preffix == null) {
                this.intent.removeExtra("HTML_BOOKMARKS_PREFFIX");
            }

            this.intent.putExtra("HTML_BOOKMARKS_PREFFIX", preffix);
            return this;
        }

        public HtmlReader.Opener setPdfDocument(PdfDocument pdfDocument) {
            return this;
        }

        public HtmlReader.Opener setHtmlTitle(String title) {
            this.intent.putExtra("HTML_TITLE", title);
            return this;
        }
    }
}
