package com.obnomex.util.download.zip;

public interface ZipDownloadCompletedListener {
    void onZipDownloadCompleted(ZipDownload download);
}
