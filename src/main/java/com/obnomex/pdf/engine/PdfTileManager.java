/*
 * Renders PDF page images (thumbnails, fit-to-screen pages, zoomed large pages, gallery image
 * files and render-to-file outputs) on two background threads and keeps the results in an
 * in-memory LRU cache whose capacity is counted in bytes. Each request method builds a 64-bit key
 * and looks it up in the cache. On a miss with a listener, it creates a Tile and hands it either
 * to DiskLoadThread (thumbs already saved on disk, gallery files) or to the priority-ordered
 * mTileQueue, which RenderThread drains. A Tile puts itself into the cache when it starts
 * rendering or finishes loading, and it notifies its listener once pixels are ready. CompoundTile
 * splits a large zoomed page into a grid of fragments: it renders the fragments that intersect the
 * visible rect first, then is queued again at lower priority to fill the rest within a memory
 * budget. destroy stops both threads and empties the cache, so no request may follow it.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.collection.LruCache;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfTileManager {

    public static final String TAG = PdfTileManager.class.getSimpleName();

    // render prios
    protected static final int TILE_PRIO_THUMB = 0;
    /**
     * Higher values are rendered first because getNextTileToRender picks the largest priority; for
     * example, FIT_CURRENT (5) is taken before LARGE_HIGH (3), and LARGE_HIGH before LARGE (2).
     */
    protected static final int TILE_PRIO_FIT = 1;
    protected static final int TILE_PRIO_LARGE = 2;
    protected static final int TILE_PRIO_LARGE_HIGH = 3;
    protected static final int TILE_PRIO_RENDER_TO_FILE = 4;
    protected static final int TILE_PRIO_FIT_CURRENT = 5;
    protected static final int TILE_PRIO_GALLERY_IMG = 6;

    /**
     * Display metrics are read in the constructor and read again in getMaxTexWidthHeight; only the
     * pixel width and height are used.
     */
    protected DisplayMetrics mDm = null;

    /**
     * Two-slot ring of the raw pages most recently selected by sync requests. The counter toggles
     * between 0 and 1, so each new selection overwrites the older of the two slots.
     */
    protected int[] mCurrSelectedRawPageIdx = { -1, -1 };
    protected int mCurrSelectedRawPageIdxCounter = 0;

    /**
     * Capacity handed to LruCache; it is a byte count because sizeOf reports each tile's memory
     * size.
     */
    protected int mMaxCacheSizeBytes;
    /**
     * Per-tile pixel budget for large, file and fit tiles. The constructor requires it to be at
     * most half of the cache capacity, so at least two such tiles fit.
     */
    protected int mMaxLargeTileSizeBytes;
    protected File mPdfDir;

    /**
     * ARGB_8888 bitmaps use 4 bytes per pixel; every byte-size calculation in this class
     * multiplies by this value.
     */
    protected int mBytesPerpixel = 4;
    protected Tile mNewestTileInCache;

    protected PdfTileDiskCache mDiskCache;
    /**
     * Holds thumb, fit, large and gallery tiles together, keyed by getTileKey or
     * getFileImgTileKey.
     */
    protected LruCache<Long, Tile> mCache;
    /**
     * Kept sorted by descending priority, and guarded by the manager's monitor through putInQueue,
     * removeFromQueue and getNextTileToRender.
     */
    protected ArrayList<Tile> mTileQueue = new ArrayList<Tile>();
    protected RenderThread mRenderThread;
    protected DiskLoadThread mDiskThread;

    /**
     * Validates the size limits, derives the fragment width from the screen, creates the cache and
     * starts both worker threads. The threads start from their own constructors, so they are
     * already running when this returns.
     */
    public PdfTileManager(File pdfDir, int maxCacheSizeBytesIn, int maxLargeTileSizeBytesIn) {
        // The large-tile budget must not exceed half the cache. For example, with a 64 MB cache
        // (32 MB half), a 40 MB large budget throws.
        if (maxLargeTileSizeBytesIn > (maxCacheSizeBytesIn >> 1)) {
            throw new IllegalArgumentException("LargeTileSize too big: " + maxLargeTileSizeBytesIn);
        }

        Display display = PdfReaderActivity.get().getWindowManager().getDefaultDisplay();
        mDm = new DisplayMetrics();
        display.getMetrics(mDm);

        // Sets the global CompoundTile fragment edge to the shorter screen side, capped at 1024.
        // For example, a 1080x2340 screen gives min(1080, 2340) = 1080, which is then capped to
        // 1024.
        PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(mDm.widthPixels, mDm.heightPixels);
        PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH,
                1024);
        Log.i(TAG, "Large Compund Tile Size: " + PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH);

        mMaxCacheSizeBytes = maxCacheSizeBytesIn;
        mMaxLargeTileSizeBytes = maxLargeTileSizeBytesIn;
        mPdfDir = pdfDir;
        mDiskCache = PdfTileDiskCache.getInstance(mPdfDir);

        // entryRemoved runs on eviction, explicit removal, replacement and evictAll. Non-thumb
        // tiles are only flagged as discarded, so a queued render of them returns RENDER_DISCARDED
        // instead of drawing. Thumbs are left untouched.
        mCache = new LruCache<Long, Tile>(mMaxCacheSizeBytes) {
            @Override
            protected void entryRemoved(boolean evicted, Long key, Tile oldValue, Tile newValue) {
                if (!oldValue.isThumb()) {
                    oldValue.discard();
                }
            }

            @Override
            protected int sizeOf(Long key, Tile value) {
                // Entries are weighted by pixel bytes, so the capacity limits total bitmap memory
                // rather than the entry count.
                return value.getMemSize();
            }
        };

        mRenderThread = new RenderThread();
        mDiskThread = new DiskLoadThread();
    }

    /**
     * Returns the zoom at which a page still fits the large-tile budget. The widest w with w * (w
     * * pageHeight / pageWidth) * 4 <= budget is sqrt(pageWidth * budget / (4 * pageHeight)).
     * Landscape pages get double the budget, as in CompoundTile.setupRenderRectForRequired. For
     * example, a 600x800 page with a 16,000,000-byte budget gives maxW = sqrt(3,000,000) = 1732,
     * which is a zoom of 2.887. The result is the smaller of that and the requested zoomFactor.
     */
    public float calcOptimalZoomFactor(float pageWidth, float pageHeight, float zoomFactor) {
        int tmpLarge = mMaxLargeTileSizeBytes;
        if (pageWidth > pageHeight) {
            tmpLarge = mMaxLargeTileSizeBytes << 1;
        }
        float maxW = (float) Math.sqrt(pageWidth * tmpLarge / (mBytesPerpixel * pageHeight));

        return Math.min(maxW / pageWidth, zoomFactor);
    }

    /**
     * Clears both running flags and wakes the threads so they leave their loops after the current
     * item. It then nulls the references and evicts every cache entry, which discards each
     * non-thumb tile. Request methods use mRenderThread, mDiskThread and mCache, so none may be
     * called afterwards.
     */
    public void destroy() {
        mRenderThread.running = false;
        mRenderThread.wakeUp();
        mDiskThread.running = false;
        mDiskThread.wakeUp();
        mRenderThread = null;
        mDiskThread = null;
        mNewestTileInCache = null;

        mCache.evictAll();
        mCache = null;
    }

    public PdfTileDiskCache getDiskCache() {
        return mDiskCache;
    }

    /**
     * Upper 32 bits hold the absolute path's hash code; the width is shifted into bits 16 and up,
     * and the height fills the low bits.
     */
    protected Long getFileImgTileKey(String absPath, long rawPageIdx, long pageW, long pageH) {
        return ((long) absPath.hashCode()) << 32 | (pageW << 16) | pageH;
    }

    /**
     * Scratch output buffer for glGetIntegerv, reused on each call.
     */
    int[] maxTexSizeBuf = new int[1];
    /**
     * Cached texture edge limit; a value above 1 means it was already resolved and is returned at
     * once.
     */
    protected int mGLMaxLargeTileWidthHeight;

    /**
     * Computes an edge limit for a single tile bitmap. First it derives a screen-based ceiling:
     * 1.5 times the longest screen side, capped at 3072, or the side plus 1/16 on screens with a
     * side of 3072 or more. It then asks GL for its maximum texture size. For a 1080x2340 screen,
     * val = 2340 + 1170 = 3510, which is capped to 3072. A GL maximum of 4096 is then lowered to
     * 3072, because it exceeds both val and 2048.
     */
    public int getMaxTexWidthHeight() {
        if (mGLMaxLargeTileWidthHeight > 1) {
            return mGLMaxLargeTileWidthHeight;
        }

        Display display = PdfReaderActivity.get().getWindowManager().getDefaultDisplay();
        mDm = new DisplayMetrics();
        display.getMetrics(mDm);

        PdfReaderActivity.get().getResources().getInteger(R.integer.pdfMaxZoomPageWidth);

        int screenMax = Math.max(mDm.widthPixels, mDm.heightPixels);

        int val = screenMax + (screenMax >> 1);

        if (val > 3072 && 3072 <= mDm.widthPixels || 3072 <= mDm.heightPixels) {
            screenMax = Math.max(mDm.widthPixels, mDm.heightPixels);
            val = screenMax + (screenMax >> 4);
        } else if (val > 3072) {
            val = 3072;
        }
        try {
            // The query needs a current GL context on the calling thread. A result below 1 falls
            // back to the screen value, and that value is not cached, so a later call queries GL
            // again.
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTexSizeBuf, 0);
            mGLMaxLargeTileWidthHeight = maxTexSizeBuf[0];
            if (mGLMaxLargeTileWidthHeight < 1) {
                return val;
            }

            if (mGLMaxLargeTileWidthHeight > val && mGLMaxLargeTileWidthHeight > 2048) {
                mGLMaxLargeTileWidthHeight = val;
            }
            return mGLMaxLargeTileWidthHeight;
        } catch (final Throwable exc) {
            Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE", exc);
            return val;
        }
    }

    /**
     * Linear scan for the highest priority. The comparison is strict, so ties go to the earliest
     * index. Because putInQueue inserts a new tile before existing equal priorities, the newest
     * request of a given priority is taken first.
     */
    protected synchronized Tile getNextTileToRender() {
        if (mTileQueue.isEmpty()) {
            return null;
        }
        int maxPrio = mTileQueue.get(0).getPrio();
        int maxPrioIdx = 0;
        for (int i = 0; i < mTileQueue.size(); i++) {
            int tmpPrio = mTileQueue.get(i).getPrio();
            if (tmpPrio > maxPrio) {
                maxPrioIdx = i;
                maxPrio = tmpPrio;
            }
        }

        return mTileQueue.remove(maxPrioIdx);
    }

    /**
     * Bit layout: raw page index in the low bits, height from bit 16, width from bit 32 and
     * priority from bit 48. FIT is folded into FIT_CURRENT and LARGE_HIGH into LARGE, so urgent
     * and normal requests for the same page and size share one cache entry, while thumbs stay
     * separate. For example, raw page 3 with FIT at 800x1200 gives 3 | 5<<48 | 800<<32 | 1200<<16.
     */
    protected Long getTileKey(long rawPageIdx, long tilePrio, long pageW, long pageH) {
        if (tilePrio == TILE_PRIO_FIT) {
            tilePrio = TILE_PRIO_FIT_CURRENT;
        }
        if (tilePrio == TILE_PRIO_LARGE_HIGH) {
            tilePrio = TILE_PRIO_LARGE;
        }
        return rawPageIdx | (tilePrio << 48) | (pageW << 32) | (pageH << 16);
    }

    /**
     * True if the page is in either slot of the two-entry selection ring filled by
     * setRawPageSelected.
     */
    protected boolean isRawPageSelected(int rawPageIdx) {
        return mCurrSelectedRawPageIdx[0] == rawPageIdx || mCurrSelectedRawPageIdx[1] == rawPageIdx;
    }

    /**
     * First removes any queued tile with the same key, so a repeated request replaces the older
     * one with its new priority and listener. It then inserts before the first entry of equal or
     * lower priority, keeping the list in descending order. For example, prios [5,3,1] plus a new
     * 3 become [5,3new,3,1]. Every path wakes the render thread.
     */
    protected synchronized void putInQueue(Tile tile) {
        for (int i = 0; i < mTileQueue.size(); i++) {
            if (mTileQueue.get(i).getKey().equals(tile.getKey())) {
                mTileQueue.remove(i);
                break;
            }
        }

        for (int i = 0; i < mTileQueue.size(); i++) {
            if (tile.getPrio() >= mTileQueue.get(i).getPrio()) {
                mTileQueue.add(i, tile);
                mRenderThread.wakeUp();
                return;
            }
        }

        mTileQueue.add(tile);
        mRenderThread.wakeUp();
    }

    /**
     * Removes only the first entry with a matching key; putInQueue keeps at most one per key, so
     * that suffices. It does not wake the render thread.
     */
    protected synchronized void removeFromQueue(Tile tile) {
        for (int i = 0; i < mTileQueue.size(); i++) {
            if (mTileQueue.get(i).getKey().equals(tile.getKey())) {
                mTileQueue.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the cached thumb (possibly not yet rendered), or null. A request is made only if a
     * listener is given and the cache misses. A thumb already saved on disk goes to the disk
     * thread; any other goes to the render queue, and the listener is told later through
     * onTileAvailable.
     */
    public Tile requestFileTile(int rawIdx, PdfTileListener listener) {
        PdfRawPage rawPage = getRawPage(rawIdx);
        if (rawPage == null) {
            return null;
        }
        // check w/h
        int thumbW = rawPage.isSinglePage() ? PdfReaderActivity.get().getPdfPageThumbWidth()
                : PdfReaderActivity.get().getPdfDoublePageThumbWidth();
        int thumbH = PdfReaderActivity.get().getPdfPageThumbHeight();

        Long key = getTileKey(rawIdx, TILE_PRIO_THUMB, thumbW, thumbH);
        Tile cachedThumb = mCache.get(key);
        if (listener != null && cachedThumb == null) {
            Tile tile = new Tile(TILE_PRIO_THUMB, rawIdx, thumbW, thumbH, null, true, listener);
            if (mDiskCache.hasTile(rawIdx)) {
                mDiskThread.enqueue(tile);
            } else {
                putInQueue(tile);
            }
            return null;
        }
        return cachedThumb;
    }

    /**
     * On a miss with a listener, a sync request also marks the page as selected, so the render
     * asks pdfLib for a page hint. The lookup key for FIT and FIT_CURRENT is the same (see
     * getTileKey), so either urgency finds a tile queued by the other. Any throwable is logged and
     * yields null.
     */
    public Tile requestFitPageTile(int rawIdx, boolean sync, boolean higherPrio, int fitWidth,
            int fitHeight, PdfTileListener listener) {
        try {
            Long key = getTileKey(rawIdx, higherPrio ? TILE_PRIO_FIT_CURRENT : TILE_PRIO_FIT,
                    fitWidth, fitHeight);
            Tile cachedFit = mCache.get(key);

            if (listener != null && cachedFit == null) {
                if (sync) {
                    setRawPageSelected(rawIdx);
                }
                Tile tile = new Tile(higherPrio ? TILE_PRIO_FIT_CURRENT : TILE_PRIO_FIT, rawIdx,
                        fitWidth, fitHeight, null, false, listener);
                putInQueue(tile);
                return null;
            }
            return cachedFit;
        } catch (final Throwable exc) {
            Log.e(TAG, "requestFitPageTile", exc);
        }
        return null;
    }

    /**
     * Gallery images are decoded from the file by the disk thread, never rendered from the PDF
     * first. If decoding fails, DiskLoadThread moves the tile to the render queue.
     */
    public Tile requestGalleryFileTile(File file, int pageIdx, int w, int h,
            PdfTileListener listener) {

        String fileKey = file.getAbsolutePath();
        Long key = getFileImgTileKey(fileKey, pageIdx, w, h);
        Tile cachedThumb = mCache.get(key);
        if (listener != null && cachedThumb == null) {
            Tile tile = new Tile(TILE_PRIO_GALLERY_IMG, pageIdx, w, h, file, listener);
            mDiskThread.enqueue(tile);
            return null;
        }
        return cachedThumb;
    }

    /**
     * width and height are the whole page at the zoomed size, and zoomRect is the visible part in
     * that same space. The CompoundTile starts at LARGE_HIGH so the visible fragments render
     * before other work, and its key folds to LARGE so this lookup finds it.
     */
    public Tile requestLargePageTile(int rawIdx, boolean sync, boolean higherPrio, int width,
            int height, Rect zoomRect, PdfTileListener listener) {
        try {
            Long key = getTileKey(rawIdx, TILE_PRIO_LARGE, width, height);
            Tile cachedLarge = mCache.get(key);
            if (listener != null && cachedLarge == null) {
                if (sync) {
                    setRawPageSelected(rawIdx);
                }

                Tile t;
                t = new CompoundTile(TILE_PRIO_LARGE_HIGH, rawIdx, width, height, zoomRect, false,
                        listener);
                putInQueue(t);
                return null;
            }
            return cachedLarge;
        } catch (final Throwable exc) {
            Log.e(TAG, "requestLargePageTile", exc);
        }
        return null;
    }

    /**
     * Requests every thumb without a listener, from the last page down to the first. Each new
     * equal-priority tile is inserted at the front, so page 0 ends up at the head and is rendered
     * first. Listener-less thumbs are saved to the disk cache and then freed by Tile.render.
     */
    public synchronized void requestPreRenderAllThumbs() {
        PdfRawPage[] rawPages = PdfReaderActivity.get().getAllPdfRawPages();
        for (int i = rawPages.length - 1; i >= 0; i--) {
            requestThumbTile(i, null);
        }
    }

    /**
     * Clearing mRendered makes getBitmap return null until the new render completes; putInQueue
     * also replaces any queued copy that has the same key.
     */
    public void requestReRender(Tile tile) {
        tile.mRendered.set(false);
        putInQueue(tile);
        mRenderThread.wakeUp();
    }

    /**
     * Shrinks w and h, keeping the aspect ratio, so the bitmap fits the large-tile budget. For
     * example, 4000x3000 at 16,000,000 bytes needs 48,000,000. newX = sqrt(4000 * 16e6 / (3000 *
     * 4)) = 2309.4 and y = 1732.05, giving 2309x1732 = 15,996,752 bytes. The tile is then queued
     * at the top render-to-file priority below FIT_CURRENT and gallery images.
     */
    public void requestRenderToFile(int rawIdx, int w, int h, File renderFile,
            Bitmap.CompressFormat format, int quality, PdfTileFileListener listener) {
        // ensure max return w and h
        int maxCacheSize = mBytesPerpixel * w * h;
        if (maxCacheSize > mMaxLargeTileSizeBytes) {
            double x = w;
            double y = h;
            if (x * y * mBytesPerpixel > mMaxLargeTileSizeBytes) {
                double newX = Math.sqrt(x * mMaxLargeTileSizeBytes / (y * mBytesPerpixel));
                y = y * newX / x;
                x = newX;
            }
            w = (int) Math.round(x);
            h = (int) Math.round(y);
        }

        Tile tile = new Tile(TILE_PRIO_RENDER_TO_FILE, rawIdx, w, h, renderFile, format, quality,
                listener);
        putInQueue(tile);
    }

    /**
     * Unlike requestFileTile, a miss queues the thumb even with a null listener, which is how
     * requestPreRenderAllThumbs fills the disk cache. A non-null return happens only on a cache
     * hit, and that tile may still be rendering.
     */
    public Tile requestThumbTile(int rawIdx, PdfTileListener listener) {
        try {
            PdfRawPage rawPage = getRawPage(rawIdx);
            if (rawPage == null) {
                return null;
            }

            int thumbW = rawPage.isSinglePage() ? PdfReaderActivity.get().getPdfPageThumbWidth()
                    : PdfReaderActivity.get().getPdfDoublePageThumbWidth();
            int thumbH = PdfReaderActivity.get().getPdfPageThumbHeight();

            Long key = getTileKey(rawIdx, TILE_PRIO_THUMB, thumbW, thumbH);
            Tile cachedThumb = mCache.get(key);
            if (cachedThumb != null) {
                return cachedThumb; // NOT NULL ONLY IF CACHED!
            }
            Tile tile = new Tile(TILE_PRIO_THUMB, rawIdx, thumbW, thumbH, null, true, listener);
            if (mDiskCache.hasTile(rawIdx)) {
                mDiskThread.enqueue(tile);
            } else {
                putInQueue(tile);
            }
        } catch (final Throwable exc) {
            Log.e(TAG, "requestThumbTile", exc);
        }
        return null;
    }

    /**
     * Ignores a page already held in either slot. For example, from [-1,-1], selecting 7, then 8,
     * then 9 gives [7,-1], then [7,8], then [9,8], because the counter alternates between 0 and 1.
     */
    protected void setRawPageSelected(int rawPageIdx) {
        if (mCurrSelectedRawPageIdx[0] != rawPageIdx && mCurrSelectedRawPageIdx[1] != rawPageIdx) {
            mCurrSelectedRawPageIdx[mCurrSelectedRawPageIdxCounter] = rawPageIdx;
            mCurrSelectedRawPageIdxCounter = mCurrSelectedRawPageIdxCounter ^ 1;
        }
    }

    /**
     * An index out of range, or any failure reaching the activity's pages, ends in the catch and
     * yields null, which the request methods treat as "no page".
     */
    private PdfRawPage getRawPage(int rawPageIdx) {
        try {
            return PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];
        } catch (final Throwable exc) {
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////// THREAD
    class DiskLoadThread extends Thread {
        /**
         * Volatile so that destroy's write on another thread ends the loop. The queue below is
         * guarded by this thread object's monitor, not the manager's.
         */
        volatile boolean running = true;
        protected ArrayList<Tile> queue = new ArrayList<Tile>();

        /**
         * The thread starts during construction, so creating the manager already launches disk
         * loading.
         */
        public DiskLoadThread() {
            start();
        }

        /**
         * Sleeps only while running with an empty queue; the run loop checks the queue again after
         * waking. Interrupts and other throwables are swallowed.
         */
        private synchronized void waitForRequest() {
            try {
                if (running && queue.isEmpty()) {
                    wait();
                }
            } catch (final Throwable exc) {
            }
        }

        /**
         * Same replace-then-insert ordering as putInQueue. dequeue takes the head, so work runs in
         * descending priority, with the newest request first among equals.
         */
        protected synchronized void enqueue(Tile tile) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getKey().equals(tile.getKey())) {
                    queue.remove(i);
                    break;
                }
            }

            for (int i = 0; i < queue.size(); i++) {
                if (tile.getPrio() >= queue.get(i).getPrio()) {
                    queue.add(i, tile);
                    wakeUp();
                    return;
                }
            }

            queue.add(tile);
            wakeUp();
        }

        protected synchronized Tile dequeue() {
            if (queue.isEmpty()) {
                return null;
            } else {
                return queue.remove(0);
            }
        }

        public synchronized void wakeUp() {
            notify();
        }

        /**
         * Gallery tiles decode their image file, and all others load a saved thumb. A failed load
         * hands the tile to the render queue so it is produced by rendering instead. Throwables
         * are swallowed so the thread keeps running.
         */
        public void run() {
            while (running) {
                try {
                    Tile tile = dequeue();
                    if (tile != null) {
                        long start = System.currentTimeMillis();
                        if (tile.mPrio == PdfTileManager.TILE_PRIO_GALLERY_IMG ? !tile
                                .loadFromFile() : !tile.loadFromDiskCache()) {
                            PdfTileManager.this.putInQueue(tile);
                        }
                    } else {
                        waitForRequest();
                    }
                } catch (final Throwable exc) {
                }
            }
        }
    }

    class RenderThread extends Thread {
        /**
         * running is volatile so destroy's write is seen. wakeUpPending records a wake-up that
         * arrives between an empty getNextTileToRender and waitForTile, so that notify is not lost
         * and the thread skips the wait.
         */
        volatile boolean running = true;
        boolean wakeUpPending = false;

        public RenderThread() {
            start();
        }

        /**
         * The pending flag is cleared after the wait, or after skipping it, so each wake-up causes
         * at most one extra pass through the loop.
         */
        private synchronized void waitForTile() {
            try {
                if (running && !wakeUpPending) {
                    wait();
                }
            } catch (final Throwable exc) {
            }
            wakeUpPending = false;
        }

        public synchronized void wakeUp() {
            wakeUpPending = true;
            notify();
        }

        /**
         * Pulls the highest-priority tile and renders it. A tile that returns
         * RENDER_DONE_HIGH_PART is queued again at the priority it lowered itself to. If destroy
         * cleared running during the render, the tile's bitmaps are freed.
         */
        public void run() {
            while (running) {
                try {
                    Tile tile = getNextTileToRender();
                    int[] currRawPageIndices = PdfReaderActivity.get().getCurrRawPageIdx();

                    // Only tiles already lowered to LARGE, in their remaining-fragments phase, are
                    // checked against the current raw pages; LARGE_HIGH tiles always render. A
                    // tile for a page no longer shown is flagged and removed from the cache if it
                    // is still the cached instance. Its render call that follows then returns
                    // RENDER_DISCARDED.
                    if (tile != null) {
                        // check if this large tile is still needed! (otherwize DISCARD!)
                        if (tile.getPrio() == TILE_PRIO_LARGE
                                && tile.getRawPageIdx() != currRawPageIndices[0]
                                && (currRawPageIndices.length <= 1 || tile.getRawPageIdx() != currRawPageIndices[1])) {
                            Log.i(TAG + "-RT", "Discarding LargeTile render for rawPage: "
                                    + tile.getRawPageIdx());
                            tile.discard();
                            if (mCache.get(tile.getKey()) == tile) {
                                mCache.remove(tile.getKey());
                            }
                        }

                        long start = System.currentTimeMillis();
                        if (tile.render() == RENDER_DONE_HIGH_PART) {
                            putInQueue(tile);
                        }

                        if (!running) {
                            tile.destroy();
                        }
                    } else {
                        waitForTile();
                    }
                } catch (final Throwable exc) {
                }
            }
        }
    }

    /**
     * Zero and positive results mean success; only RENDER_DONE_HIGH_PART makes RenderThread queue
     * the tile again. Negative values are failures that end that request.
     */
    protected static final int RENDER_DONE = 0;
    protected static final int RENDER_DONE_HIGH_PART = 1;

    protected static final int RENDER_ERROR = -3;
    protected static final int RENDER_DISCARDED = -1;
    protected static final int RENDER_ALLOC_ERROR = -2;

    /**
     * Cache entry and render job in one object. Bitmap, geometry and listener fields come from
     * PdfTile. The flags are atomic because the render thread writes them while other threads read
     * them through getBitmap and isRendered.
     */
    public class Tile extends PdfTile {
        protected Long mKey;
        protected int mPrio = 0;

        /**
         * mDiscarded stops later renders, mRendered gates getBitmap, and mAllocated records
         * whether bitmap memory matches the current render rect.
         */
        protected AtomicBoolean mDiscarded = new AtomicBoolean(false);
        protected AtomicBoolean mRendered = new AtomicBoolean(false);
        protected AtomicBoolean mAllocated = new AtomicBoolean(false);

        /**
         * Held weakly, so a queued file job does not keep its caller alive; a cleared reference
         * just skips the callback.
         */
        protected WeakReference<PdfTileFileListener> mFileRenderListener;
        protected File mFileRenderFile;

        protected Bitmap.CompressFormat mFileFormat;
        protected int mFileQuality = 80;

        /**
         * Used by CompoundTile, which sets priority, size and key itself.
         */
        protected Tile(int rawPageIdx, PdfTileListener listener, boolean skipBitmapAlloc) {
            super(rawPageIdx, listener, skipBitmapAlloc);
        }

        /**
         * Render-to-file job: no bitmap is allocated at construction, the whole page is rendered,
         * and the key follows getTileKey even though this tile is never cached.
         */
        protected Tile(int prio, int rawPageIdxIn, int pageW, int pageH, File renderFile,
                Bitmap.CompressFormat format, int quality, PdfTileFileListener listener) {
            super(rawPageIdxIn, null, true);

            mFileRenderListener = new WeakReference<PdfTileFileListener>(listener);
            mFileRenderFile = renderFile;
            mFileFormat = format;
            mFileQuality = quality;

            mPageWidth = pageW;
            mPageHeight = pageH;
            mRenderedRect.set(0, 0, mPageWidth, mPageHeight);

            mPrio = prio;
            mKey = getTileKey(rawPageIdxIn, prio, pageW, pageH);
        }

        /**
         * Gallery job keyed by file path so requestGalleryFileTile can find it; pixels come from
         * decoding the file, and the size is kept only as the requested dimensions.
         */
        protected Tile(int prio, int rawPageIdxIn, int pageW, int pageH, File renderFile,
                PdfTileListener listener) {
            super(rawPageIdxIn, listener, true);

            mKey = getFileImgTileKey(renderFile.getAbsolutePath(), rawPageIdxIn, pageW, pageH);

            mPrio = prio;
            mPageWidth = pageW;
            mPageHeight = pageH;

            mFileRenderFile = renderFile;
        }

        /**
         * If the whole page fits the budget and the texture limit, the full page is rendered.
         * Otherwise, with a zoomRect, a region up to 16 times its width and height is cut down to
         * budget, texture limit and page, then centered on the zoomRect. Without a zoomRect, the
         * whole page is scaled down instead. The key always uses the requested pageW and pageH, so
         * lookups at the requested size still hit after scaling.
         */
        protected Tile(int prio, int rawPageIdxIn, int pageW, int pageH, Rect zoomRect,
                boolean skipBitmap, PdfTileListener listener) {
            super(rawPageIdxIn, listener, skipBitmap);
            mPrio = prio;
            mPageWidth = pageW;
            mPageHeight = pageH;

            int maxCacheSize = mBytesPerpixel * mPageWidth * mPageHeight;
            if (maxCacheSize > mMaxLargeTileSizeBytes ||
                    mPageWidth > getMaxTexWidthHeight() ||
                    mPageHeight > getMaxTexWidthHeight()) {

                if (zoomRect != null) {
                    // For example, a 100x150 zoomRect gives 1600x2400, which is 15,360,000 bytes.
                    // That stays within a 16,000,000 budget, so only the texture and page clamps
                    // can still shrink it.
                    double x = zoomRect.width() * 16;
                    double y = zoomRect.height() * 16;

                    if (x * y * mBytesPerpixel > mMaxLargeTileSizeBytes) {
                        double newX = Math.sqrt(x * mMaxLargeTileSizeBytes / (y * mBytesPerpixel));
                        y = y * newX / x;
                        x = newX;
                    }

                    if (x > getMaxTexWidthHeight()) {
                        x = getMaxTexWidthHeight();
                    }
                    if (y > getMaxTexWidthHeight()) {
                        y = getMaxTexWidthHeight();
                    }

                    int valX = (int) Math.round(x);
                    int valY = (int) Math.round(y);

                    if (valX > pageW) {
                        valX = pageW;
                    }
                    if (valY > pageH) {
                        valY = pageH;
                    }
                    mRenderedRect.set(0, 0, valX, valY);
                    setupRenderRectForRequired(zoomRect);
                } else {
                    // ensure max return w and h
                    double x = pageW;
                    double y = pageH;
                    if (x * y * mBytesPerpixel > mMaxLargeTileSizeBytes) {
                        double newX = Math.sqrt(x * mMaxLargeTileSizeBytes / (y * mBytesPerpixel));
                        y = y * newX / x;
                        x = newX;
                    }

                    if (x > y &&
                            x > getMaxTexWidthHeight()) {
                        y = y * getMaxTexWidthHeight() / x;
                        x = getMaxTexWidthHeight();

                    }
                    if (y > x &&
                            y > getMaxTexWidthHeight()) {
                        x = x * getMaxTexWidthHeight() / y;
                        y = getMaxTexWidthHeight();
                    }
                    Point tileSize = new Point((int) Math.round(x), (int) Math.round(y));

                    // The tile's page size itself shrinks here, so pdfLib renders the whole page
                    // at this lower resolution and draw scales it up to the target rect.
                    mPageWidth = tileSize.x;
                    mPageHeight = tileSize.y;
                    mRenderedRect.set(0, 0, mPageWidth, mPageHeight);
                }
            } else {
                mRenderedRect.set(0, 0, pageW, pageH);
            }

            mKey = getTileKey(rawPageIdxIn, prio, pageW, pageH);
        }

        /**
         * Keeps the current bitmap if it is live and matches the render rect size; otherwise it
         * creates a new ARGB_8888 one. Out of memory is caught and returns false, which render
         * reports as RENDER_ALLOC_ERROR.
         */
        protected boolean allocBitmap() {
            if (mBitmap != null && !mBitmap.isRecycled() &&
                    mBitmap.getWidth() == mRenderedRect.width() &&
                    mBitmap.getHeight() == mRenderedRect.height()) {
                mAllocated.set(true);
                return true;
            }

            try {
                // create bitmap
                mBitmap = Bitmap.createBitmap(mRenderedRect.width(), mRenderedRect.height(),
                        Bitmap.Config.ARGB_8888);

                mAllocated.set(mBitmap != null);
                return mBitmap != null;

            } catch (OutOfMemoryError allocErr) {
                Log.e(PdfTileManager.TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx + "," + mRenderedRect.width() + ","
                        + mRenderedRect.height() + "]");
                mAllocated.set(false);//this allows final ALLOC_ERROR return val
                return false;
            }
        }

        /**
         * A plain tile holds one region and ignores the rect: it counts as covering once rendered.
         */
        public boolean coversRequiredRect(Rect requiredRect) {
            return mRendered.get();
        }

        /**
         * Synchronized on the tile like render, so the bitmap is never recycled in the middle of a
         * render.
         */
        protected synchronized void destroy() {
            mRendered.set(false);
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }

        /**
         * Only raises the flag; the pixels stay until destroy, and the next render call returns
         * RENDER_DISCARDED.
         */
        public void discard() {
            mDiscarded.set(true);
        }

        /**
         * Draws the rendered pixels (mInBitmapRect) scaled into zoomRect. It returns false until
         * rendered, because getBitmap hides an unrendered bitmap.
         */
        public boolean draw(Canvas canvas, Rect zoomRect, Paint paint) {
            if (getBitmap() == null) {
                return false;
            }

            canvas.drawBitmap(getBitmap(), mInBitmapRect, zoomRect, paint);
            return true;
        }

        @Override
        public Bitmap getBitmap() {
            if (mRendered.get()) {
                return super.getBitmap();
            }
            return null;
        }

        protected Long getKey() {
            return mKey;
        }

        /**
         * Uses the live bitmap size if there is one, otherwise the planned render rect. For
         * example, 800x1200 gives 3,840,000 bytes.
         */
        protected int getMemSize() {
            if (mBitmap != null) {
                return mBitmap.getWidth() * mBitmap.getHeight() * mBytesPerpixel;
            }
            return mRenderedRect == null ? 0
                    : mRenderedRect.width() * mRenderedRect.height() * 4;
        }

        public int getPrio() {
            return mPrio;
        }

        /**
         * True when the render rect spans the whole page size, which is not the case for zoomed
         * partial regions.
         */
        public boolean isFullPage() {
            return mRenderedRect.width() == mPageWidth && mRenderedRect.height() == mPageHeight;
        }

        public boolean isRendered() {
            return mRendered.get();
        }

        /**
         * Applies only to thumbs the disk cache holds. A saved bitmap of a different size is
         * accepted as-is only for a null or PPDCore pdfLib; otherwise it is recycled and false
         * sends the tile to rendering. The tile enters the cache only if its listener is still
         * alive.
         */
        protected boolean loadFromDiskCache() {
            if (!(mIsThumb && mDiskCache.hasTile(mRawPageIdx))) {
                return false;
            }
            mBitmap = mDiskCache.loadTileBitmap(mRawPageIdx);
            if (mBitmap == null) {
                return false;
            }
            if (mBitmap.getWidth() != mPageWidth || mBitmap.getHeight() != mPageHeight) {
                PdfLib pdfLib = getRawPage(mRawPageIdx).getPdfLib();
                if (pdfLib == null || pdfLib instanceof PPDCore) {
                    mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                    mRendered.set(true);
                    PdfTileListener cb = mListener.get();
                    if (cb != null) {
                        mCache.put(mKey, this);
                        cb.onTileAvailable(this, true);
                    }
                    return true;
                }
                mBitmap.recycle();
                mRendered.set(false);
                return false;
            }
            mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mRendered.set(true);
            PdfTileListener cb = mListener.get();
            if (cb != null) {
                mCache.put(mKey, this);
                cb.onTileAvailable(this,
                        mRenderedRect.width() == mPageWidth && mRenderedRect.height() == mPageHeight);
            }
            return true;
        }

        protected boolean loadFromFile() {
            mBitmap = BitmapFactory.decodeFile(mFileRenderFile.getAbsolutePath());
            if (mBitmap == null) {
                mBitmap.recycle();
                mRendered.set(false);
                return false;
            }
            // On success the whole decoded image counts as the tile: it is cached and reported as
            // a full page to a live listener.
            mInBitmapRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mRendered.set(true);
            PdfTileListener cb = mListener.get();
            if (cb != null) {
                mCache.put(mKey, this);
                cb.onTileAvailable(this, true);
            }
            return true;
        }

        /**
         * Synchronized with destroy. A non-thumb without a live listener is dropped, since nobody
         * will show it. The tile is cached before rendering, so a repeated request finds it (with
         * a null bitmap) instead of queuing a duplicate. Any throwable removes it from the cache
         * again.
         */
        protected synchronized int render() {
            if (mDiscarded.get()) {
                return RENDER_DISCARDED;
            }

            if (mFileRenderFile != null) {
                return renderToFile();
            } else {
                // Cleared first, so a re-render hides the stale bitmap until the new pixels are
                // complete.
                mRendered.set(false);
                try {
                    if (mListener.get() == null && !mIsThumb) {
                        return RENDER_DISCARDED;
                    }

                    if (mListener.get() != null && mCache.get(mKey) != this) {
                        mNewestTileInCache = this;
                        mCache.put(mKey, this);
                    }

                    // create bitmap
                    if (!allocBitmap()) {
                        return RENDER_ALLOC_ERROR;
                    }

                    PdfLib pdfLib = mPdfRawPage.getPdfLib();
                    if (isRawPageSelected(mRawPageIdx)) {
                        pdfLib.selectPageHint(mRawPageIdx); // notify pdflib that we are now rendering the selected raw page
                    }

                    pdfLib.render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mRenderedRect.left,
                            mRenderedRect.top, mRenderedRect.width(), mRenderedRect.height());

                    mInBitmapRect.set(0, 0, mRenderedRect.width(), mRenderedRect.height());

                    mRendered.set(true);
                    PdfTileListener cb = mListener.get();
                    if (cb != null) {
                        cb.onTileAvailable(this,
                                mRenderedRect.width() == mPageWidth
                                        && mRenderedRect.height() == mPageHeight);
                    }

                    // Thumbs are always written to the disk cache. A thumb queued without a
                    // listener, as in the pre-render pass, frees its bitmap at once, since only
                    // the disk copy is needed.
                    if (mIsThumb) {
                        mDiskCache.saveTile(mRawPageIdx, mBitmap);
                        if (mListener.get() == null) {
                            destroy();
                        }
                    }

                    return RENDER_DONE;
                } catch (final Throwable exc) {
                    mCache.remove(mKey);
                    return RENDER_ERROR;
                }
            }
        }

        /**
         * Renders the whole target size, compresses it into the file and reports to the weak
         * listener, freeing the bitmap on every path. A compress failure reports RENDER_ERROR. An
         * exception while writing still calls the listener, with the planned size.
         */
        private int renderToFile() {
            try {
                // create bitmap
                if (!allocBitmap()) {
                    return RENDER_ALLOC_ERROR;
                }

                PdfLib pdfLib = mPdfRawPage.getPdfLib();
                pdfLib.render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mRenderedRect.left,
                        mRenderedRect.top, mRenderedRect.width(), mRenderedRect.height());

                mInBitmapRect.set(0, 0, mRenderedRect.width(), mRenderedRect.height());

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mFileRenderFile);
                    boolean done = mBitmap.compress(mFileFormat, mFileQuality, fos);

                    PdfTileFileListener cb = mFileRenderListener.get();
                    if (cb != null) {
                        cb.onPdfTileFileReady(mFileRenderFile, mBitmap.getWidth(),
                                mBitmap.getHeight());
                    }
                    // always destroy
                    destroy();
                    return done ? PdfTileManager.RENDER_DONE : PdfTileManager.RENDER_ERROR;
                } catch (final Throwable exc) {
                    Log.e(PdfTileManager.TAG, "renderToFile", exc);
                    destroy();
                    PdfTileFileListener cb = mFileRenderListener.get();
                    if (cb != null) {
                        cb.onPdfTileFileReady(mFileRenderFile, mRenderedRect.width(),
                                mRenderedRect.height());
                    }
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (final Throwable exc) {
                    }
                }
            } catch (final Throwable exc) {
                destroy();
                return PdfTileManager.RENDER_ERROR;
            }
            return PdfTileManager.RENDER_ERROR;
        }

        /**
         * CompoundTile moves itself between LARGE_HIGH and LARGE with this; the change takes
         * effect the next time the queue is scanned.
         */
        public void setPrio(int prioIn) {
            mPrio = prioIn;
        }

        /**
         * Centers the render rect on the required rect, then pushes it back inside the page. For
         * example, a 1600-wide rect centered at x = 1900 on a 2000-wide page spans 1100..2700, and
         * shifting by -700 gives 400..2000.
         */
        public void setupRenderRectForRequired(Rect requiredRect) {
            mRendered.set(false);
            mRenderedRect.offset(requiredRect.centerX() - mRenderedRect.centerX(),
                    requiredRect.centerY() - mRenderedRect.centerY());

            if (mRenderedRect.left < 0) {
                mRenderedRect.offset(-mRenderedRect.left, 0);
            }
            if (mRenderedRect.right > mPageWidth) {
                mRenderedRect.offset(mPageWidth - mRenderedRect.right, 0);
            }

            if (mRenderedRect.top < 0) {
                mRenderedRect.offset(0, -mRenderedRect.top);
            }
            if (mRenderedRect.bottom > mPageHeight) {
                mRenderedRect.offset(0, mPageHeight - mRenderedRect.bottom);
            }
        }

        @Override
        public String toString() {
            return "Tile [mPrio=" + mPrio + ", mIsThumb=" + mIsThumb + ", mRawPageIdx="
                    + mRawPageIdx + ", mPageWidth=" + mPageWidth + ", mPageHeight=" + mPageHeight
                    + "]";
        }
    }

    /**
     * Large zoomed page split into a rows-by-columns grid of fragment bitmaps. Only fragments near
     * the visible rect get memory, and those intersecting it are rendered first.
     */
    public class CompoundTile extends Tile {
        /**
         * All grids are indexed [row][col]. mRenderRects are fragment bounds in page pixels,
         * mRequiredRects mark fragments that get a bitmap, and mRenderDoneRects mark fragments
         * whose bitmap holds current pixels.
         */
        protected Bitmap[][] mBitmaps;
        protected Rect[][] mRenderRects;
        protected boolean[][] mRenderDoneRects;

        protected Rect mDrawRect = new Rect(); // reusable rect
        /**
         * Latest visible rect. render compares its snapshot against this field to notice a scroll
         * during rendering and loop again.
         */
        protected Rect mLastRequiredRect = new Rect();
        protected RectF mDrawRectScaled = new RectF(); // reusable rect
        /**
         * Bytes for the whole grid at full page size; getMemSize caps it to the large budget.
         */
        protected int mMemSize = 0;
        protected boolean[][] mRequiredRects;

        /**
         * Grid counts are pageW and pageH divided by the fragment width and rounded up, and the
         * page is then split evenly. For example, F = 1024 and pageW = 2500 give 3 columns of 833,
         * 833 and 834. Fragments are therefore usually narrower than F. The required-rect setup
         * must run after the grid exists.
         */
        protected CompoundTile(int prio, int rawPageIdxIn, int pageW, int pageH, Rect requiredRect,
                boolean skipBitmap, PdfTileListener listener) {
            super(rawPageIdxIn, listener, skipBitmap);

            mPrio = prio;

            mPageWidth = pageW;
            mPageHeight = pageH;

            //- init Rects
            int rawWidthFragmentCount = (pageW / PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH)
                    + ((pageW % PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH) > 0 ? 1 : 0);
            int rawHeightFragmentCount = (pageH / PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH)
                    + ((pageH % PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH) > 0 ? 1 : 0);

            int renderRectsDim[] = new int[2];
            int requiredRectsDim[] = new int[2];
            int renderDoneRectsDim[] = new int[2];
            int bitmapsDim[] = new int[2];

            renderRectsDim[0] = rawHeightFragmentCount; // Y = rows
            renderRectsDim[1] = rawWidthFragmentCount; // X = cols

            requiredRectsDim[0] = rawHeightFragmentCount; // Y = rows
            requiredRectsDim[1] = rawWidthFragmentCount; // X = cols

            renderDoneRectsDim[0] = rawHeightFragmentCount; // Y = rows
            renderDoneRectsDim[1] = rawWidthFragmentCount; // X = cols

            bitmapsDim[0] = rawHeightFragmentCount; // Y = rows
            bitmapsDim[1] = rawWidthFragmentCount; // X = cols

            // Array.newInstance with a two-element dimension array builds a rectangular
            // [rows][cols] array.
            mRenderRects = (Rect[][]) Array.newInstance(Rect.class, renderRectsDim);
            mRequiredRects = (boolean[][]) Array.newInstance(Boolean.TYPE, requiredRectsDim);
            mRenderDoneRects = (boolean[][]) Array.newInstance(Boolean.TYPE, renderDoneRectsDim);
            mBitmaps = (Bitmap[][]) Array.newInstance(Bitmap.class, bitmapsDim);

            int fragW = pageW / rawWidthFragmentCount;
            int fragH = pageH / rawHeightFragmentCount;
            int lastFragCol = rawWidthFragmentCount - 1;
            int lastFragColW = pageW - lastFragCol * fragW;
            int lastFragRow = rawHeightFragmentCount - 1;
            int lastFragRowH = pageH - lastFragRow * fragH;

            Rect tmpFrag;

            for (int r = 0; r < rawHeightFragmentCount; r++) {
                for (int c = 0; c < rawWidthFragmentCount; c++) {
                    tmpFrag = new Rect(c * fragW, r * fragH, c * fragW + fragW, r * fragH + fragH);
                    if (c == lastFragCol) {
                        tmpFrag.right = tmpFrag.left + lastFragColW;
                    }
                    if (r == lastFragRow) {
                        tmpFrag.bottom = tmpFrag.top + lastFragRowH;
                    }
                    mRenderRects[r][c] = tmpFrag;
                    mRenderDoneRects[r][c] = false;
                    mMemSize += tmpFrag.width() * tmpFrag.height() * mBytesPerpixel;
                }
            }

            // Chooses which fragments get bitmaps and sets the render rect; this also starts the
            // tile at LARGE_HIGH.
            setupRenderRectForRequired(requiredRect);

            mKey = getTileKey(rawPageIdxIn, prio, pageW, pageH);
        }

        /**
         * Pass A detaches bitmaps from fragments that are no longer required. Pass B gives them to
         * required, bitmap-less fragments of exactly the same size; the even split makes most
         * fragments the same size. Pass C recycles the leftovers, and Pass D creates whatever is
         * still missing. On out of memory, bitmaps already assigned stay in the grid and false is
         * returned.
         */
        @Override
        protected boolean allocBitmap() {
            try {
                ArrayList<Bitmap> availBitmaps = new ArrayList<Bitmap>();
                // Pass A: collect unused bitmaps
                for (int r = 0; r < mBitmaps.length; r++) {
                    for (int c = 0; c < mBitmaps[r].length; c++) {
                        if (mBitmaps[r][c] != null && !mRequiredRects[r][c]) {
                            // available for reuse!
                            availBitmaps.add(mBitmaps[r][c]);
                            mBitmaps[r][c] = null;
                        }
                    }
                }

                // Pass B: what can be resused?
                if (availBitmaps.size() > 0) {
                    for (int r = 0; r < mBitmaps.length; r++) {
                        for (int c = 0; c < mBitmaps[r].length; c++) {
                            if (mRequiredRects[r][c] && mBitmaps[r][c] == null) {
                                for (int b = 0; b < availBitmaps.size(); b++) {
                                    if (availBitmaps.get(b).getWidth() == mRenderRects[r][c]
                                            .width()
                                            && availBitmaps.get(b).getHeight() == mRenderRects[r][c]
                                                    .height()) {
                                        mBitmaps[r][c] = availBitmaps.get(b);
                                        availBitmaps.remove(b);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Pass C: clean unused!
                    for (int b = 0; b < availBitmaps.size(); b++) {
                        availBitmaps.get(b).recycle();
                    }
                    availBitmaps.clear();
                }

                // Pass D: allocate new one's
                for (int r = 0; r < mBitmaps.length; r++) {
                    for (int c = 0; c < mBitmaps[r].length; c++) {
                        if (mRequiredRects[r][c] && mBitmaps[r][c] == null) {
                            mBitmaps[r][c] = Bitmap.createBitmap(mRenderRects[r][c].width(),
                                    mRenderRects[r][c].height(), Bitmap.Config.ARGB_8888);
                        }
                    }
                }

                mAllocated.set(true);
                return true;

            } catch (OutOfMemoryError allocErr) {
                Log.e(PdfTileManager.TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx + "," + mRenderedRect.width() + ","
                        + mRenderedRect.height() + "]");
                mAllocated.set(false);//this allows final ALLOC_ERROR return val
                return false;
            }
        }

        /**
         * Fully rendered covers everything; otherwise every fragment intersecting the rect must be
         * done. A new rect is stored and raises the tile to LARGE_HIGH, which also makes an
         * ongoing render loop repeat for it.
         */
        @Override
        public boolean coversRequiredRect(Rect requiredRect) {
            if (mRendered.get()) {
                return true;
            }

            if (!requiredRect.equals(mLastRequiredRect)) {
                // APPLY BREAKOUT
                mLastRequiredRect.set(requiredRect);
                setPrio(TILE_PRIO_LARGE_HIGH);
            }

            for (int r = 0; r < mRenderRects.length; r++) {
                for (int c = 0; c < mRenderRects[r].length; c++) {
                    if (Rect.intersects(mRenderRects[r][c], requiredRect) && !mRenderDoneRects[r][c]) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Recycles each fragment bitmap under the tile lock, so it cannot overlap a render pass.
         */
        @Override
        protected synchronized void destroy() {
            mRendered.set(false);
            if (mBitmaps == null) {
                // nothing allocated
                return;
            }
            for (int r = 0; r < mBitmaps.length; r++) {
                for (int c = 0; c < mBitmaps[r].length; c++) {
                    if (mBitmaps[r][c] != null) {
                        mBitmaps[r][c].recycle();
                        mBitmaps[r][c] = null;
                    }
                }
            }
        }

        /**
         * Each finished fragment is drawn at its own page-space rect and the zoomRect argument is
         * ignored, so the canvas must already map pageW by pageH page pixels onto the view.
         * Unrendered fragments are skipped.
         */
        @Override
        public boolean draw(Canvas canvas, Rect zoomRect, Paint paint) {
            // mBitmaps[rows][cols]  (Y,X)
            for (int r = 0; r < mRenderRects.length; r++) {
                for (int c = 0; c < mRenderRects[r].length; c++) {
                    if (mBitmaps[r][c] == null || !mRenderDoneRects[r][c]) {
                        continue;
                    }

                    Rect debugRect = mRenderRects[r][c];
                    Rect dstRect = debugRect;

                    mDrawRect.set(0, 0, mBitmaps[r][c].getWidth(), mBitmaps[r][c].getHeight());
                    canvas.drawBitmap(mBitmaps[r][c], mDrawRect, dstRect, paint);
                }
            }
            return true;
        }

        /**
         * Reporting the capped total keeps one large page from weighing more than the large budget
         * in the cache. For example, 4000x6000 is 96,000,000 bytes, which is reported as the
         * budget.
         */
        @Override
        protected int getMemSize() {
            // return this instead of multiple entries
            return mMemSize > mMaxLargeTileSizeBytes ? mMaxLargeTileSizeBytes : mMemSize;
        }

        /**
         * Phase one renders fragments intersecting a snapshot of the required rect. A LARGE_HIGH
         * tile then drops to LARGE and returns RENDER_DONE_HIGH_PART, so it is queued again behind
         * more urgent work. Phase two fills the remaining allocated fragments, stopping if
         * discarded or if the rect changes. The whole pass repeats until the snapshot matches the
         * latest rect.
         */
        @Override
        protected synchronized int render() {
            if (mDiscarded.get()) {
                return RENDER_DISCARDED;
            }

            try {
                if (mListener.get() != null &&
                        mCache.get(mKey) == null) {
                    mNewestTileInCache = this;
                    // add to cache
                    mCache.put(mKey, this);
                }

                // create bitmap
                if (!mAllocated.get()) {
                    if (!allocBitmap()) {
                        return RENDER_ALLOC_ERROR;
                    }
                }

                PdfLib pdfLib = mPdfRawPage.getPdfLib();
                if (isRawPageSelected(mRawPageIdx)) {
                    pdfLib.selectPageHint(mRawPageIdx); // notify pdflib that we are now rendering the selected raw page
                }

                Rect currRequiredRect = new Rect();
                do {
                    //- first draw required!
                    currRequiredRect.set(mLastRequiredRect); // copy this, might change during render!

                    for (int r = 0; r < mBitmaps.length && !mDiscarded.get(); r++) {
                        for (int c = 0; c < mBitmaps[r].length && !mDiscarded.get(); c++) {
                            Rect currRect = mRenderRects[r][c];
                            if (mBitmaps[r][c] == null ||
                                    mRenderDoneRects[r][c] ||
                                    !Rect.intersects(currRequiredRect, currRect)) {
                                continue;
                            }
                            pdfLib.render(mRawPageIdx, mBitmaps[r][c], mPageWidth, mPageHeight,
                                    currRect.left, currRect.top, currRect.width(), currRect.height());
                            // A cleared mAllocated means the required set was changed during this
                            // fragment's render. The pass is abandoned and requeued so allocBitmap
                            // runs again before more drawing.
                            if (!mAllocated.get()) {
                                return RENDER_DONE_HIGH_PART;
                            }
                            mRenderDoneRects[r][c] = true;
                            // notify listner
                            PdfTileListener cb = mListener.get();
                            if (cb != null) {
                                cb.onTileAvailable(this,
                                        mRenderedRect.width() == mPageWidth
                                                && mRenderedRect.height() == mPageHeight);
                            }
                        }
                    }
                    if (getPrio() == TILE_PRIO_LARGE_HIGH) {
                        // this will render the remaining tiles LAST.
                        setPrio(TILE_PRIO_LARGE);
                        return RENDER_DONE_HIGH_PART;
                    }

                    //- now draw remaining
                    for (int r = 0; r < mBitmaps.length; r++) {
                        for (int c = 0; c < mBitmaps[r].length; c++) {
                            // This break leaves only the column loop, but each later row breaks
                            // again at its first column, so phase two ends at once.
                            if (mDiscarded.get() || !currRequiredRect.equals(mLastRequiredRect)) {
                                break;
                            }
                            if (mBitmaps[r][c] != null &&
                                    !mRenderDoneRects[r][c]) {
                                Rect currRect = mRenderRects[r][c];
                                pdfLib.render(mRawPageIdx, mBitmaps[r][c], mPageWidth, mPageHeight,
                                        currRect.left, currRect.top, currRect.width(),
                                        currRect.height());
                                if (!mAllocated.get()) {
                                    return RENDER_DONE_HIGH_PART;
                                }
                                mRenderDoneRects[r][c] = true;
                            }
                        }
                    }
                } while (!currRequiredRect.equals(mLastRequiredRect));

                if (mDiscarded.get()) {
                    return RENDER_DISCARDED;
                }

                mRendered.set(true); // ALL IMGS RENDERED!
                if (mListener.get() != null) {
                    mListener.get()
                            .onTileAvailable(this,
                                    mRenderedRect.width() == mPageWidth
                                            && mRenderedRect.height() == mPageHeight);
                }

                mRendered.set(true);
                return PdfTileManager.RENDER_DONE;
            } catch (final Throwable exc) {
                Log.e(PdfTileManager.TAG, "CompoundTile Render Error", exc);
            }
            return PdfTileManager.RENDER_ERROR;
        }

        /**
         * Marks the fragments intersecting the rect as required and charges their bytes against
         * the large budget, doubled for landscape pages. While more than one full fragment's bytes
         * remain, it grows the marked block by a row below, a row above, a column right and a
         * column left in turn. Fragments outside the initial intersection lose their done flag, so
         * any that are added back are rendered again.
         */
        @Override
        public void setupRenderRectForRequired(Rect requiredRect) {
            mAllocated.set(false);
            setPrio(TILE_PRIO_LARGE_HIGH);
            mLastRequiredRect.set(requiredRect);

            mRendered.set(false);

            boolean preferVerticalExpansion = mPageWidth > mPageHeight;
            int newSizeLeft = PdfTileManager.this.mMaxLargeTileSizeBytes;
            if (preferVerticalExpansion) {
                newSizeLeft = newSizeLeft << 1;
            }

            int maxRight = Integer.MIN_VALUE;
            int minLeft = Integer.MAX_VALUE;
            int maxTop = Integer.MAX_VALUE;
            int maxBottom = Integer.MIN_VALUE;

            int colMin = 0;
            int colMax = mRenderRects[0].length - 1;
            int rowMin = 0;
            int rowMax = mRenderRects.length - 1;
            Rect currRect;

            for (int r = 0; r < mRenderRects.length; r++) {
                for (int c = 0; c < mRenderRects[r].length; c++) {
                    currRect = mRenderRects[r][c];
                    if (Rect.intersects(currRect, requiredRect)) {
                        mRequiredRects[r][c] = true;
                        newSizeLeft -= currRect.width() * currRect.height() * mBytesPerpixel;
                        if (currRect.left < minLeft) {
                            colMin = c;
                            minLeft = currRect.left;
                        }
                        if (currRect.top < maxTop) {
                            rowMin = r;
                            maxTop = currRect.top;
                        }
                        if (currRect.right > maxRight) {
                            colMax = c;
                            maxRight = currRect.right;
                        }
                        if (currRect.bottom > maxBottom) {
                            rowMax = r;
                            maxBottom = currRect.bottom;
                        }
                    } else {
                        mRequiredRects[r][c] = false;
                        mRenderDoneRects[r][c] = false;
                    }
                }
            }

            // Bytes of one full-size fragment edge squared. For example, 1024 * 1024 * 4 =
            // 4,194,304, so growth continues only while more than that remains.
            int byteRes = PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH
                    * PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH * mBytesPerpixel;

            // One bit per side that has reached the page edge: bottom, top, right, left. A value
            // of 15 means the block spans the whole grid.
            int[] limitArr = new int[] { 0x1, 0x2, 0x4, 0x8 }; // 1111

            // grow the required area row by row and column by column while memory is left
            int limitHit = 0;
            while (newSizeLeft > byteRes && limitHit != 15) {
                if (rowMax < mRenderRects.length - 1) {
                    for (int c = colMin; c <= colMax; c++) {
                        currRect = mRenderRects[rowMax + 1][c];
                        mRequiredRects[rowMax + 1][c] = true;
                        newSizeLeft -= currRect.width() * currRect.height() * mBytesPerpixel;
                    }
                    rowMax++;
                } else {
                    limitHit = limitHit | limitArr[0];
                }
                if (newSizeLeft < byteRes ||
                        (limitHit & limitArr[0]) > 0x0
                                && (limitHit & limitArr[1]) > 0x0
                                && (limitHit & limitArr[2]) > 0x0
                                && (limitHit & limitArr[3]) > 0x0) {
                    break; // fits
                }

                if (rowMin > 0) {
                    for (int c = colMin; c <= colMax; c++) {
                        currRect = mRenderRects[rowMin - 1][c];
                        mRequiredRects[rowMin - 1][c] = true;
                        newSizeLeft -= currRect.width() * currRect.height() * mBytesPerpixel;
                    }
                    rowMin--;
                } else {
                    limitHit = limitHit | limitArr[1];
                }
                if (newSizeLeft < byteRes ||
                        (limitHit & limitArr[0]) > 0x0
                                && (limitHit & limitArr[1]) > 0x0
                                && (limitHit & limitArr[2]) > 0x0
                                && (limitHit & limitArr[3]) > 0x0) {
                    break; // fits
                }

                if (colMax < mRenderRects[0].length - 1) {
                    for (int r = rowMin; r <= rowMax; r++) {
                        currRect = mRenderRects[r][colMax + 1];
                        mRequiredRects[r][colMax + 1] = true;
                        newSizeLeft -= currRect.width() * currRect.height() * mBytesPerpixel;
                    }
                    colMax++;
                } else {
                    limitHit = limitHit | limitArr[2];
                }
                if (newSizeLeft < byteRes ||
                        (limitHit & limitArr[0]) > 0x0
                                && (limitHit & limitArr[1]) > 0x0
                                && (limitHit & limitArr[2]) > 0x0
                                && (limitHit & limitArr[3]) > 0x0) {
                    break; // fits
                }

                if (colMin > 0) {
                    for (int r = rowMin; r <= rowMax; r++) {
                        currRect = mRenderRects[r][colMin - 1];
                        mRequiredRects[r][colMin - 1] = true;
                        newSizeLeft -= currRect.width() * currRect.height() * mBytesPerpixel;
                    }
                    colMin--;
                } else {
                    limitHit = limitHit | limitArr[3];
                }

            }
            // The render rect becomes the bounding box of the grown block; mInBitmapRect mirrors
            // it because each fragment is drawn at its own page rect.
            mRenderedRect.set(mRenderRects[rowMin][colMin].left, mRenderRects[rowMin][colMin].top,
                    mRenderRects[rowMax][colMax].right, mRenderRects[rowMax][colMax].bottom);

            mInBitmapRect.set(mRenderedRect); // same
        }
    }
}
