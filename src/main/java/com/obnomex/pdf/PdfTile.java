package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfRawPage;

import java.lang.ref.WeakReference;

/**
 * The pixels of one raw page, or of a part of it, at one size. The tile manager says how they are
 * made, kept and drawn; this holds what all tiles share.
 */
public abstract class PdfTile {

    protected Bitmap mBitmap;
    /** The part of mBitmap that holds the rendered pixels. */
    protected Rect mInBitmapRect = new Rect();
    /** The part of the page (at mPageWidth x mPageHeight) the pixels show. */
    protected Rect mRenderedRect = new Rect();
    protected boolean mIsThumb;
    protected WeakReference<PdfTileListener> mListener;
    protected int mPageWidth;
    protected int mPageHeight;
    protected int mRawPageIdx;
    protected PdfRawPage mPdfRawPage;

    /**
     * Tiles made without a bitmap up front (thumbs and tiles read from or written to files) get it
     * when they are rendered or loaded; they count as thumbs, which the disk cache keeps. The
     * listener is held weakly, so a view that is gone does not keep its tiles alive.
     */
    protected PdfTile(int rawPageIdx, PdfTileListener listener, boolean skipBitmapAlloc) {
        mRawPageIdx = rawPageIdx;
        mListener = new WeakReference<PdfTileListener>(listener);
        mIsThumb = skipBitmapAlloc;
        PdfReaderActivity reader = PdfReaderActivity.get();
        PdfRawPage[] pages = reader == null ? null : reader.getAllPdfRawPages();
        if (pages != null && rawPageIdx >= 0 && rawPageIdx < pages.length) {
            mPdfRawPage = pages[rawPageIdx];
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Rect getRenderedRect() {
        return mRenderedRect;
    }

    public int getRawPageIdx() {
        return mRawPageIdx;
    }


    public boolean isThumb() {
        return mIsThumb;
    }

    protected abstract boolean allocBitmap();

    public abstract boolean coversRequiredRect(Rect requiredRect);

    public abstract boolean draw(Canvas canvas, Rect zoomRect, Paint paint);

    protected abstract int getMemSize();

    protected abstract int render();

    protected abstract void destroy();

    public abstract void setupRenderRectForRequired(Rect requiredRect);

    public abstract boolean isRendered();
}
