package com.obnomex.util.download.zip;

/**
 * One issue zip being downloaded and unpacked; progress runs from 0 to getProgressMax().
 */
public interface ZipDownload {
    ZipDir getZipDir();

    int getProgress();

    int getProgressMax();

    boolean startDownload();

    /** Stops and keeps what was downloaded, so a later start resumes. */
    void stop();

    /** Stops and drops what was downloaded. */
    void cancel();

    void setListener(ZipDownloadListener listener);

    void addListener(ZipDownloadListener listener);

    void removeListener(ZipDownloadListener listener);

    void addDownloadCompletedListener(ZipDownloadCompletedListener listener);

    void removeDownloadCompletedListener(ZipDownloadCompletedListener listener);
}
