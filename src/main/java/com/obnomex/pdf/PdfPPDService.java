package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;
import com.obnomex.util.download.zip.ZipDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Page-by-page download of an issue: each page comes as a zip holding a one-page PDF, from a URL
 * template with "{page}" for the page number (counted from 1), the Akamai template tried first.
 * The part is kept as ppd/page_N.pdf in the issue's directory, and a broadcast tells the
 * registered readers of that directory that the page is there.
 */
public class PdfPPDService extends Service {

    public static final String TAG = "PdfPPDService";

    public static final String PAGE_PLACEHOLDER = "{page}";
    public static final String ACTION_DOWNLOAD_PAGES = "com.obnomex.pdf.PPD_DOWNLOAD_PAGES";
    public static final String ACTION_VERIFY_PAGES = "com.obnomex.pdf.PPD_VERIFY_PAGES";
    public static final String ACTION_PAGE_READY = "com.obnomex.pdf.PPD_PAGE_READY";

    public static final String EXTRA_ROOT_DIR = "ppdRootDir";
    public static final String EXTRA_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
    public static final String EXTRA_URL_TEMPLATE = "ppdUrlTemplate";
    public static final String EXTRA_SECURE_DOWNLOAD = "ppdSecureDownload";
    public static final String EXTRA_PAGES = "ppdPages";
    public static final String EXTRA_NOTIFY_PRESENT = "ppdNotifyPresent";
    public static final String EXTRA_PAGE_IDX = "ppdPageIdx";
    public static final String EXTRA_READY_PAGES = "ppdReadyPages";

    /**
     * Told on the UI thread when a page's part is there: htmlPageNo is the page asked for
     * (counted from 0), srcPdfPageNo the PDF page of the part (from 1), targetPages which pages of
     * the directory have their part now.
     */
    public interface PPDListener {
        void ppdPagePdfReady(int htmlPageNo, int srcPdfPageNo, boolean[] targetPages);
    }

    /** Hands the ready pages of one issue directory to its listener. */
    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        protected final String mRootPath;
        protected final PPDListener mListener;

