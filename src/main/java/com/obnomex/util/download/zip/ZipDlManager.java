package com.obnomex.util.download.zip;

import com.obnomex.p4p.App;
import com.obnomex.util.NetworkMonitor;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the issue downloads one after another: the first becomes the current download, later ones
 * wait in the queue (status 2) and start when the one before has finished.
 */
public class ZipDlManager {

    public static boolean DBG = false;

    public static final Executor downloadExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ZipDownload");
        t.setDaemon(true);
        return t;
    });

    private static ZipDlManager sInstance;

    protected ZipDir mCurrDownload;
    protected final LinkedList<ZipDir> mQueue = new LinkedList<>();

    public static synchronized ZipDlManager get() {
        if (sInstance == null)
            sInstance = new ZipDlManager();
        return sInstance;
    }

    public boolean startDownload(ZipDir dir) {
        return dir != null && dir.getDownloadTask().startDownload();
    }

    /** 0 when dir may run now (it becomes the current download); else its place in the queue. */
    public synchronized int enqueue(ZipDir dir) {
        if (mCurrDownload == null || mCurrDownload == dir) {
            mQueue.remove(dir);
            mCurrDownload = dir;
            return 0;
        }
        if (!mQueue.contains(dir))
            mQueue.add(dir);
        return mQueue.indexOf(dir) + 1;
    }

    synchronized void dequeue(ZipDir dir) {
        mQueue.remove(dir);
        if (mCurrDownload == dir)
            mCurrDownload = null;
    }

    public synchronized void setCurrDownload(ZipDir dir) {
        mCurrDownload = dir;
    }

    public synchronized ZipDir getCurrDownload() {
        return mCurrDownload;
    }

    /** The task ended (done, failed or stopped): the next queued download starts. */
    public void onDownloadFinished(ZipDownloadTask task) {
        ZipDir next;
        synchronized (this) {
            if (mCurrDownload == task.getZipDir())
                mCurrDownload = null;
            next = mQueue.poll();
        }
        if (next != null)
            next.getDownloadTask().startDownload();
    }

    public boolean isNetworkAvailable() {
        return NetworkMonitor.get().isNetworkActive();
    }

    public static boolean isStorageAvailable() {
        File dir = App.get().getBaseStorageDir();
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children)
                if (child.isDirectory())
                    deleteDir(child);
                else
                    child.delete();
        dir.delete();
    }
}
