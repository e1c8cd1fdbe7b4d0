/*
 * Tracks one DownloadImg task of a WISFilesDownloader run, reading and changing the downloader's
 * package-private state directly. With one file it passes byte progress to the dialog and ends the
 * run at 100. With several files, each update marks one file done, moves the bar to the share of
 * files done and starts the next pending position. fileMap is shared by all listeners of a run and
 * shrinks as files finish. On error it cancels every active task, dismisses the dialog, deletes
 * rootDirectory unless the run finished, and reports the code.
 */
package de.sollazo.weekliwebwidgets.download;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.util.HashMap;

class DownloadTaskListener implements WISFilesDownloader.DownloadImg.OnDownload {
    final WISFilesDownloader downloader;
    final ProgressBar progressBar;
    final WISFile file;
    /**
     * Shared by every listener of one run: WISFile entries keyed by position, each removed once
     * its file reports done, so its size is the number of unfinished files.
     */
    final HashMap fileMap;

    DownloadTaskListener(WISFilesDownloader downloader, ProgressBar progressBar, WISFile file, HashMap fileMap) {
        this.downloader = downloader;
        this.progressBar = progressBar;
        this.file = file;
        this.fileMap = fileMap;
    }

    @Override
    public void onProgressUpdate(int progress) {
        // With one file the value is the byte percentage published by the task and passes through
        // unchanged.
        if (downloader.fileCount > 1) {
            // One update per finished file, in whatever order they finish: the bar shows the share
            // of files done. fileMap still holds this file.
            progress = (downloader.fileCount - fileMap.size() + 1) * 100 / downloader.fileCount;
        }
        // The dialog is touched only while it is shown, non-cancelable and not being removed, so
        // updates that arrive after dismiss are dropped.
        if (!downloader.progressDialog.isCancelable()) {
            if (downloader.progressDialog.isVisible()) {
                if (!downloader.progressDialog.isRemoving()) {
                    // The bar only moves forward.
                    if (progress > progressBar.getProgress()) {
                        downloader.progressDialog.setProgressText(progress);
                        downloader.progressDialog.setProgress(progress);
                    }
                }
            }
        }

        int position = file.getPosition();

        // Removed on every update; with several files the single update means this task is done,
        // which the end-of-run check below relies on.
        downloader.activeDownloads.remove(file.getPosition());

        if (downloader.fileCount < 2) {
            // Only the single-file path ends here, when the byte percentage reaches the maximum.
            if (progress == downloader.getMaxProgress()) {
                downloader.finished = true;

                // Set before dismiss so the dialog's pause handler in WISFilesDownloader only
                // clears the flag instead of cancelling tasks and deleting rootDirectory.
                downloader.cancelled = true;

                if (downloader.progressDialog != null) {
                    downloader.progressDialog.dismiss();
                }

                if (downloader.downloadListener != null) {
                    downloader.downloadListener.onFinish();
                }
            }
        } else {
            fileMap.remove(position);
            // The run ends when no file is pending and no download is still running. Otherwise
            // the next pending file is started.
            if (downloader.pendingPositions.size() > 0 || !downloader.activeDownloads.isEmpty()) {
                // If there are files to download that start next one
                if (downloader.pendingPositions.size() < 1) {
                    // Nothing is left to start but other tasks are still running; the last of them
                    // ends the run.
                    return;
                }

                WISFile orderedFile = (WISFile) fileMap.get(downloader.pendingPositions.get(0));

                downloader.pendingPositions.remove(0);

                if (orderedFile == null) {
                    return;
                }

                // Same parameter order as the first batch started in download(): file, file count,
                // free-space snapshot.
                downloader.currentDownload = (WISFilesDownloader.DownloadImg) new WISFilesDownloader.DownloadImg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, orderedFile, downloader.fileCount, downloader.freeSpace);

                ProgressBar progress2 = downloader.progressDialog.getProgressBar();

                downloader.currentDownload.setListener(new DownloadTaskListener(downloader, progress2, orderedFile, fileMap));

                downloader.activeDownloads.put(orderedFile.getPosition(), downloader.currentDownload);
            } else {
                downloader.finished = true;

                downloader.cancelled = true;

                if (downloader.progressDialog != null) {
                    downloader.progressDialog.dismiss();
                }

                if (downloader.downloadListener != null) {
                    downloader.downloadListener.onFinish();
                }
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        // Set first so the pause caused by dismissing the dialog is ignored.
        downloader.cancelled = true;
        if (downloader.currentDownload != null && !(downloader.currentDownload.isCancelled())) {
            // Cancels each running task; the loop stops early at the first key whose task is null.
            for (HashMap.Entry<Integer, WISFilesDownloader.DownloadImg> entry : downloader.activeDownloads.entrySet()) {
                WISFilesDownloader.DownloadImg downloadTask = downloader.activeDownloads.get(entry.getKey());
                if (downloadTask == null) {
                    break;
                }
                downloadTask.cancel(true);
            }

            downloader.progressDialog.dismiss();
            // Downloaded files are removed only when the run has not completed.
            if (!downloader.finished) {
                WISFilesDownloader.deleteDirectory(downloader.rootDirectory);
            }
        }

        if (downloader.downloadListener != null) {
            downloader.downloadListener.onError(errorCode);
        }
    }
}