        public PPDBroadcastReceiver(File rootDir, PPDListener listener) {
            mRootPath = rootDir.getAbsolutePath();
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mRootPath.equals(intent.getStringExtra(EXTRA_ROOT_DIR))) {
                return;
            }
            int idx = intent.getIntExtra(EXTRA_PAGE_IDX, -1);
            mListener.ppdPagePdfReady(idx, idx + 1, readyPages(new File(mRootPath)));
        }
    }

    /** The receiver for the pages of rootDir; the caller unregisters it. */
    public static PPDBroadcastReceiver registerPPDBroadcastReciever(Context context, File rootDir, PPDListener listener) {
        PPDBroadcastReceiver receiver = new PPDBroadcastReceiver(rootDir, listener);
        IntentFilter filter = new IntentFilter(ACTION_PAGE_READY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /** Downloads the parts of these pages (counted from 0) that are not there yet. */
    public static void requestDownloadCurrentPages(Context context, File rootDir, String akamaiZipUrlTemplate,
            String zipUrlTemplate, boolean secureDownload, int[] pages) {
        context.startService(request(context, ACTION_DOWNLOAD_PAGES, rootDir, akamaiZipUrlTemplate, zipUrlTemplate,
                secureDownload).putExtra(EXTRA_PAGES, pages));
    }

    /**
     * Checks the parts already there: a broken one is deleted and downloaded again; with
     * notifyPresent, the good ones are announced as ready.
     */
    public static void requestVerifyAndDownloadPagePdfs(Context context, File rootDir, String akamaiZipUrlTemplate,
            String zipUrlTemplate, boolean secureDownload, boolean notifyPresent) {
        context.startService(request(context, ACTION_VERIFY_PAGES, rootDir, akamaiZipUrlTemplate, zipUrlTemplate,
                secureDownload).putExtra(EXTRA_NOTIFY_PRESENT, notifyPresent));
    }

    protected static Intent request(Context context, String action, File rootDir, String akamaiZipUrlTemplate,
            String zipUrlTemplate, boolean secureDownload) {
        return new Intent(context, PdfPPDService.class).setAction(action)
                .putExtra(EXTRA_ROOT_DIR, rootDir.getAbsolutePath())
                .putExtra(EXTRA_AKAMAI_URL_TEMPLATE, akamaiZipUrlTemplate)
                .putExtra(EXTRA_URL_TEMPLATE, zipUrlTemplate)
                .putExtra(EXTRA_SECURE_DOWNLOAD, secureDownload);
    }

    /** Per page (counted from 0, up to the last part there) whether its part is there. */
    public static boolean[] readyPages(File rootDir) {
        File[] parts = new File(rootDir, "ppd").listFiles();
        int max = -1;
        for (int i = 0; parts != null && i < parts.length; i++) {
            String n = parts[i].getName();
            if (n.startsWith("page_") && n.endsWith(".pdf")) {
                try {
                    max = Math.max(max, Integer.parseInt(n.substring(5, n.length() - 4)) - 1);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        boolean[] ready = new boolean[max + 1];
        for (int i = 0; i < ready.length; i++) {
            ready[i] = PPDCore.getPartFile(rootDir, i).isFile();
        }
        return ready;
    }

    protected final Set<String> mRunning = new HashSet<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_ROOT_DIR) == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        File root = new File(intent.getStringExtra(EXTRA_ROOT_DIR));
        String akamai = intent.getStringExtra(EXTRA_AKAMAI_URL_TEMPLATE);
        String tpl = intent.getStringExtra(EXTRA_URL_TEMPLATE);
        boolean secure = intent.getBooleanExtra(EXTRA_SECURE_DOWNLOAD, false);
        if (ACTION_DOWNLOAD_PAGES.equals(intent.getAction())) {
            int[] pages = intent.getIntArrayExtra(EXTRA_PAGES);
            for (int i = 0; pages != null && i < pages.length; i++) {
                if (pages[i] >= 0 && !PPDCore.getPartFile(root, pages[i]).isFile()) {
                    download(root, pages[i], akamai, tpl, secure);
                }
            }
        } else if (ACTION_VERIFY_PAGES.equals(intent.getAction())) {
            boolean[] present = readyPages(root);
            for (int i = 0; i < present.length; i++) {
                if (!present[i]) {
                    continue;
                }
                if (!isPdf(PPDCore.getPartFile(root, i))) {
                    PPDCore.getPartFile(root, i).delete();
                    download(root, i, akamai, tpl, secure);
                } else if (intent.getBooleanExtra(EXTRA_NOTIFY_PRESENT, false)) {
                    sendPageReady(this, root, i);
                }
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    /** A part that does not start like a PDF file is broken (cut off or an error page). */
    protected static boolean isPdf(File f) {
        byte[] head = new byte[5];
        try {
            InputStream in = new FileInputStream(f);
            try {
                return in.read(head) == 5 && new String(head, "US-ASCII").equals("%PDF-");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    protected void download(File root, int pageIdx, String akamaiTemplate, String template, boolean secure) {
        if (akamaiTemplate == null && template == null) {
            return; // an issue without page-by-page parts
        }
        String key = root.getAbsolutePath() + "#" + pageIdx;
        if (mRunning.contains(key)) {
            return;
        }
        String page = Integer.toString(pageIdx + 1);
        String[] urls = akamaiTemplate != null && template != null
                ? new String[] { akamaiTemplate.replace(PAGE_PLACEHOLDER, page), template.replace(PAGE_PLACEHOLDER, page) }
                : new String[] { (akamaiTemplate != null ? akamaiTemplate : template).replace(PAGE_PLACEHOLDER, page) };
        // size 0: not known beforehand
        ZipDir part = new ZipDir(new File(root, "ppd/part_" + page), urls, 0, -1, secure);
        mRunning.add(key);
        ZipDownload dl = part.getDownloadTask();
        PPDPartsDownload parts = new PPDPartsDownload(this, root, pageIdx);
        dl.addDownloadCompletedListener(parts);
        dl.addListener(parts);
        if (!ZipDlManager.get().startDownload(part)) {
            // no network or storage now: the page is asked for again later
            mRunning.remove(key);
        }
    }

    protected void stopIfIdle() {
        if (mRunning.isEmpty()) {
            stopSelf();
        }
    }

    protected static void sendPageReady(Context context, File root, int pageIdx) {
        context.sendBroadcast(new Intent(ACTION_PAGE_READY).setPackage(context.getPackageName())
                .putExtra(EXTRA_ROOT_DIR, root.getAbsolutePath())
                .putExtra(EXTRA_PAGE_IDX, pageIdx));
    }

    /**
     * Takes a downloaded part: its PDF goes to ppd/page_N.pdf and the readers are told. A failed
     * download is forgotten, so the page can be asked for again.
     */
    public static class PPDPartsDownload implements ZipDownloadCompletedListener, ZipDownloadListener {
        protected final PdfPPDService mService;
        protected final File mRoot;
        protected final int mPageIdx;

        public PPDPartsDownload(PdfPPDService service, File root, int pageIdx) {
            mService = service;
            mRoot = root;
            mPageIdx = pageIdx;
        }

        @Override
        public void onZipDownloadCompleted(ZipDownload download) {
            File dir = download.getZipDir().getDir();
            File[] files = dir.listFiles();
            File target = PPDCore.getPartFile(mRoot, mPageIdx);
            boolean done = false;
            for (int i = 0; files != null && i < files.length && !done; i++) {
                if (files[i].getName().toLowerCase().endsWith(".pdf")) {
                    target.getParentFile().mkdirs();
                    done = files[i].renameTo(target);
                }
            }
            download.getZipDir().delete();
            mService.mRunning.remove(mRoot.getAbsolutePath() + "#" + mPageIdx);
            if (done) {
                sendPageReady(mService, mRoot, mPageIdx);
            } else {
                Log.e(TAG, "no PDF in the part of page " + (mPageIdx + 1));
            }
            mService.stopIfIdle();
        }

        @Override
        public void onZipDownloadProgressUpdate(ZipDownload download, int progress, int max) {
        }

        @Override
        public void onZipDownloadError(ZipDownload download, int error) {
            Log.e(TAG, "part of page " + (mPageIdx + 1) + " failed: " + error);
            mService.mRunning.remove(mRoot.getAbsolutePath() + "#" + mPageIdx);
            mService.stopIfIdle();
        }
    }
}
