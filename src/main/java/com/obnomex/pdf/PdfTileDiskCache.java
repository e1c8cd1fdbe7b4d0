package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Page thumbs of one issue kept as PNG files in a ".thumbs" folder beside its PDF, so a second
 * opening shows them without rendering. One instance per folder.
 */
public class PdfTileDiskCache {

    public static final String TAG = "PdfTileDiskCache";

    protected static final Map<String, PdfTileDiskCache> sInstances = new HashMap<String, PdfTileDiskCache>();

    protected final File mDir;

    protected PdfTileDiskCache(File pdfDir) {
        mDir = new File(pdfDir, ".thumbs");
    }

    public static synchronized PdfTileDiskCache getInstance(File pdfDir) {
        String key = pdfDir.getAbsolutePath();
        PdfTileDiskCache cache = sInstances.get(key);
        if (cache == null) {
            cache = new PdfTileDiskCache(pdfDir);
            sInstances.put(key, cache);
        }
        return cache;
    }

    protected File getTileFile(int rawPageIdx) {
        return new File(mDir, "thumb_" + rawPageIdx + ".png");
    }

    public boolean hasTile(int rawPageIdx) {
        return getTileFile(rawPageIdx).isFile();
    }

    /** Null when the thumb is not there or cannot be read. */
    public Bitmap loadTileBitmap(int rawPageIdx) {
        File f = getTileFile(rawPageIdx);
        if (!f.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(f.getAbsolutePath());
    }

    /**
     * Written to a temporary file first and then renamed, so a reader never sees half a file.
     */
    public synchronized boolean saveTile(int rawPageIdx, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        mDir.mkdirs();
        File tmp = new File(mDir, "thumb_" + rawPageIdx + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return false;
            }
            out.close();
            out = null;
            return tmp.renameTo(getTileFile(rawPageIdx));
        } catch (Throwable t) {
            Log.e(TAG, "saveTile " + rawPageIdx, t);
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable ignored) {
            }
            tmp.delete();
        }
    }
}
