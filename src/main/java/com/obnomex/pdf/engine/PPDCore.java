package com.obnomex.pdf.engine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * An issue read page by page: the issue's PDF gives the page count, the sizes and a first image
 * of every page; the full page comes as a one-page PDF part (ppd/page_N.pdf in the issue's
 * directory, N counted from 1) once it is downloaded. Each page renders from its part when there
 * is one, else from the core.
 */
public class PPDCore extends PdfLib {

    public static final String TAG = "PPDCore";

    protected final Context mContext;
    protected final File mIssueDir;
    protected final PdfLib[] mParts;

    public PPDCore(Context context, File pdfFile, File issueDir) throws IOException {
        super(context, pdfFile);
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mIssueDir = issueDir;
        mParts = new PdfLib[getPageCount()];
    }

    public static File getPartFile(File issueDir, int rawIdx) {
        return new File(issueDir, "ppd/page_" + (rawIdx + 1) + ".pdf");
    }


    /** The part of the page once it is there and readable, else this core. */
    public synchronized PdfLib getPdfLibForPage(int rawIdx) {
        if (rawIdx < 0 || rawIdx >= mParts.length) {
            return this;
        }
        if (mParts[rawIdx] == null) {
            File part = getPartFile(mIssueDir, rawIdx);
            if (part.isFile()) {
                try {
                    mParts[rawIdx] = new PdfLib(mContext, part, rawIdx);
                } catch (IOException e) {
                    Log.e(TAG, "part " + part, e);
                }
            }
        }
        return mParts[rawIdx] != null ? mParts[rawIdx] : this;
    }

    @Override
    public void selectPageHint(int rawIdx) {
        getPdfLibForPage(rawIdx);
    }

    @Override
    public synchronized void close() {
        for (int i = 0; i < mParts.length; i++) {
            if (mParts[i] != null) {
                mParts[i].close();
                mParts[i] = null;
            }
        }
        super.close();
    }
}
