/*
 * Holds one page's raw PDF size, derives its on-screen fit and zoom rectangles, and paints the
 * page from tiles supplied by the view's tile manager. A caller first sizes the page with
 * fitToWidth or fitToHeight, which fill mFitRect and mFitRectF, then calls setZoom or resetZoom to
 * derive mZoomRect and mZoomRectF from them. Until zoom has been set the zoom rect is empty, so
 * draw paints nothing. Drawing chooses between a large zoomed tile, the fit-page tile and the
 * thumbnail tile depending on zoom and lock state, then overlays media markers and the selected
 * text search hit in zoomed coordinates.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaIcon;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfTileManager.Tile;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;

import java.util.List;

public class PdfRawPage {

    /**
     * Shared by every page: gray fill used for black-box media items, configured once in the
     * static block.
     */
    protected static Paint mBlackBoxPaint;

    static {
        mBlackBoxPaint = new Paint();
        mBlackBoxPaint.setColor(Color.GRAY);
        mBlackBoxPaint.setStyle(Paint.Style.FILL);
    }

    protected int mIdx; //The index (internal visual index) in rawPdf
    /**
     * Both logical arrays are stored by reference exactly as passed and stay null until the assign
     * methods are called.
     */
    protected int[] mLogicalPageIdx;
    protected int[] mLogicalPageNo;

    protected int mRawWidth; //The actual PDF width
    protected int mRawHeight; //The actual PDF height

    protected int mFitWidth; //target width on screen
    protected int mFitHeight; //target height on screen

    protected float mFitWidthF; //float target width on screen
    protected float mFitHeightF; //float target height on screen

    protected Rect mFitRect = new Rect();
    protected RectF mFitRectF = new RectF();

    /**
     * Zoom factor relative to the fit size; setZoom snaps anything at or below 1 to exactly 1,
     * which keeps the 1.f comparisons in draw exact.
     */
    protected float mZoom = 1.f;
    /**
     * Only when this is true, zoom is above 1 and draw is called with aliased set does draw
     * request a large tile; otherwise zoomed pages are stretched from the fit-page or thumbnail
     * tile.
     */
    protected boolean mIsZoomLocked = false;
    protected Rect mZoomRect = new Rect();
    protected RectF mZoomRectF = new RectF();

    protected PdfLib mPdfLib;

    /**
     * The smooth paint filters bitmaps when they are scaled; neither tile paint uses
     * anti-aliasing.
     */
    protected Paint mTilePaintSmooth = new Paint();
    protected Paint mTilePaintDefault = new Paint();

    protected Paint mMediaPaint = new Paint();
    /**
     * Reused on every draw; after the intersect in draw it holds only the visible part of the
     * page.
     */
    protected Rect mCurrClipBounds = new Rect();

    protected PPDCore mPPDCore;

    /**
     * mPdfLib stays null here, so getPdfLib asks the core for the library by page index on every
     * call.
     */
    public PdfRawPage(PPDCore core, int idx, int rawWidth, int rawHeight) {
        mPdfLib = null;
        mPPDCore = core;
        mIdx = idx;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;
        mTilePaintDefault.setAntiAlias(false);

        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    /**
     * mPPDCore stays null here, so getPdfLib depends on pdfLib being non-null.
     */
    public PdfRawPage(PdfLib pdfLib, int idx, int rawWidth, int rawHeight) {
        mPdfLib = pdfLib;
        mIdx = idx;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;

        mTilePaintDefault.setAntiAlias(false);

        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    /**
     * Both fit rects are anchored at the origin; the page's position on screen is not stored in
     * this class.
     */
    private void updateFitRects() {
        //RectF
        mFitRectF.left = 0;
        mFitRectF.top = 0;
        mFitRectF.right = (mFitWidthF);
        mFitRectF.bottom = (mFitHeightF);
        //Rect
        mFitRect.left = 0;
        mFitRect.top = 0;
        mFitRect.right = (mFitWidth);
        mFitRect.bottom = (mFitHeight);
    }

    public void assingLogicalPageIdx(int[] logicalPageIdx) {
        mLogicalPageIdx = logicalPageIdx;
    }

    public void assingLogicalPageNumber(int[] logicalPageNumber) {
        mLogicalPageNo = logicalPageNumber;
    }

    public void draw(Canvas canvas, PdfView parent, boolean aliased, boolean forcePage, boolean antiAliased) {
        Tile largeTile;
        final Tile thumbTile;
        final Tile fitPageTile;

        PdfTileManager tilaManager = parent.getTilaManager();
        thumbTile = tilaManager.requestThumbTile(mIdx, parent);

        fitPageTile = tilaManager.requestFitPageTile(mIdx, forcePage, aliased, mFitRect.width(), mFitRect.height(),
                parent);

        canvas.getClipBounds(mCurrClipBounds);

        final Paint tilePaint;
        if (antiAliased) {
            tilePaint = mTilePaintDefault;
        } else {
            tilePaint = mTilePaintSmooth;
        }

        // intersect shrinks mCurrClipBounds in place to the overlap; with no overlap the page is
        // off-screen and neither tiles, media nor search highlight are drawn.
        if (!mCurrClipBounds.intersect(mZoomRect)) {
            return;
        }

        if (aliased && mZoom > 1.f && mIsZoomLocked) {

            largeTile = tilaManager.requestLargePageTile(mIdx, forcePage, aliased, mZoomRect.width(),
                    mZoomRect.height(), mCurrClipBounds, parent);

            // The large tile is drawn only if its rendered area contains the whole visible region.
            if (largeTile != null && largeTile.getRenderedRect().contains(mCurrClipBounds)) {

                // When the large tile's bitmap does not yet cover the required area, the fit-page
                // or thumbnail tile is painted underneath first, so gaps show lower-resolution
                // content instead of nothing.
                if (!largeTile.coversRequiredRect(mCurrClipBounds)) {
                    if (fitPageTile != null && fitPageTile.getBitmap() != null) {
                        fitPageTile.draw(canvas, mZoomRect, tilePaint);
                    } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                        thumbTile.draw(canvas, mZoomRect, tilePaint);
                    }
                }

                largeTile.draw(canvas, largeTile.getRenderedRect(), tilePaint);
            } else

            {
                // Re-rendering is postponed while the view or auto scroll is moving; until then
                // the fit-page or thumbnail tile stands in.
                if (largeTile != null && !parent.isViewScrollInProgress() && !parent.isAutoScrollInProgress()) {
                    largeTile.setupRenderRectForRequired(mCurrClipBounds);
                    tilaManager.requestReRender(largeTile);
                }

                if (fitPageTile != null && fitPageTile.getBitmap() != null) {
                    fitPageTile.draw(canvas, mZoomRect, tilePaint);
                } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                    thumbTile.draw(canvas, mZoomRect, tilePaint);
                }
            }

        } else if (mZoom > 1.f) {
            // Unlocked zoom: the fit-page tile is stretched to the zoom rect only for aliased
            // draws, otherwise the thumbnail is used.
            if (aliased && fitPageTile != null && fitPageTile.getBitmap() != null) {
                fitPageTile.draw(canvas, mZoomRect, tilePaint);
            } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                thumbTile.draw(canvas, mZoomRect, tilePaint);
            }

        } else if (mZoom == 1.f) {
            if (fitPageTile != null && fitPageTile.getBitmap() != null) {
                // A fit-page tile rendered at a different size than the current fit rect would be
                // drawn scaled, so a large tile at fit size is tried for a sharp image.
                if (fitPageTile.getRenderedRect().width() != mFitRect.width() || fitPageTile.getRenderedRect()
                        .height() != mFitRect.height()) {
                    largeTile = tilaManager.requestLargePageTile(mIdx, forcePage, aliased, mFitRect.width(),
                            mFitRect.height(), mCurrClipBounds, parent);

                    if (largeTile != null && largeTile.isRendered() && largeTile.getRenderedRect()
                            .contains(mCurrClipBounds)) {
                        largeTile.draw(canvas, largeTile.getRenderedRect(), tilePaint);
                    } else {
                        // Unlike the zoomed branch, a re-render here also needs the large tile to
                        // already own a bitmap.
                        if (largeTile != null && largeTile.getBitmap() != null && !parent.isViewScrollInProgress() &&
                                !parent.isAutoScrollInProgress()) {
                            largeTile.setupRenderRectForRequired(mCurrClipBounds);
                            tilaManager.requestReRender(largeTile);
                        }

                        fitPageTile.draw(canvas, mFitRect, tilePaint);
                    }
                } else {
                    fitPageTile.draw(canvas, mFitRect, tilePaint);
                }
            } else if (thumbTile != null && thumbTile.getBitmap() != null) {
                thumbTile.draw(canvas, mFitRect, tilePaint);
            }
        }

        //Collect media on this page.
        List<PdfMedia.PdfMediaItem> mediaOnPage = parent.getMediaForPage(mIdx);

        if (mediaOnPage != null) {

            mMediaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mMediaPaint.setAntiAlias(true);
            mMediaPaint.setStrokeWidth(0);

            mMediaPaint.setColor(Color.GREEN);
            mMediaPaint.setAlpha(150);

            for (PdfMedia.PdfMediaItem item : mediaOnPage) {

                // Media rects are computed for the zoom rect's size and shifted by its origin so
                // they line up with the tiles drawn above.
                RectF rectOnPage = item.getOnPageRect(mZoomRectF.width(), mZoomRectF.height());

                rectOnPage.offset(mZoomRectF.left, mZoomRectF.top);
                item.getOnScreenRect(rectOnPage, mCurrClipBounds);

                PdfMediaIcon icon = PdfMediaManager.get().getPdfMediaIconByType(item.getType(), true);

                // Black boxes are always filled gray; other items use their type icon, and if
                // there is none or its draw returns false they fall back to the default bitmap,
                // except HTML and JSON article items, which get no fallback.
                if (item instanceof PdfMedia.PdfBlackBox) {
                    canvas.drawRect(rectOnPage, mBlackBoxPaint);
                } else if ((icon == null || !icon.draw(canvas, rectOnPage, mZoom))
                        && !(item instanceof PdfMedia.PdfArticleHtml) && !(item instanceof PdfMedia.PdfArticleJson)) {
                    // no icon drawn: fall back to the default media icon
                    Bitmap bmp = PdfMediaManager.get().getDefaultRmIcon(R.drawable.pdf_media_img_default);
                    if (bmp != null)
                        canvas.drawBitmap(bmp, rectOnPage.left, rectOnPage.top, null);
                }

                // Each embedded gallery is registered once in the parent's active list, matched by
                // object identity, so repeated draws do not add duplicates.
                if (item instanceof PdfMedia.PdfGalleryEmbedded) {
                    boolean found = false;
                    for (GalleryRect rect : parent.mActiveGalleryRects) {
                        if (rect.getMediaItem() == item) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        parent.addActiveGalleryRect(new GalleryRect(false, item));
                    }
                }

                parent.drawRichMediaRectDecoration(canvas, item, rectOnPage, mZoom);

            }

        }

        final PdfTextSearchController textSearchController = PdfReaderActivity.get().getTextSearch();

        // The search highlight is drawn only on the page object that owns the selected result.
        if (textSearchController != null && textSearchController.getSelectedResult() != null &&
                textSearchController.getSelectedResult().getRawPage() == this) {

            final PdfTextSearchResult result = textSearchController.getSelectedResult();
            result.draw(canvas, mZoomRectF.width(), mZoomRectF.height(), mZoomRectF.left, mZoomRectF.top);

        }

    }

    /**
     * Example: raw 595x842 with fitHeight 1000 gives int width 595000/842 = 706 (truncated) and
     * float width about 706.65. A raw height of 0 throws ArithmeticException in the int division.
     * Zoom rects are not updated, so setZoom must follow.
     */
    public int fitToHeight(int fitHeight) {
        mFitHeight = fitHeight;
        mFitWidth = (mFitHeight * mRawWidth) / mRawHeight;
        mFitHeightF = mFitHeight;
        mFitWidthF = (mRawWidth * mFitHeightF) / mRawHeight;

        updateFitRects();
        return mFitWidth;
    }

    /**
     * Mirror of fitToHeight: raw 600x800 with fitWidth 750 gives height 1000; a raw width of 0
     * throws in the int division. Zoom rects still need a later setZoom.
     */
    public int fitToWidth(int fitWidth) {
        mFitWidth = fitWidth;
        mFitHeight = (mFitWidth * mRawHeight) / mRawWidth;
        mFitWidthF = mFitWidth;
        mFitHeightF = (mRawHeight * mFitWidthF) / mRawWidth;

        updateFitRects();
        return mFitHeight;
    }

    public int getFitHeight() {
        return mFitHeight;
    }

    public float getFitHeightF() {
        return mFitHeightF;
    }

    /**
     * Returns the internal rect itself, so a caller that edits it changes this page's state.
     */
    public Rect getFitRect() {
        return mFitRect;
    }

    public RectF getFitRectF() {
        return mFitRectF;
    }

    public int getFitWidth() {
        return mFitWidth;
    }

    public float getFitWidthF() {
        return mFitWidthF;
    }

    public int getIdx() {
        return mIdx;
    }

    public int[] getLogicalPageIdx() {
        return mLogicalPageIdx;
    }

    public int[] getLogicalPageNumber() {
        return mLogicalPageNo;
    }

    /**
     * The core lookup is repeated on each call and its result is not cached.
     */
    public PdfLib getPdfLib() {

        if (mPdfLib == null) {
            return mPPDCore.getPdfLibForPage(mIdx);
        }

        return mPdfLib;
    }

    public int getRawHeight() {
        return mRawHeight;
    }

    public int getRawWidth() {
        return mRawWidth;
    }

    public Rect getZoomRect() {
        return mZoomRect;
    }

    public RectF getZoomRectF() {
        return mZoomRectF;
    }

    public boolean isDoublePage() {
        return !isSinglePage();
    }

    /**
     * Only pages taller than wide count as single; square and landscape pages count as double.
     */
    public boolean isSinglePage() {
        return mRawHeight > mRawWidth;
    }

    /**
     * Sets only the flag; the zoom factor and zoom rects stay unchanged.
     */
    public void lockZoom() {
        mIsZoomLocked = true;
    }

    public void resetZoom() {
        // Returns to fit size and leaves the zoom locked.
        setZoom(1, true);
    }

    /**
     * Example: fit 750x1000 and zoom 1.5 give a zoomRectF of 0,0,1125,1500 and an int rect floored
     * to the same values; since the fit rects start at the origin the zoom rect does too. The lock
     * flag is stored as given even when zoom snaps to 1.
     */
    public void setZoom(float zoom, boolean lock) {
        this.mIsZoomLocked = lock;
        mZoom = zoom;
        if (mZoom <= 1) {
            mZoom = 1;
            mZoomRect.set(mFitRect);
            mZoomRectF.set(mFitRectF);
        } else {
            mZoomRectF.left = (mFitRectF.left * mZoom);
            mZoomRectF.top = (mFitRectF.top * mZoom);
            mZoomRectF.right = (mFitRectF.right * mZoom);
            mZoomRectF.bottom = (mFitRectF.bottom * mZoom);

            mZoomRect.left = (int) Math.floor(mZoomRectF.left);
            mZoomRect.top = (int) Math.floor(mZoomRectF.top);
            mZoomRect.right = (int) Math.floor(mZoomRectF.right);
            mZoomRect.bottom = (int) Math.floor(mZoomRectF.bottom);
        }
    }
}
