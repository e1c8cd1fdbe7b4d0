/*
 * Downloads a list of URLs into local directories behind a non-cancelable progress dialog and
 * reports the outcome through OnDownload. download() keeps valid URLs as WISFile entries keyed by
 * 1-based position and queues those positions; nothing transfers until the dialog's onStart
 * callback styles the dialog and launches up to five DownloadImg tasks on the thread pool. Each
 * task's DownloadTaskListener advances the bar and starts the next queued file. Cancel, an
 * unexpected dialog pause or a task error cancels all active tasks, dismisses the dialog and
 * deletes rootDirectory unless every file finished.
 */
package de.sollazo.weekliwebwidgets.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import de.sollazo.weekliwebwidgets.R;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Class to download files.
 *
 */
public class WISFilesDownloader {

    /**
     * DOWNLOAD_ERROR: error when downloading a file.
     */
    public final static int DOWNLOAD_ERROR = 1;
    /**
     * STORAGE_ERROR: not enough free space to save a file.
     */
    public final static int STORAGE_ERROR = 2;
    /**
     * FILE_NOT_FOUND_ERROR: file not found.
     */
    public final static int FILE_NOT_FOUND_ERROR = 3;
    /**
     * fileCount: number of files.
     */
    int fileCount;
    /**
     * freeSpace: available space on the Android device to store files.
     */
    long freeSpace;
    /**
     * Running tasks keyed by file position; an entry leaves when its file reports completion, and
     * an empty map with no pending positions ends a multi-file run.
     */
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, DownloadImg> activeDownloads = new HashMap<>();
    /**
     * Last task started; pause, cancel and error handling cancel the whole batch only while this
     * task exists and is not cancelled.
     */
    DownloadImg currentDownload;
    /**
     * Positions not yet started, in list order; the head is taken each time a task starts.
     */
    ArrayList<Integer> pendingPositions = new ArrayList<>();
    /**
     * progressDialog: progress dialog.
     */
    WISProgressDialogFragment progressDialog;
    private Context context;
    private FragmentManager fragmentManager;
    /**
     * rootDirectory: root directory of the downloaded files, deleted if the download does not finish.
     */
    String rootDirectory;
    /**
     * downloadListener: add listeners to be aware of download-related notifications.
     */
    OnDownload downloadListener;
    /**
     * Optional dialog styling, read in onStart; null keeps the layout's own look.
     */
    private WISDocumentBrowserConf progressStyle;

    /**
     * finished: true if all the files have been downloaded, otherwise false.
     */
    boolean finished = false;
    /**
     * cancelled: true once the download process has been cancelled or ended, so the next pause is ignored.
     */
    boolean cancelled = false;

    /**
     * WISFilesDownloader: class constructor.
     *
     * @param fm      FragmentManager to interact with fragments.
     * @param context Application context.
     */
    public WISFilesDownloader(@NonNull FragmentManager fm, @NonNull Context context) {

        this.fragmentManager = fm;

        this.context = context;

    }

