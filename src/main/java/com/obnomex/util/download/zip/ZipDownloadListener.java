package com.obnomex.util.download.zip;

public interface ZipDownloadListener {
    void onZipDownloadProgressUpdate(ZipDownload download, int progress, int progressMax);

    /** error: -1 failed, -2 no network, -3 no storage */
    void onZipDownloadError(ZipDownload download, int error);
}
