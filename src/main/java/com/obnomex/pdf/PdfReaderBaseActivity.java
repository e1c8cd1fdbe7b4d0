package com.obnomex.pdf;

import android.content.Intent;
import android.os.Bundle;

import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;

import java.io.File;
import java.util.Date;

/**
 * What the page reader and the article view share: the issue they show (group, issue id, release
 * date, its PDF) as handed over in the intent. Both write their state back into the intent, so a
 * recreated activity starts where the old one was.
 */
public abstract class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {

    public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
    public static final String EXTRA_PDF_GROUP_ID = "PDF_GROUP_ID";
    public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
    public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";

    protected String mPdfFilePath;
    protected int mPdfGroupId = -1;
    protected int mPdfIssueId = -1;
    protected Date mPdfReleaseDate;

    protected void readPropertiesFromIntent() {
        Intent i = getIntent();
        mPdfFilePath = i.getStringExtra(EXTRA_PDF_FILE_PATH);
        mPdfGroupId = i.getIntExtra(EXTRA_PDF_GROUP_ID, -1);
        mPdfIssueId = i.getIntExtra(EXTRA_PDF_ISSUE_ID, -1);
        long date = i.getLongExtra(EXTRA_PDF_RELEASE_DATE, -1);
        mPdfReleaseDate = date == -1 ? null : new Date(date);
    }

    protected void writePropertiesToIntent(Intent intent) {
        intent.putExtra(EXTRA_PDF_FILE_PATH, mPdfFilePath);
        intent.putExtra(EXTRA_PDF_GROUP_ID, mPdfGroupId);
        intent.putExtra(EXTRA_PDF_ISSUE_ID, mPdfIssueId);
        if (mPdfReleaseDate != null) {
            intent.putExtra(EXTRA_PDF_RELEASE_DATE, mPdfReleaseDate.getTime());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        writePropertiesToIntent(getIntent());
        super.onSaveInstanceState(outState);
    }

    /** The PDF given, or the first PDF in the directory given; null when there is none. */
    public File getPdfFile() {
        if (mPdfFilePath == null) {
            return null;
        }
        File f = new File(mPdfFilePath);
        if (f.isDirectory()) {
            File[] pdfs = f.listFiles();
            if (pdfs != null) {
                java.util.Arrays.sort(pdfs);
                for (File p : pdfs) {
                    if (p.isFile() && p.getName().toLowerCase().endsWith(".pdf")) {
                        return p;
                    }
                }
            }
            return null;
        }
        return f;
    }

    public int getPdfGroupId() {
        return mPdfGroupId;
    }

    public int getPdfIssueId() {
        return mPdfIssueId;
    }

    public Date getPdfReleaseDate() {
        return mPdfReleaseDate;
    }
}