    /**
     * deleteDirectory: delete a directory with all its files.
     *
     * @param path Directory to be deleted.
     */
    public static void deleteDirectory(String path) {
        // A null path makes the File constructor throw NullPointerException. Contents are deleted
        // first because File.delete fails on a non-empty directory; each failure is only logged
        // and the walk goes on. listFiles returns null on an I/O error, which requireNonNull turns
        // into an exception.
        File dir = new File(path);
        if (dir.isDirectory() && dir.exists()) {
            for (File file : Objects.requireNonNull(dir.listFiles())) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        deleteDirectory(file.getAbsolutePath());
                    } else {
                        if (file.delete()) {
                            Log.i("WISDownloader", "The file: \"" + file.getAbsolutePath() + "\" has been successfully deleted");
                        } else {
                            Log.e("WISDownloader", "There was an error deleting the file: " + file.getAbsolutePath());
                        }
                    }
                }
            }

            if (dir.delete()) {
                Log.i("WISDownloader", "The directory: \"" + path + "\" has been successfully deleted");
            } else {
                Log.e("WISDownloader", "There was an error deleting the directory: " + path);
            }
        }
    }

    /**
     * download: Init WISFilesDownloader.
     *
     * @param list List of files to be downloaded
     */
    public void download(@NonNull ArrayList<WISDownloaderConf> list) {
        // Holds valid entries only, keyed by position; it is handed to every DownloadTaskListener,
        // which removes entries as files finish.
        final HashMap<Integer, WISFile> fileMap = new HashMap<>();

        // Positions start at 1 and advance only for valid URLs, so they stay contiguous: for
        // [valid, invalid, valid] the entries get 1 and 2.
        int position = 1;
        for (WISDownloaderConf conf : list) {

            String url = conf.getUrl();

            boolean isAValidUrl = true;

            // if it is not a valid URL.
            if (!URLUtil.isValidUrl(url)) {
                isAValidUrl = false;
                Log.w("WISDownloader", url + " - is not a valid URL");
            }

            if (isAValidUrl) {

                pendingPositions.add(position);

                WISFile file = new WISFile();

                String fileName;
                String getUrl;

                getUrl = conf.getUrl();
                if (getUrl == null || getUrl.length() == 0) {
                    fileName = "";
                } else {
                    int dot = getUrl.lastIndexOf('?');
                    if (dot > 0) {
                        getUrl = getUrl.substring(0, dot);
                    }

                    dot = getUrl.lastIndexOf(File.separatorChar);
                    if (dot >= 0) {
                        fileName = getUrl.substring(dot + 1);
                    } else {
                        fileName = getUrl;
                    }
                }

                file.setName(fileName);
                file.setUrl(conf.getUrl());
                // doInBackground builds the target path as location plus name with nothing
                // between, so the location must end with a separator.
                file.setDirLocation(conf.getStorageLocation());
                file.setPosition(position);

                fileMap.put(position, file);

                position++;

            }
        }

        // With no valid URL the method returns without showing a dialog or calling any listener.
        if (fileMap.isEmpty()) {
            return;
        }

        fileCount = fileMap.size();

        // Up to five files run one at a time; more than five run five at once, e.g. 3 files start
        // 1 task and 12 files start 5.
        int parallelDownloads = 1;

        if (fileCount > 5) {
            parallelDownloads = 5;
        }

        // One free-space figure, taken from the app's internal files directory, is passed to every
        // task whatever its storage location.
        File backupDir = new File(context.getFilesDir().getAbsoluteFile().toString());
        freeSpace = backupDir.getFreeSpace();

        progressDialog = WISProgressDialogFragment.newInstance();
        // Must stay non-cancelable: DownloadTaskListener updates the bar only while isCancelable()
        // is false.
        progressDialog.setCancelable(false);
        // show commits a fragment transaction that is carried out later on the main thread, which
        // is why the listeners can still be attached afterwards.
        progressDialog.show(this.fragmentManager, progressDialog.PB_DIALOG_TAG);

        // Effectively final copy so the anonymous listener can read the task limit.
        final int downloadDangerousManager = parallelDownloads;

        progressDialog.setOnFragmentListeners(new WISProgressDialogFragment.OnProgressDialogListeners() {
            @Override
            public void onStart() {

                // Matches getMaxProgress, so the bar runs from 0 to 100 in percent.
                progressDialog.setMax(getMaxProgress());
                progressDialog.setProgressText(0);

                // Each style value is optional: null strings and zero sizes keep the layout's
                // defaults. Color.parseColor throws IllegalArgumentException for an unparseable
                // color string.
                if (progressStyle != null) {

                    View fdView = progressDialog.getView();

                    if (fdView != null) {
                        LinearLayout lyDownloadContainer = fdView.findViewById(R.id.lyDownloadContainer);
                        TextView tvDownloadTitle = fdView.findViewById(R.id.tvDownloadTitle);
                        TextView tvDownloadProgress = fdView.findViewById(R.id.tvDownloadProgress);
                        TextView tvDownloadCancel = fdView.findViewById(R.id.tvDownloadCancel);

                        if (progressStyle.getDownloadBarBackground() != null) {
                            lyDownloadContainer.setBackgroundColor(Color.parseColor(progressStyle.getDownloadBarBackground()));
                        }

                        if (progressStyle.getDownloadBarTitle() != null) {
                            tvDownloadTitle.setText(progressStyle.getDownloadBarTitle());
                        }

                        if (progressStyle.getDownloadBarTitleColor() != null) {
                            tvDownloadTitle.setTextColor(Color.parseColor(progressStyle.getDownloadBarTitleColor()));
                        }

                        if (progressStyle.getDownloadBarTitleSize() != 0) {
                            tvDownloadTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, progressStyle.getDownloadBarTitleSize());
                        }

                        if (progressStyle.getDownloadBarProgressColor() != null) {
                            tvDownloadProgress.setTextColor(Color.parseColor(progressStyle.getDownloadBarProgressColor()));
                        }

                        if (progressStyle.getDownloadBarProgressSize() != 0) {
                            tvDownloadProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP, progressStyle.getDownloadBarProgressSize());
                        }

                        if (progressStyle.getDownloadBarCancel() != null) {
                            tvDownloadCancel.setText(progressStyle.getDownloadBarCancel());
                        }

                        if (progressStyle.getDownloadBarCancelColor() != null) {
                            tvDownloadCancel.setTextColor(Color.parseColor(progressStyle.getDownloadBarCancelColor()));
                        }

                        if (progressStyle.getDownloadBarCancelSize() != 0) {
                            tvDownloadCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, progressStyle.getDownloadBarCancelSize());
                        }

                        if (progressStyle.getDownloadBarLineColor() != null) {
                            ProgressBar progCirPB = fdView.findViewById(R.id.pbImgDownload);
                            // BlendModeColorFilter needs API 29; older releases use the PorterDuff
                            // overload with the same SRC_IN tint.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                progCirPB
                                        .getProgressDrawable()
                                        .setColorFilter(new BlendModeColorFilter(Color
                                                .parseColor(progressStyle.getDownloadBarLineColor()), BlendMode.SRC_IN));
                            } else {
                                progCirPB
                                        .getProgressDrawable()
                                        .setColorFilter(Color.parseColor(progressStyle.getDownloadBarLineColor()),
                                                PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }

                // Starts at most downloadDangerousManager tasks; each later file is started by a
                // DownloadTaskListener when a running task completes.
                for (int i = 0; i < downloadDangerousManager; i++) {
                    // If all downloads have started, finishes the for cycle
                    if (pendingPositions.size() < 1) {
                        break;
                    }

                    WISFile file = fileMap.get(pendingPositions.get(0));

                    // Removed before starting so the same position is never launched twice.
                    pendingPositions.remove(0);

                    if (file != null) {
                        // Parameter order matters: doInBackground casts params[0] to WISFile,
                        // params[1] to int and params[2] to long, so fileCount and freeSpace must
                        // arrive boxed as Integer and Long.
                        currentDownload = (DownloadImg) new DownloadImg().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file, fileCount, freeSpace);

                        ProgressBar progress = progressDialog.getProgressBar();

                        currentDownload.setListener(new DownloadTaskListener(WISFilesDownloader.this, progress, file, fileMap));

                        activeDownloads.put(file.getPosition(), currentDownload);
                    }
                }
            }

            @Override
            public void onPause() {

                // A set flag means the dialog is going away because the run ended, failed or was
                // cancelled; the flag is cleared and nothing else happens.
                if (cancelled) {
                    cancelled = false;
                } else {
                    // Any other pause, such as the app leaving the foreground, aborts the run:
                    // tasks are cancelled, unfinished output deleted and onPause reported.
                    if (currentDownload != null && !(currentDownload.isCancelled())) {
                        for (HashMap.Entry<Integer, DownloadImg> entry : activeDownloads.entrySet()) {
                            DownloadImg downloadTask = activeDownloads.get(entry.getKey());
                            if (downloadTask == null) {
                                break;
                            }
                            downloadTask.cancel(true);
                        }

                        progressDialog.dismiss();
                        if (!finished) {
                            deleteDirectory(rootDirectory);
                        }
                    }

                    if (downloadListener != null) {
                        downloadListener.onPause();
                    }
                }
            }

            @Override
            public void onCancel() {
                // Set before dismissing so the pause that follows does not run the abort path a
                // second time.
                cancelled = true;
                if (currentDownload != null && !(currentDownload.isCancelled())) {
                    for (HashMap.Entry<Integer, DownloadImg> entry : activeDownloads.entrySet()) {
                        DownloadImg downloadTask = activeDownloads.get(entry.getKey());
                        if (downloadTask == null) {
                            break;
                        }
                        downloadTask.cancel(true);
                    }

                    progressDialog.dismiss();
                    if (!finished) {
                        deleteDirectory(rootDirectory);
                    }
                }

                if (downloadListener != null) {
                    downloadListener.onCancel();
                }
            }
        });
    }

    /**
     * progressStyle: set the styles of the progress dialog.
     *
     * @param style Progress dialog styles.
     */
    public void progressStyle(WISDocumentBrowserConf style) {
        this.progressStyle = style;
    }

    /**
     * setOnDownloadListener: add listeners to be aware of download-related notifications.
     *
     * @param downloadListener Listeners to be aware of download-related notifications.
     */
    public void setOnDownloadListener(OnDownload downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * setRootDirectory: set the root directory of the downloaded files.
     *
     * @param rootDirectory Root directory of the downloaded files.
     */
    public void setRootDirectory(@NonNull String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * DownloadTaskListener compares single-file progress with this value to detect the end of the
     * run.
     */
    int getMaxProgress() {
        return 100;
    }

    /**
     * DownloadImg: class that downloads a file and publishes the progress.
     */
    static class DownloadImg extends AsyncTask<Object, Integer, Boolean> {
        private OnDownload listener;
        private int error;

        DownloadImg() {
            // Default code, kept for failures that set none, such as a plain IOException.
            this.error = DOWNLOAD_ERROR;
        }

        public void setListener(OnDownload listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // Cancelled before starting: returns at once without network or disk access.
            if (isCancelled()) {
                return true;
            }

            WISFile infoFile;
            infoFile = (WISFile) params[0];

            String url = infoFile.getUrl();
            String root = infoFile.getDirLocation();

            int fileCount = (int) params[1];

            long freeSpace = (long) params[2];

            InputStream input = null;
            OutputStream output = null;

            try {

                // A malformed URL string throws here and is reported as DOWNLOAD_ERROR.
                URL myUrl = new URL(url);

                // This connection is used only for the content length; the bytes are read through
                // a second stream opened on the same URL.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(myUrl.openConnection());
                connection.connect();
                // getContentLength gives -1 when the length is unknown, which passes the
                // free-space check below and turns off byte progress.
                int fileSize = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(FirebasePerfUrlConnection.openStream(myUrl));

                // A directory that cannot be opened makes this throw FileNotFoundException,
                // reported as FILE_NOT_FOUND_ERROR.
                output = new FileOutputStream(root + infoFile.getName());

                // Compares the expected size with the snapshot taken in download(); when it does
                // not fit, nothing is read and STORAGE_ERROR is returned.
                if (freeSpace >= fileSize) {
                    byte[] data = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Only a single-file download with a known length reports byte progress.
                        // total is a long so total * 100 cannot overflow, e.g. 512 of 2048 bytes gives 25.
                        if (fileCount == 1 && fileSize > 0) {
                            total += count;

                            // publishing the progress...
                            publishProgress((int) (total * 100 / fileSize));
                        }

                        output.write(data, 0, count);
                    }

                    // Single file of unknown length: one final 100 lets DownloadTaskListener end
                    // the run.
                    if (fileCount == 1 && fileSize <= 0) {
                        publishProgress(100);
                    }

                    if (fileCount > 1) {
                        // With several files there is one update per finished file; the listener
                        // turns it into the share of files done.
                        publishProgress((infoFile.getPosition() * 100) / fileCount);
                    }

                    // The streams are closed again in finally; closing these streams twice has no
                    // further effect.
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                } else {
                    error = STORAGE_ERROR;

                    return false;
                }
            } catch (MalformedURLException e) {

                error = DOWNLOAD_ERROR;

                e.printStackTrace();
                return false;
            } catch (InterruptedIOException e) {
                error = DOWNLOAD_ERROR;

                return false;
            } catch (FileNotFoundException e) {
                // Raised by FileOutputStream when the target cannot be opened, and by HTTP streams
                // for a missing resource.
                error = FILE_NOT_FOUND_ERROR;

                return false;
            } catch (IOException e) {
                // Other I/O failures keep the error code already set, DOWNLOAD_ERROR by default.
                e.printStackTrace();
                return false;
            } finally {
                // Runs on every path, including the STORAGE_ERROR return, so both streams are
                // closed.
                closeQuietly(output);
                closeQuietly(input);
            }

            return true;
        }


        private static void closeQuietly(Closeable stream) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Only failures are reported here; success is signalled through the progress updates.
            if (!result) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread, so the listener may touch views; only the first value is
            // forwarded.
            super.onProgressUpdate(values);

            int progress = values[0];

            if (listener != null) {
                listener.onProgressUpdate(progress);
            }
        }

        /**
         * OnDownload: listeners to be aware of download-related notifications.
         */
        public interface OnDownload {
            /**
             * Receives a percentage: byte progress for a single file, or one value per finished
             * file.
             */
            void onProgressUpdate(int newProgress);

            /**
             * Receives DOWNLOAD_ERROR, STORAGE_ERROR or FILE_NOT_FOUND_ERROR.
             */
            void onError(int errorCode);
        }
    }

    /**
     * OnDownload: listeners to be aware of download-related notifications.
     */
    public interface OnDownload {
        /**
         * Called when the dialog pauses during an active run, after the run has been aborted.
         */
        void onPause();

        void onError(int errorCode);

        /**
         * Called after the cancel button is pressed, whether or not tasks were still running.
         */
        void onCancel();

        /**
         * Called when the last file has completed.
         */
        void onFinish();
    }
}
