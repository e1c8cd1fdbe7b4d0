package com.obnomex.util.download.zip;

import android.os.AsyncTask;

import com.obnomex.events.EV;

import java.io.File;
import java.io.IOException;

/**
 * The folder one issue zip is downloaded to and unpacked in, with its download state.
 * Status: 0 none, 1 running, 2 queued, 3 ready. Ready survives restarts as a marker file.
 */
public class ZipDir {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_QUEUED = 2;
    public static final int STATUS_READY = 3;

    protected static final String READY_MARKER = ".ready";

    protected final File mDir;
    protected final String[] mUrls;
    protected final long mZipSize;
    protected final int mPdfId;
    protected final boolean mSecureDownload;
    protected int mUrlIdx = 0;
    protected volatile int mStatus;
    protected String mFinalDownloadUrl;
    protected String mLastDownloadError;
    protected ZipDownloadTask mTask;

    public ZipDir(File dir, String[] urls, long zipSize, int pdfId, boolean secureDownload) {
        mDir = dir;
        mUrls = urls;
        mZipSize = zipSize;
        mPdfId = pdfId;
        mSecureDownload = secureDownload;
        mStatus = new File(dir, READY_MARKER).exists() ? STATUS_READY : STATUS_NONE;
    }

    public File getDir() {
        return mDir;
    }

    public void createDir() {
        mDir.mkdirs();
    }

    public File getZipFile() {
        return new File(mDir, "download.zip");
    }

    public long getZipSize() {
        return mZipSize;
    }

    public int getPdfId() {
        return mPdfId;
    }

    public boolean isSecureDownload() {
        return mSecureDownload;
    }

    public String[] getMultipleUrls() {
        return mUrls;
    }

    public void selectUrl(int idx) {
        if (mUrls != null && idx >= 0 && idx < mUrls.length)
            mUrlIdx = idx;
    }

    public String getUrl() {
        return mUrls != null && mUrls.length > 0 ? mUrls[mUrlIdx] : null;
    }

    public void setFinalDownloadUrl(String url) {
        mFinalDownloadUrl = url;
    }

    public String getFinalDownloadUrl() {
        return mFinalDownloadUrl;
    }

    public void setLastDownloadError(String error) {
        mLastDownloadError = error;
    }

    public String getLastDownloadError() {
        return mLastDownloadError;
    }

    /** The name of the event posted on every change of this dir's state. */
    public String getEvQueueZipDirEvent() {
        return "evZipDir_" + mPdfId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
        File marker = new File(mDir, READY_MARKER);
        if (status == STATUS_READY) {
            try {
                mDir.mkdirs();
                marker.createNewFile();
            } catch (IOException ignored) {
            }
        } else {
            marker.delete();
        }
    }

    public void onDownloadFailed() {
        mStatus = STATUS_NONE;
    }

    /** Progress on the given scale: what is downloaded of the zip, or all once ready. */
    public int getDownloadProgress(int scale) {
        if (mStatus == STATUS_READY)
            return scale;
        if (mZipSize <= 0)
            return 0;
        return (int) Math.min(scale, getZipFile().length() * scale / mZipSize);
    }

    /** The running or queued download, or a new one when none is under way. */
    public synchronized ZipDownload getDownloadTask() {
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED || mTask.isCancelled())
            mTask = new ZipDownloadTask(ZipDlManager.get(), this, true);
        return mTask;
    }

    /** Stops a download under way and removes the folder with everything in it. */
    public synchronized void delete() {
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
            mTask.cancel();
        mTask = null;
        ZipDlManager.get().dequeue(this);
        ZipDlManager.deleteDir(mDir);
        mStatus = STATUS_NONE;
        EV.post(getEvQueueZipDirEvent(), this);
        EV.post("evZipDirRemoved", this);
    }
}
