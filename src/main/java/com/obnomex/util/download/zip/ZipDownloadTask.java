/*
 * Downloads a zip archive for a ZipDir on an AsyncTask and extracts it, along with any .zip files
 * inside it, into that directory. startDownload either hands the task to the manager's executor or
 * runs it directly. onPreExecute registers for network status events, so that uiEvent can wake
 * doInBackground while it waits for a suitable network. doInBackground then fetches the file with
 * Range resumption and reconnection retries, and unpacks it in a second phase guarded by the
 * extracting flag. Progress is one 0..1000 value shared by the worker thread and the UI callbacks;
 * it goes to a single listener, a weak set of listeners and the event bus, and onPostExecute turns
 * the result code into an error or a ready state.
 */
package com.obnomex.util.download.zip;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The task takes no input, publishes Integer progress and yields an Integer result code: 3 when
 * extraction finished, 1 when cancelled, -1 on a download or unpack failure, -2 when a download
 * failure coincides with no network, and -3 when storage is unavailable.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements ZipDownload, EvReceiver {
    
    // Manager that queues tasks and owns the executor; it is told through onDownloadFinished when
    // this task ends, either from stop or from onPostExecute.
    private ZipDlManager dlManager;
    
    private ZipDir zipDir;
    // Current progress on the 0..1000 scale; doInBackground writes it, while getProgress and the
    // UI-thread callbacks read it.
    private int progress;
    // Set to true only by cancel() and to false by stop(), so it tells the two apart; the copy
    // loop checks it next to isCancelled.
    private boolean cancelledWithPurge = false;
    // When true, startDownload goes through the manager's queue and download executor; when false,
    // it runs the task directly and makes it the manager's current download.
    private boolean queued = true;
    // Length of the partial file when doInBackground began; onPostExecute subtracts it from
    // downloadedLength to log the bytes fetched in this run, timed from startTime.
    private long initialLength;
    private long startTime;
    private long downloadedLength;
    // Set once extraction starts, after which stop() returns without doing anything.
    private AtomicBoolean extracting = new AtomicBoolean(false);
    // Mirrors NetworkMonitor's verdict on whether the network suits downloading; onPreExecute and
    // uiEvent set it, and blockOnNetworkConditions and the copy loop read it.
    private AtomicBoolean networkProper = new AtomicBoolean(false);
    private ZipDownloadListener listener;
    // Last value pushed by onProgressUpdate; it starts at -1 so the first update is always
    // delivered.
    protected int mLastReportedProgress = -1;
    
    // Keys are held weakly, so a listener that nothing else references drops out without
    // removeListener; the values are unused.
    private WeakHashMap<ZipDownloadListener, Void> listeners = new WeakHashMap<ZipDownloadListener, Void>();

    // Also weakly keyed, but addDownloadCompletedListener stores some listeners as their own
    // value, and a WeakHashMap holds its values strongly.
    private WeakHashMap<ZipDownloadCompletedListener, Object> completedListeners = new WeakHashMap<ZipDownloadCompletedListener, Object>();
    
    
    ZipDownloadTask(ZipDlManager manager, ZipDir dir, boolean queued) {
        this.dlManager = manager;
        this.zipDir = dir;
        this.queued = queued;
        
        // Seeds progress from the ZipDir, passing 900, the top of the download share of the scale,
        // so onPreExecute has a starting value to report before any bytes move.
        progress = zipDir.getDownloadProgress(900);
    }
    
    @Override
    public int getProgressMax() {
        // Fixed scale for every progress value; 1000 is also the max passed in each listener
        // callback.
        return 1000;
    }
    
    // download maps to 0..900, unpacking to 900..1000 (900..950 when sub-zips follow)
    private int calcProgress(long downloaded, long downloadLength, long unpacked, long unpackLength, boolean extraZipInside) {
        // Example: 450 of 1000 bytes downloaded gives 405. Once downloaded reaches downloadLength,
        // the unpack branch applies: with sub-zips m is 50, so 500 of 1000 unpacked bytes gives
        // 925 and 950..1000 is left to calcSubZipProgress; without sub-zips the same gives 950.
        // The download path passes 0 and 1 for the unpack values, so a finished download reports
        // 900.
        int m = extraZipInside ? 50 : 100;
        if (downloaded < downloadLength) {
            return (int) (900 * downloaded / downloadLength);
        } else {
            return (int) (900 + m * unpacked / unpackLength);
        }
    }

    // sub-zip extraction maps to 950..1000
    private int calcSubZipProgress(long unpacked, long unpackLength) {
        // Example: 300 of 1200 sub-zip bytes gives 950 + 15000/1200 = 950 + 12 = 962.
        return (int) (950 + 50 * unpacked / unpackLength);
    }
    
    @Override
    public void addDownloadCompletedListener(ZipDownloadCompletedListener listener) {
        if (listener == null) return;
        synchronized (completedListeners) {
            // PPDPartsDownload listeners are stored with themselves as the value. That strongly
            // held value keeps its own key reachable, so these listeners stay registered until
            // removed, while other listeners drop out once they are unreferenced elsewhere.
            if (listener instanceof PdfPPDService.PPDPartsDownload) 
                completedListeners.put(listener, (Object)listener);
            else
                completedListeners.put(listener, null);
        }
    }
    
    @Override
    public synchronized void addListener(ZipDownloadListener listener) {
        // The map lock is the one the notification loops hold while copying the keys.
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }
    
    // Parks the calling thread until networkProper is true, polling every 5 seconds; uiEvent calls
    // notify on this object when the network turns proper, which wakes it early. wait releases the
    // task's monitor, so synchronized methods such as startDownload can run in the meantime. Any
    // exception, including the interrupt from cancel(true), also ends the wait.
    protected synchronized void blockOnNetworkConditions() {
        int version = Build.VERSION.SDK_INT;
        Log.e("DlManager", "blockOnNetworkConditions - enter");
        while (true) {
            try {
                if (!networkProper.get()) {
                    wait(5000);
                } else {
                    break;
                }
            } catch (Throwable ignore) {
                break;
            }
        }
        Log.e("DlManager", "blockOnNetworkConditions - exit");
    }
    
    // Cancels with the purge flag and interrupts the worker thread; unlike stop(), it also takes
    // effect during extraction, which checks isCancelled between entries and buffers.
    @Override
    public void cancel() {
        cancelledWithPurge = true;
        cancel(true);
    }

    @Override
    public int getProgress() {
        return progress;
    }
    
    @Override
    public ZipDir getZipDir() {
        return zipDir;
    }
    
    public boolean isCancelledWithPurge() {
        return cancelledWithPurge;
    }
    
    // Runs on the UI thread before doInBackground: it subscribes to network status events, takes
    // an initial network reading and pushes the starting progress to every listener.
    @Override
    protected void onPreExecute() {
        EV.register("evNetworkMonitorStatusUpdate", this);
        networkProper.set(NetworkMonitor.get().isNetworkProperForDownload());
        if (listener != null)
            listener.onZipDownloadProgressUpdate(this, progress, 1000);
        synchronized (listeners) {
            // Listeners are called from a copy of the key set, so a callback that adds or removes
            // listeners does not disturb the iteration.
            List<ZipDownloadListener> tmp = new ArrayList<ZipDownloadListener>();
            for (ZipDownloadListener lis : listeners.keySet()) {
                tmp.add(lis);
            }
            for (ZipDownloadListener lis : tmp) {
                lis.onZipDownloadProgressUpdate(this, progress, 1000);
            }
        }
    }

    @Override
    public void removeDownloadCompletedListener(ZipDownloadCompletedListener listener) {
        if (listener == null) return;
        synchronized (completedListeners) {
            if (completedListeners.keySet().contains(listener)) {
                completedListeners.remove(listener);
            }
        }
    }

    @Override
    public void removeListener(ZipDownloadListener listener) {
        synchronized (listeners) {
            if (listeners.keySet().contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    // The single strongly held listener, kept apart from the weak set; every notification reaches
    // it before the others.
    @Override
    public synchronized void setListener(ZipDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean startDownload() {
        // The cancelled and already-running checks come first, and each posts the ZipDir event so
        // observers refresh.
        if (isCancelled()) {
            EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
            return false;
        }
        if (zipDir.getStatus() == ZipDir.STATUS_RUNNING) {
            EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
            return true;
        }
        // Needs both network and storage; when either is missing it returns false and leaves the
        // status unchanged.
        if (dlManager.isNetworkAvailable() && ZipDlManager.isStorageAvailable()) {
            if (queued) {
                // Starts on the manager's download executor only when enqueue returns 0 and this
                // task has never been executed; any other outcome leaves the ZipDir marked as
                // queued.
                if (dlManager.enqueue(zipDir) == 0 && this.getStatus() == Status.PENDING) {
                    zipDir.setStatus(ZipDir.STATUS_RUNNING);
                    int version = Build.VERSION.SDK_INT;
                    this.executeOnExecutor(ZipDlManager.downloadExecutor, (Void)null);
                } 
                else {
                    zipDir.setStatus(ZipDir.STATUS_QUEUED);
                }
            } else {
                // Direct mode uses execute(), the default AsyncTask executor. A task that has
                // already run cannot be executed again, so if its ZipDir is not running it is
                // cancelled with purge.
                if (this.getStatus() == Status.PENDING) {
                    zipDir.setStatus(ZipDir.STATUS_RUNNING);
                    dlManager.setCurrDownload(zipDir);
                    this.execute((Void)null);
                } else if (zipDir.getStatus() != ZipDir.STATUS_RUNNING) {
                    this.cancel();
                }
            }
            // Every branch that reaches this point posts the event and returns true, even when the
            // directory was only queued or cancelled.
            EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void stop() {
        // Once extraction has begun the call is ignored. Otherwise it cancels without purge,
        // resets the status to none and reports the task finished to the manager at once, without
        // waiting for onPostExecute.
        if (extracting.get()) return; //too late
        cancelledWithPurge = false;
        cancel(true);
        zipDir.setStatus(ZipDir.STATUS_NONE);
        EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
        dlManager.onDownloadFinished(ZipDownloadTask.this);
    }

    @Override
    public boolean uiEvent(String eventName, Object payload) {
        // After the task has finished, every event is declined by returning false.
        if (getStatus() == Status.FINISHED) return false;
        
        if (eventName.equals("evNetworkMonitorStatusUpdate")) {
            boolean wasProper = networkProper.get();
            boolean isProper = NetworkMonitor.get().isNetworkProperForDownload();
            networkProper.set(isProper);
            Log.e("DlManager", "ZipDownload - new network state proper for download: "+isProper);
            // Only a change from not proper to proper wakes the waiting thread; notify needs the
            // lock on this, which is the same monitor blockOnNetworkConditions waits on.
            if (!wasProper && isProper) {
                synchronized (this) {
                    this.notify();
                }
            }
            return true;
        }
        
        return false;
    }

    @SuppressWarnings({ "resource", "unused" })
    @Override
    protected Integer doInBackground(Void... params) {
        blockOnNetworkConditions();
        
        // 128 KB buffer, used by the download loop and reused as extractBuffer for unpacking.
        byte[] buffer = new byte[1024*128];

        long progressBytesStep;

        File file = zipDir.getZipFile();
        // The existing file's length is the resume point.
        initialLength = file.length();
        startTime = System.currentTimeMillis();
        long dlStartLength = initialLength;
        
        // An unknown size (0) forces a full download from byte 0. The minimum number of bytes
        // between progress reports is 0.5% of the size: for example, 10,485,760 bytes gives
        // 52,428, and a size of 0 gives 0.
        long zipSize = zipDir.getZipSize();
        if (zipSize == 0) {
            dlStartLength = 0;
        }
        
        //min increment of progress
        progressBytesStep = zipSize * 5 / 1000;
    
        //if download
        zipDir.setLastDownloadError("DOWNLOAD FAILED");
        // Runs only when the file is shorter than expected or the size is unknown; a complete file
        // goes straight to extraction. The error text set just before stays recorded if any step
        // below fails.
        if (dlStartLength < zipSize || zipSize == 0) {
            
            InputStream inStream = null;
            FileOutputStream fos = null;
            String url = null;
            try {
                
                // Without a URL list, the single URL is the only candidate.
                String[] urls = zipDir.getMultipleUrls();
                if (urls == null) urls = new String[] { zipDir.getUrl() };
                
                // Counts the bytes already on disk plus the bytes written; it serves both as the
                // Range start and as the progress numerator.
                long readMainPart = dlStartLength;
                
                url = zipDir.getUrl();    
                int urlIndex = 0;
                boolean akamaiFailed = false;
                // Ends when a stream is open or the candidates run out; a failure on one URL is
                // logged and the next index is tried.
                do {
                    try {
                        zipDir.selectUrl(urlIndex);
                        url = zipDir.getUrl();
                        
                        zipDir.createDir();
                        if (!file.exists()) {
                            file.createNewFile();
                        }                    
                        // Secure downloads switch to https and append the UDID, APPID and SSOID
                        // parameters. The first separator is "?", "&" or nothing, depending on
                        // whether a query already exists and how the URL ends: for example,
                        // "a.zip" becomes "a.zip?UDID=u&APPID=a&SSOID=s".
                        if (zipDir.isSecureDownload()) {
                            url = url.replace("http://", "https://");
                            String udid = Settings.get().getUDID();
                            String appId = Settings.get().getAppId();
                            String sso = Settings.get().getP4PSsoId();
                            if (url.contains("?")) {
                                if (url.endsWith("?") || url.endsWith("&")) {
                                    url = url + "UDID=" + udid;
                                } else {
                                    url = url + "&UDID=" + udid;
                                }
                            } else {
                                url = url + "?UDID=" + udid;
                            }
                            url = url + "&APPID=" + appId;
                            url = url + "&SSOID=" + (sso != null ? sso : ""); // never null
                            // After a secure URL has answered with an error, the same URL is
                            // retried once with this extra parameter.
                            if (akamaiFailed) {
                                url = url + "&AKAMAIFAILED=1";
                            }
                        }
                        
                        zipDir.setFinalDownloadUrl(url);
                        
                        Request request;
                        
                        Request.Builder builder = new Request.Builder()
                                .url(url);
                        builder.header("User-Agent", C.get.getHttpUserAgent());
                        
                        // Asks only for the bytes after those already on disk.
                        if (readMainPart > 0) {
                            builder.header("Range", "bytes=" + readMainPart + "-");    //segment
                            
                            request = builder.build();
                        } else {
                            request = builder.build();
                        }
                        
                        OkHttpClient client = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
                        // The network wait is repeated right before the request is sent.
                        blockOnNetworkConditions();
                        
                        Call call = client.newCall(request);
                        Response response = FirebasePerfOkHttpClient.execute(call);
                        int status = response.code();
                        
                        // For a secure download, a 204 ends the URL loop with no stream and all
                        // candidates marked as tried, so the method reports a failure.
                        if (zipDir.isSecureDownload() && status == 204) {
                            response.body().close();
                            urlIndex = urls.length;
                            break;
                        }
                        
                        // Any status below 400 is accepted. The final URL after redirects is kept,
                        // and reconnections below reuse it instead of rebuilding the secure query.
                        if (status < 400) {
                            url = response.request().url().toString();

                            if (zipSize == 0) {
                                zipSize = response.body().contentLength();
                            }
                            // When the server gives no length, a nominal 10 MB is used so that
                            // progress can still be scaled.
                            if (zipSize < 0) zipSize = 10 * 1024*1024;

                            inStream = response.body().byteStream();
                        } else {
                            
                            // On the first error from a secure URL, decrementing urlIndex cancels
                            // out the increment at the end of the loop, so the same index is tried
                            // again with the flag set.
                            if ((akamaiFailed == false && zipDir.isSecureDownload())) {
                                akamaiFailed = true;
                                urlIndex -= 1;
                            }
                            
                            response.body().close();
                            
                            throw new Exception("Bad HTTP response-"+status+" "+response.message());
                        }
                    } catch (Throwable e) {
                        if (ZipDlManager.DBG) Log.e("DlManager", "Error in URL selecting loop("+urlIndex+")", e);
                    }
                    urlIndex += 1;
                } while (inStream == null && urlIndex < urls.length);
            
                // No candidate produced a stream: the result is -2 if the manager sees no network,
                // otherwise -1.
                if (inStream == null) {
                    zipDir.onDownloadFailed();
                    if (!dlManager.isNetworkAvailable()) {
                        return -2;
                    } else {
                        return -1;
                    }
                }

                progress = calcProgress(readMainPart, zipSize, 0, 1, false);
                publishProgress(progress);
                long start = System.currentTimeMillis();
                EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
                // Opened in append mode when resuming, so that bytes requested with a Range header from
                // readMainPart follow the bytes already in the file. A full download overwrites it.
                fos = new FileOutputStream(file, readMainPart > 0);
                
                // maxPrevPartDl counts consecutive retries that made little progress, startRange
                // holds readMainPart as of the last retry, and thisOp counts bytes since the last
                // progress report.
                long maxPrevPartDl = 0;
                long startRange = readMainPart;
                long thisOp = 0;
                // Each pass drains the current stream; after a read failure it may reconnect with
                // a new Range and continue the loop with the new stream.
                retry:
                do {
                    boolean nextRetry = false;
                    try {
                        int bufCount = 0;
                        bufCount = inStream.read(buffer);
                        while (bufCount > 0) {
                            fos.write(buffer, 0, bufCount);
                            
                            readMainPart += bufCount;
                            thisOp += bufCount;
                            // A report needs both progressBytesStep new bytes (or the end of the
                            // file) and 333 ms since the last report, so progress is published at
                            // most about three times a second.
                            if (thisOp > progressBytesStep || readMainPart == zipSize) {
                                if ((System.currentTimeMillis() - start) > 333) {
                                    start = System.currentTimeMillis();
                                    thisOp = 0;
                                    progress = calcProgress(readMainPart, zipSize, 0, 1, false);
                                    publishProgress(progress);
                                }
                            }
                            try { Thread.sleep(5); } catch (Exception ignore) {}

                            // Cancellation and a lost network are raised as exceptions so that
                            // they reach the retry handler below.
                            if (isCancelled() || isCancelledWithPurge()) {
                                throw new Exception();
                            }
                            if (!networkProper.get()) {
                                throw new IOException("break on network conditions");
                            }
                            // Later reads fill the buffer through FilesUtil; a count of 0 or less
                            // ends the loop as end of stream.
                            bufCount = FilesUtil.readStreamToFillBuffer(inStream, buffer);
                        } 
                        break retry;
                    } catch (Throwable e) {
                        // A cancellation is never retried.
                        if (isCancelled() || isCancelledWithPurge()) {
                            throw new Exception();
                        }
                        // More than 128 KB since the last retry counts as progress, which resets
                        // the counter and retries. Otherwise up to 3 consecutive low-progress
                        // retries are allowed: failures after 10 KB, 2 KB, 0 KB and 5 KB give
                        // counts 1, 2 and 3, and the fourth is rethrown.
                        if ((readMainPart - startRange) > 1024*128) {
                            maxPrevPartDl = 0;
                            nextRetry = true;
                        } else if (maxPrevPartDl < 3) {
                            maxPrevPartDl += 1;
                            nextRetry = true;
                        }
                        startRange = readMainPart;
                        if (ZipDlManager.DBG) Log.e("DlManager", "Ex in dl-loop; retry="+nextRetry+" zeroProgressRetryCount="+maxPrevPartDl, e);
                        // The broken stream is closed before a new one is requested.
                        try { inStream.close(); } catch (Exception ignore) {}
                        inStream = null;
                        if (!nextRetry) {
                            throw e;
                        }
                    }
                    inStream = null;
                    if (nextRetry) {
                        // Waits up to 2 minutes for an active network, pauses 2 seconds, then
                        // reconnects.
                        boolean reachable = NetworkMonitor.get().isNetworkActive();
                        long waitStart = System.currentTimeMillis();
                        // wait up to 2 minutes for an active network
                        while (!reachable && (System.currentTimeMillis() - waitStart) < 1000*60*2) {
                            try { Thread.sleep(1000*2); } catch (Throwable ignore) {}
                            reachable = NetworkMonitor.get().isNetworkActive();
                        }
                        try { Thread.sleep(1000*2); } catch (Throwable ignore) {}
                        int responseCode = 0;
                        Response response = null;
                        // Attempts repeat every 2 seconds until some HTTP response arrives. They
                        // share the same 2-minute deadline, counted from waitStart, as the wait
                        // above.
                        do {
                            blockOnNetworkConditions();
                            if (isCancelled()) {
                                throw new IOException("cancelled");
                            }
                            try {
                                Request.Builder builder = new Request.Builder()
                                        .url(url);
                                builder.header("User-Agent", C.get.getHttpUserAgent());
                                
                                // Always resumes from readMainPart; fos is still open, so the new
                                // bytes follow the ones already written.
                                builder.header("Range", "bytes=" + readMainPart + "-");    //segment
                                
                                Request request = builder.build();
                                
                                OkHttpClient client = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
                                
                                Call call = client.newCall(request);
                                response = FirebasePerfOkHttpClient.execute(call);
                                responseCode = response.code();
                            } catch (Throwable ee) {
                                if (ZipDlManager.DBG) Log.e("DlManager", "Error reconnecting; time reconnecting="+(System.currentTimeMillis() - waitStart), ee);
                                try { Thread.sleep(1000*2); } catch (Throwable ignore) {}
                                if (System.currentTimeMillis() - waitStart >= 1000*60*2) break;
                            }
                        } while (responseCode < 100 && (System.currentTimeMillis() - waitStart) < 1000*60*2);
                        // A status below 400 supplies the stream for the next pass of the retry
                        // loop; an error status aborts the download.
                        if (responseCode < 400) {
                            inStream = response.body().byteStream();
                            continue retry;
                        } else {
                            response.body().close();
                            throw new Exception("Bad HTTP response-"+responseCode+" "+response.message());
                        }
                    }
                    break retry;
                } while (true);
                                                                        
                try {
                fos.close();
                } catch (Exception e) {}
                fos = null;
            
                try {
                inStream.close();
                } catch (Exception e) {}
                inStream = null;
                // Feeds the byte count logged by onPostExecute.
                downloadedLength = readMainPart;
                
            } catch (Throwable e) {
                // Every download failure marks the ZipDir as failed. A cancellation returns 1;
                // otherwise storage and network state choose -3, -2 or -1.
                if (ZipDlManager.DBG) Log.e("DlManager", "Error downloading zip", e);
                zipDir.onDownloadFailed();
                if (isCancelled()) {
                    return 1;
                }
                if (ZipDlManager.isStorageAvailable()) {
                    if (!dlManager.isNetworkAvailable()) {
                        return -2;
                    }
                    return -1;
                } else {
                    return -3;
                }

            } finally {
                // Closes whatever is still open on any exit path.
                if (fos != null) {
                    try {
                    fos.close();
                    } catch (Exception e) {}
                }
                if (inStream != null) {
                    try {
                    inStream.close();
                    } catch (Exception e) {}
                }
            }
        }
        
        // From here on stop() does nothing. The error text moves from opening to unpacking, so a
        // failure records which stage it reached.
        zipDir.setLastDownloadError("OPEN ZIP FILE");
        extracting.set(true);
        ZipFile zipFile = null;
        // Names of the .zip entries in the main archive; they are first extracted as ordinary
        // files and unpacked afterward.
        Vector<String> subZip = new Vector<String>(5);
        Vector<ZipFile> subZipFiles = null;
        FileOutputStream entryFos = null;
        byte[] extractBuffer = buffer;
        try {
            zipFile = new ZipFile(file);
            Enumeration<?> entries = zipFile.entries();
            
            zipDir.setLastDownloadError("UNZIP FILE");
            
            //scan sizes and sub-zips
            long totalSize = 0;
            long start = 0;
            ZipEntry entry = null;
            // The first pass creates directories, collects sub-zip names and sums the uncompressed
            // sizes of file entries to scale unpack progress. A directory whose canonical path
            // leaves the ZipDir directory throws a SecurityException, which the catch below
            // handles as a failure.
            while (entries.hasMoreElements()) {
                entry = (ZipEntry)entries.nextElement();
                if (entry.isDirectory()) {
                    File newDir = new File(zipDir.getDir(), entry.getName());
                    if (!(newDir.getCanonicalPath() + File.separator).startsWith(zipDir.getDir().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    if (!newDir.isDirectory()) {
                        newDir.mkdirs();
                    }
                } else {
                    if (entry.getName().endsWith(".zip")) {
                        subZip.add(entry.getName());
                    }
                    totalSize += entry.getSize();
                }
            }
            
            //unzip main file
            start = 0;
            long unpacked = 0;
            entry = null;
            entries = zipFile.entries();
            while (entries.hasMoreElements() && !isCancelled()) {
                entry = (ZipEntry)entries.nextElement();
                
                if (!entry.isDirectory()) {
                    File newFile = new File(zipDir.getDir(), entry.getName());
                    // The same containment rule is applied to file entries before anything is
                    // written.
                    if (!newFile.getCanonicalPath().startsWith(zipDir.getDir().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    
                    boolean parentDirExists = newFile.getParentFile().isDirectory();
                    if (!parentDirExists) {
                        newFile.getParentFile().mkdirs();
                    }
                    // entryFos tracks the latest output stream so that the catch can close it if
                    // writing fails.
                    FileOutputStream fos = entryFos = new FileOutputStream(newFile);
                    InputStream is = zipFile.getInputStream(entry);
                    int bufCount = is.read(extractBuffer);
                    while (bufCount > 0 && !isCancelled()) {
                        fos.write(extractBuffer, 0, bufCount);
                        unpacked += bufCount;
                        // Passing 1 and 1 as the download values selects the unpack branch of
                        // calcProgress. Reports go out at most once every 100 ms.
                        progress = calcProgress(1, 1, unpacked, totalSize, !subZip.isEmpty());
                        if ((System.currentTimeMillis() - start) > 100) {
                            start = System.currentTimeMillis();
                            publishProgress(progress);
                        }
                        bufCount = is.read(extractBuffer);
                    }
                    fos.close();
                }
            }
            zipFile.close();
            
            // Without sub-zips, the archive is deleted and 3 is returned; a cancellation returns 1
            // and keeps the file.
            if (subZip.isEmpty()) {
                if (!isCancelled()) {
                    file.delete();
                    
                    zipDir.setLastDownloadError(null);
                    return 3;
                } else {
                    return 1;
                }
            }
            
            //open all sub-zips
            subZipFiles = new Vector<ZipFile>(5);
            // Sub-zips are opened from where the main pass wrote them. A scan creates their
            // directories under the same check and sums their sizes for the 950..1000 range.
            long subZipTotalSize = 0;
            for (String subZipName : subZip) {
                ZipFile subZipFile = new ZipFile(new File(zipDir.getDir(), subZipName));
                subZipFiles.add(subZipFile);
                
                //sub-zip total size
                entries = subZipFile.entries();
                while (entries.hasMoreElements()) {
                    entry = (ZipEntry)entries.nextElement();
                    if (entry.isDirectory()) {
                        File newDir = new File(zipDir.getDir(), entry.getName());
                        if (!(newDir.getCanonicalPath() + File.separator).startsWith(zipDir.getDir().getCanonicalPath() + File.separator)) {
                            throw new SecurityException("zt");
                        }
                        if (!newDir.isDirectory()) {
                            newDir.mkdirs();
                        }
                    } else {
                        subZipTotalSize += entry.getSize();
                    }
                }
            }
            
            //extract sub-zips
            long subZipUnpacked = 0;
            // Entries of every sub-zip are extracted into the same ZipDir directory as the main
            // archive.
            for (ZipFile subZipFile : subZipFiles) {
                entries = subZipFile.entries();
                entry = null;
                while (entries.hasMoreElements() && !isCancelled()) {
                    entry = (ZipEntry)entries.nextElement();
                    if (!entry.isDirectory()) {
                        File newFile = new File(zipDir.getDir(), entry.getName());
                        if (!newFile.getCanonicalPath().startsWith(zipDir.getDir().getCanonicalPath() + File.separator)) {
                            throw new SecurityException("zt");
                        }
                        
                        if (!newFile.getParentFile().isDirectory()) {
                            newFile.getParentFile().mkdirs();
                        }
                        FileOutputStream fos = entryFos = new FileOutputStream(newFile);
                        InputStream is = subZipFile.getInputStream(entry);
                        int bufCount = is.read(extractBuffer);
                        while (bufCount > 0 && !isCancelled()) {
                            fos.write(extractBuffer, 0, bufCount);
                            subZipUnpacked += bufCount;
                            progress = calcSubZipProgress(subZipUnpacked, subZipTotalSize);
                            if ((System.currentTimeMillis() - start) > 100) {
                                start = System.currentTimeMillis();
                                publishProgress(progress);
                            }
                            bufCount = is.read(extractBuffer);
                        }
                        fos.close();
                        
                        // A .zip inside a sub-zip is unpacked by FilesUtil into a sibling
                        // directory whose name has dots replaced by underscores: for example,
                        // "maps.zip" goes into "maps_zip".
                        if (newFile.getName().endsWith(".zip")) {
                            FilesUtil.zipFileUnpack(newFile, new File(zipDir.getDir(), newFile.getName().replace('.', '_')), true);
                        }
                    }
                }
                subZipFile.close();
            }
            
            //delete the extracted sub-zips
            if (!subZip.isEmpty()) {
                // The extracted sub-zip files are deleted once their contents are out, even when
                // the extraction was cancelled.
                for (String subZipName : subZip) {
                    new File(zipDir.getDir(), subZipName).delete();
                }
            }
            // The downloaded archive is removed only when the task was not cancelled.
            if (!isCancelled()) {
                file.delete();
                zipDir.setLastDownloadError(null);
                return 3;
                
            } else {
                return 1;
            }
            
        } catch (Throwable e) {
            // Closes every stream and archive that may still be open.
            if (entryFos != null) {
                try { entryFos.close(); } catch (Throwable ignore) {}
            }
            if (zipFile != null) {
                try { zipFile.close(); } catch (Throwable ignore) {}
            }
            if (subZipFiles != null) {
                for (ZipFile openSubZip : subZipFiles) {
                    try { openSubZip.close(); } catch (Throwable ignore) {}
                }
            }

            if (isCancelled()) {
                return 1;
            }
            // Unavailable storage returns -3 and leaves the files in place; any other unpack
            // failure deletes the zip file's parent directory and returns -1.
            if (!ZipDlManager.isStorageAvailable()) {
                
                if (ZipDlManager.DBG) Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", e);
                return -3;
            } else {
                if (ZipDlManager.DBG) Log.e("DlManager", "Error unpacking zip", e);
            }
            try {
                ZipDlManager.deleteDir(file.getParentFile());
            } catch (Throwable ignore) {}
            
            return -1;
        }
    }

    // Runs on the UI thread after publishProgress. It reports the progress field rather than the
    // published value, and skips a value equal to the last one reported, so repeated publishes
    // reach listeners and the event bus only once.
    @Override
    protected synchronized void onProgressUpdate(Integer... values) {
        if (values.length > 0) {
            int prog = values[0];
        }
        
        if (progress == mLastReportedProgress) return;
        mLastReportedProgress = progress;
        
        if (listener != null)
            listener.onZipDownloadProgressUpdate(this, progress, 1000);
        
        synchronized (listeners) {
            List<ZipDownloadListener> tmp = new ArrayList<ZipDownloadListener>();
            for (ZipDownloadListener lis : listeners.keySet()) {
                tmp.add(lis);
            }
            for (ZipDownloadListener lis : tmp) {
                lis.onZipDownloadProgressUpdate(this, progress, 1000);
            }
        }
        
        EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
    }

    @Override
    protected void onPostExecute(Integer result) {
        
        long bytesDownloadedTotal = downloadedLength - initialLength;
        long milIs = System.currentTimeMillis() - startTime;
        // Bytes are measured from the file length at the start of doInBackground, and time from
        // startTime.
        Log.i("DlManager", TextUtils.formatSizeToMB(bytesDownloadedTotal)+" downloaded("+(result < 0 ? "INCOMPLETE": "COMPLETE")+") in "+milIs+"ms");
        
        if (result < 0) {

            if (listener != null)
                listener.onZipDownloadError(this, result);

            synchronized (listeners) {
                List<ZipDownloadListener> tmp = new ArrayList<ZipDownloadListener>();
                for (ZipDownloadListener lis : listeners.keySet()) {
                    tmp.add(lis);
                }
                for (ZipDownloadListener lis : tmp) {
                    lis.onZipDownloadError(this, result);
                }
            }
            
            EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
            EV.post("evZipDirDlError", zipDir);
            
        } else {
            //clear last dl error
            zipDir.setLastDownloadError(null);
            zipDir.setStatus(ZipDir.STATUS_READY);
            
            if (listener != null)
                listener.onZipDownloadProgressUpdate(this, progress, 1000);

            synchronized (listeners) {
                List<ZipDownloadListener> tmp = new ArrayList<ZipDownloadListener>();
                for (ZipDownloadListener lis : listeners.keySet()) {
                    tmp.add(lis);
                }
                for (ZipDownloadListener lis : tmp) {
                    lis.onZipDownloadProgressUpdate(this, progress, 1000);
                }
            }
            
            synchronized(completedListeners) {
                List<ZipDownloadCompletedListener> tmp = new ArrayList<ZipDownloadCompletedListener>();
                for (ZipDownloadCompletedListener lis : completedListeners.keySet()) {
                    tmp.add(lis);
                }
                for (ZipDownloadCompletedListener lis : tmp) {
                    lis.onZipDownloadCompleted(this);
                }
            }
            
            EV.post(zipDir.getEvQueueZipDirEvent(), zipDir);
            EV.post("evZipDirReady", zipDir);
        }

        // The manager is told the task finished on both branches.
        dlManager.onDownloadFinished(ZipDownloadTask.this);
    }
}
