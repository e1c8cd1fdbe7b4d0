package com.obnomex.pdf.interactive.android;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The interactive objects (crosswords) of the open issue's pages. A page's objects are read from
 * its JSON file in the issue's "interactive" folder, or found by the detectors on an image of the
 * page and then saved there; the letters filled in are saved in the same file. When a page's
 * objects are ready, "interactiveObjsLoadedForPage" is posted with the page.
 */
public class InteractiveObjectsManager {

    public static final String TAG = "InteractiveObjects";
    public static final String EV_OBJECTS_LOADED_FOR_PAGE = "interactiveObjsLoadedForPage";
    /** Pages are searched on an image of this width. */
    public static final int DETECTION_IMAGE_WIDTH = 1000;

    protected static InteractiveObjectsManager sInstance;

    public static synchronized InteractiveObjectsManager get() {
        if (sInstance == null) {
            sInstance = new InteractiveObjectsManager();
        }
        return sInstance;
    }

    protected PdfLib mPdfLib;
    protected File mDir;
    protected final InteractiveObjectFactory mFactory =
            new InteractiveObjectFactory(new CrosswordDetectorImplV1(new DetectionParams()));
    protected final Map<Integer, InteractivePage> mPages = new HashMap<Integer, InteractivePage>();
    protected final Set<Integer> mLoading = new HashSet<Integer>();
    protected final Handler mUIHandler = new Handler(Looper.getMainLooper());
    protected ExecutorService mExecutor;
    protected Crossword.Cell mEditedCell;

    /** The pages of one issue: its PDF and the directory the objects are kept in. */
    public synchronized void setup(PdfLib pdfLib, File issueDir) {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        mPdfLib = pdfLib;
        mDir = new File(issueDir, "interactive");
        mPages.clear();
        mLoading.clear();
        mEditedCell = null;
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "InteractiveObjects");
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * The page's objects when they are loaded; else null, and they start loading (the event tells
     * when they are there).
     */
    public synchronized InteractivePage getPage(final int rawPageIdx) {
        InteractivePage page = mPages.get(rawPageIdx);
        if (page != null || mPdfLib == null || mLoading.contains(rawPageIdx)) {
            return page;
        }
        mLoading.add(rawPageIdx);
        final PdfLib lib = mPdfLib;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final InteractivePage loaded = loadPage(lib, rawPageIdx);
                synchronized (InteractiveObjectsManager.this) {
                    if (lib != mPdfLib) {
                        return;
                    }
                    mLoading.remove(rawPageIdx);
                    if (loaded == null) {
                        return;
                    }
                    mPages.put(rawPageIdx, loaded);
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EV.post(EV_OBJECTS_LOADED_FOR_PAGE, loaded);
                    }
                });
            }
        });
        return null;
    }

    protected File getPageFile(int rawPageIdx) {
        return new File(mDir, "page_" + rawPageIdx + ".json");
    }

    /**
     * From the page's file when it has one, else detected and saved; null when the page could
     * not be rendered (it is tried again on the next request).
     */
    protected InteractivePage loadPage(PdfLib lib, int rawPageIdx) {
        File f = getPageFile(rawPageIdx);
        if (f.isFile()) {
            try {
                JSONObject json = new JSONObject(readFile(f));
                InteractivePage page = new InteractivePage(rawPageIdx, mFactory.loadFromJsonArray(json.getJSONArray("objects")));
                JSONObject states = json.optJSONObject("states");
                for (InteractiveObject o : page.objects) {
                    if (states != null && states.optJSONObject(o.getHashString()) != null) {
                        o.stateFromJson(states.getJSONObject(o.getHashString()));
                    }
                }
                return page;
            } catch (Exception e) {
                Log.e(TAG, "reading " + f, e);
            }
        }
        List<InteractiveObject> found = detect(lib, rawPageIdx);
        if (found == null) {
            return null;
        }
        InteractivePage page = new InteractivePage(rawPageIdx, found);
        synchronized (this) {
            if (lib != mPdfLib) {
                return null;
            }
            savePage(page);
        }
        return page;
    }

    /** The objects on an image of the page; null when the page cannot be rendered. */
    protected List<InteractiveObject> detect(PdfLib lib, int rawPageIdx) {
        int w = DETECTION_IMAGE_WIDTH;
        int h = Math.max(1, Math.round((float) w * lib.getPageHeight(rawPageIdx) / lib.getPageWidth(rawPageIdx)));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try {
            if (!lib.render(rawPageIdx, bmp, w, h, 0, 0, w, h)) {
                return null;
            }
            int[] row = new int[w];
            int[][] img = new int[h][w];
            for (int y = 0; y < h; y++) {
                bmp.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    img[y][x] = row[x] & 0xFFFFFF;
                }
            }
            List<InteractiveObject> found = mFactory.detectObjects(img);
            return found != null ? found : new java.util.ArrayList<InteractiveObject>();
        } finally {
            bmp.recycle();
        }
    }

    /** Writes the page's objects and their states. */
    protected synchronized void savePage(InteractivePage page) {
        try {
            JSONArray objects = new JSONArray();
            JSONObject states = new JSONObject();
            for (InteractiveObject o : page.objects) {
                objects.put(o.toJson());
                JSONObject state = o.stateToJson();
                if (state != null) {
                    states.put(o.getHashString(), state);
                }
            }
            JSONObject json = new JSONObject();
            json.put("objects", objects);
            json.put("states", states);
            mDir.mkdirs();
            FileOutputStream out = new FileOutputStream(getPageFile(page.rawPageIdx));
            try {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "saving page " + page.rawPageIdx, e);
        }
    }

    /**
     * The cell being edited now (null when none), which the page marks; the helper keeps the
     * direction a second tap switches to itself. The letters of the cell edited before are saved.
     */
    public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION switchDirection) {
        Crossword.Cell before = mEditedCell;
        mEditedCell = cell;
        if (before != null) {
            InteractivePage page = findPage(before.getParentCrossword());
            if (page != null) {
                savePage(page);
            }
        }
    }

    public Crossword.Cell getEditedCell() {
        return mEditedCell;
    }

    protected synchronized InteractivePage findPage(InteractiveObject object) {
        for (InteractivePage p : mPages.values()) {
            if (p.objects.contains(object)) {
                return p;
            }
        }
        return null;
    }

    protected static String readFile(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The objects found on one raw page (coordinates of the detection image). */
    public static class InteractivePage {
        public final int rawPageIdx;
        public final List<InteractiveObject> objects;

        public InteractivePage(int rawPageIdx, List<InteractiveObject> objects) {
            this.rawPageIdx = rawPageIdx;
            this.objects = objects;
        }
    }
}
