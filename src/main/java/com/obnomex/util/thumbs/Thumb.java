/*
 * Keeps one thumbnail per URL and tag: the decoded bitmap in memory and a cache file laid out as
 * UTF URL, UTF tag, int width, int height, int byte count, then the image bytes. A Thumb is built
 * either from a URL, and filled later by setup or saveToFile once a download arrives, or from an
 * existing cache file whose name starts with the URL's hex hash. In the second case loadBitmap
 * decodes the image on demand. releaseBitmap drops the bitmap while the file stays. Equality and
 * hashing use the URL only, and the object's monitor guards the bitmap and the load task.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public class Thumb {
    private static final boolean debug = ThumbsManager.DBG;

    private int urlHash;
    private String url;
    private int sizeBytes;
    private Bitmap bitmap;
    private int width;
    private int height;
    private File file;
    private Future<?> loadTask;
    private String tag;

    /**
     * Gives the same value the URL constructor stores and hashCode returns, so hash lookups agree
     * with equals.
     */
    static int hashOf(final String url) {
        return url.hashCode();
    }

    Thumb(final File file) throws IOException {
        urlHash = 0;
        {
            this.file = file;

            // parse hashCode from the file name (hex hash before the last '_')
            final String name = file.getName();
            // The hex text before the last '_' is the URL hash. With no '_', or one at index 0,
            // the whole name is parsed. Parsing as a long and then casting keeps 8-digit values:
            // ffffffff becomes -1, which matches a negative String hashCode.
            final int i = name.lastIndexOf('_');
            final String hashStr = (i > 0 ? name.substring(0, i) : name);
            urlHash = (int) (Long.parseLong(hashStr, 16) | urlHash);

            final FileInputStream fis = new FileInputStream(this.file);
            final DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
            try {
                // The read order must match what saveToFile writes. The image bytes that follow
                // are left for loadBitmap.
                url = dis.readUTF();
                tag = dis.readUTF();
                width = dis.readInt();
                height = dis.readInt();

                // Estimated at 4 bytes per pixel before any bitmap exists; for example, 100x80
                // gives 32000.
                sizeBytes = width * height * 4;
            } finally {
                dis.close();
            }

            // Rejects a file whose stored URL does not hash to the value in its name.
            if (url.hashCode() != urlHash)
                throw new IOException("File " + file.getName() + " corrupted!");
        }
    }

    Thumb(final String url, String tag) {
        this.url = url;
        urlHash = url.hashCode();
        this.tag = tag;
    }

    synchronized void setLoadTask(final Future<?> workerTask) {
        this.loadTask = workerTask;
    }

    String getUrl() {
        return url;
    }

    File getFile() {
        return file;
    }

    /**
     * Needs file to be set, either by the file constructor or by saveToFile. It returns at once if
     * a bitmap is already held. Otherwise it skips the header, reads the int count and that many
     * bytes, and decodes them. A null decode leaves the thumb unloaded.
     */
    synchronized void loadBitmap() throws IOException {
        if (bitmap != null)
            return;

        {   // ---------- from cache - file ~~~
            final FileInputStream fis = new FileInputStream(file);
            final DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
            final byte[] imageBytes;
            try {
                dis.readUTF(); // skip URL
                dis.readUTF(); // skip tag
                dis.readInt(); // skip width
                dis.readInt(); // skip height
                final int imageBytesCount = dis.readInt();
                imageBytes = new byte[imageBytesCount];
                dis.readFully(imageBytes);
            } finally {
                dis.close();
            }

            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (debug && bitmap == null)
                Log.e("Thumbs", "Thumb.loadBitmap->null - not decoded from file!");
        }

        System.gc();

        if (debug)
            Log.i("Thumbs", "Thumb(" + hashCode() + ").loadBitmap:" + (bitmap == null ? "null" : "Bmp[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]"));
    }

    public synchronized void cancel() {
        if (loadTask != null) {
            // cancel(false) does not interrupt a load that is already running. setup later sees
            // isCancelled and discards the result.
            loadTask.cancel(false);
        }
    }

    int getSizeBytes() {
        return sizeBytes;
    }

    @Override
    public boolean equals(final Object o) {
        // A null or non-Thumb argument throws inside the try and yields false. The tag is ignored,
        // so the manager's LRU remove drops an entry for the same URL even when its tag differs.
        try {
            Thumb other = (Thumb) o;
            if (other.urlHash == urlHash)
                return this.url.equals(other.url);
            else
                return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * @return Bitmap if image is loaded; null if not loaded
     */
    public synchronized Bitmap getBitmap() {
        // releaseBitmap nulls the field after recycling, so this only trips on a bitmap recycled
        // elsewhere.
        if (bitmap != null && bitmap.isRecycled()) {
            throw new IllegalStateException("getBitmap(RECYCLED)");
        }
        return bitmap;
    }

    public synchronized String getTag() {
        return tag;
    }

    @Override
    public int hashCode() {
        return urlHash;
    }

    public boolean isSameTag(String newTag) {
        return tag.equals(newTag);
    }

    public final boolean matches(String loadUrl) {
        return loadUrl.equals(this.url);
    }

    public synchronized int memUsed() {
        // Measured from the live bitmap, unlike getSizeBytes.
        return bitmap == null ? 0 : bitmap.getWidth() * bitmap.getHeight() * 4;
    }

    public synchronized int releaseBitmap() {
        return releaseBitmap(false);
    }

    /**
     * Returns sizeBytes, the figure from setup or the file header, which callers subtract from
     * running totals. Without recycle the bitmap is only dropped, so views holding it can still
     * draw it.
     */
    public synchronized int releaseBitmap(boolean recycle) {
        if (bitmap != null) {

            if (debug)
                Log.i("Thumbs", "Thumb(" + hashCode() + ").releaseBitmap:" + (bitmap == null ? "null" : "Bmp[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]"));

            if (recycle)
                bitmap.recycle();
            if (debug && sizeBytes == 0)
                Log.e("Thumbs", "mSizeBytes == 0 !!!!!!!");
            bitmap = null;
            return sizeBytes;
        }
        return 0;
    }

    public void retryLoading() {
    }

    synchronized boolean setup(final Bitmap loadedBitmap) {
        // A cancelled task keeps the old bitmap and returns false. loadedBitmap must be non-null
        // because its dimensions are read.
        if (loadTask != null && loadTask.isCancelled()) {
            return false;
        }
        loadTask = null;
        bitmap = loadedBitmap;

        if (debug)
            Log.i("Thumbs", "Thumb(" + hashCode() + ").setup:" + (bitmap == null ? "null" : "Bmp[" + bitmap.getWidth() + "x" + bitmap.getHeight() + "]"));

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        sizeBytes = width * height * 4;

        return true;
    }

    boolean saveToFile(File file, final byte[] originalImageData, Bitmap bmp, String tag) {
        // setup runs first so that width and height exist for the header; if setup refuses,
        // nothing is written.
        if (!setup(bmp)) {
            return false;
        }
        this.file = file;
        this.tag = tag;

        // save to file
        final ThumbsManager mgr = ThumbsManager.get();
        // 12 covers the three ints, and each string is counted at two bytes per char. A 40-char
        // URL, an empty tag and 5000 data bytes ask for 5092. When space is refused, the bitmap is
        // still kept and true is returned; only the disk copy is skipped.
        if (!mgr.ensureDiskSpace(12 + 2 * url.length() + originalImageData.length + 2 * this.tag.length())) {
            return true;
        }
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos));
                dos.writeUTF(url);
                dos.writeUTF(this.tag);
                dos.writeInt(width);
                dos.writeInt(height);
                dos.writeInt(originalImageData.length);
                dos.write(originalImageData);
                dos.flush();
            } finally {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception fnf) {
        }
        // Write errors are swallowed, so true means the bitmap was accepted, not that the file was
        // written.
        return true;
    }

}
