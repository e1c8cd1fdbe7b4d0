package com.obnomex.pdf.engine;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.CrosswordUIHelper;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one raw page, or two side by side, fitted into the view and centred. Pinch or double tap
 * zooms, a drag pans the zoomed pages. A tap goes to a crossword cell, else to the rich media
 * under it, else shows or hides the reader's overlay. Crosswords found on the pages are drawn
 * with the letters filled in.
 */
public class PdfView extends View implements PdfTileListener {

    protected static final float MAX_ZOOM = 4f;
    protected static final float DOUBLE_TAP_ZOOM = 2.5f;

    protected PdfRawPage[] mPages = new PdfRawPage[0];
    protected List<GalleryRect> mActiveGalleryRects = new ArrayList<GalleryRect>();

    protected float mZoom = 1f;
    protected float mPanX, mPanY;
    protected int mContentW, mContentH;

    protected final GestureDetector mGestures;
    protected final ScaleGestureDetector mScaleGestures;
    protected boolean mViewScrollInProgress = false;
    protected ValueAnimator mZoomAnimator;

    protected CrosswordUIHelper mCrosswordHelper;

    protected final Paint mDecorationPaint = new Paint();
    protected final Paint mCellTextPaint = new Paint();
    protected final Paint mEditedCellPaint = new Paint();
    protected final Paint mEditedWordPaint = new Paint();

    public PdfView(Context context) {
        super(context);
        mDecorationPaint.setStyle(Paint.Style.STROKE);
        mDecorationPaint.setColor(Color.argb(120, 30, 90, 200));
        mDecorationPaint.setAntiAlias(true);
        mCellTextPaint.setColor(Color.rgb(20, 20, 120));
        mCellTextPaint.setTextAlign(Paint.Align.CENTER);
        mCellTextPaint.setAntiAlias(true);
        mEditedCellPaint.setColor(Color.argb(110, 255, 190, 0));
        mEditedWordPaint.setColor(Color.argb(50, 255, 190, 0));

        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                handleTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                animateZoomTo(mZoom > 1f ? 1f : Math.min(DOUBLE_TAP_ZOOM, getMaxZoom()), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mZoom <= 1f) {
                    return false;
                }
                mViewScrollInProgress = true;
                float oldPanX = mPanX;
                panBy(dx, dy);
                // At the left or right edge the pager may take the drag to the next page.
                getParent().requestDisallowInterceptTouchEvent(mPanX != oldPanX || dx == 0);
                invalidate();
                return true;
            }
        });
        mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                mViewScrollInProgress = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomAround(mZoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY(), false);
                return true;
            }
        });
    }

    public void setPages(PdfRawPage... pages) {
        mPages = pages;
        layoutPages();
        invalidate();
    }

    public PdfRawPage[] getPages() {
        return mPages;
    }

    public PdfTileManager getTilaManager() {
        PdfReaderActivity reader = PdfReaderActivity.get();
        return reader == null ? null : reader.getTileManager();
    }

    public List<PdfMedia.PdfMediaItem> getMediaForPage(int rawPageIdx) {
        PdfReaderActivity reader = PdfReaderActivity.get();
        return reader == null ? null : reader.getPdfMediaForPage(rawPageIdx);
    }

    public boolean isViewScrollInProgress() {
        return mViewScrollInProgress;
    }

    public boolean isAutoScrollInProgress() {
        return mZoomAnimator != null && mZoomAnimator.isRunning();
    }

    public void addActiveGalleryRect(GalleryRect rect) {
        mActiveGalleryRects.add(rect);
    }

    /** Rich media other than black boxes get a thin frame, thicker with the zoom. */
    public void drawRichMediaRectDecoration(Canvas canvas, PdfMedia.PdfMediaItem item, RectF rectOnPage, float zoom) {
        if (item instanceof PdfMedia.PdfBlackBox) {
            return;
        }
        mDecorationPaint.setStrokeWidth(1.5f * zoom);
        canvas.drawRect(rectOnPage, mDecorationPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPages();
    }

    /** All pages get one height; together they fit the view. */
    protected void layoutPages() {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0 || mPages.length == 0) {
            return;
        }
        float rawW = 0;
        for (PdfRawPage p : mPages) {
            rawW += (float) p.getRawWidth() * h / p.getRawHeight();
        }
        int fitH = rawW > w ? (int) (h * w / rawW) : h;
        mContentW = 0;
        for (PdfRawPage p : mPages) {
            mContentW += p.fitToHeight(fitH);
            p.setZoom(mZoom, !mViewScrollInProgress);
        }
        mContentH = fitH;
        panBy(0, 0);
    }

    protected float originX() {
        float zw = mContentW * mZoom;
        return zw <= getWidth() ? (getWidth() - zw) / 2 : -mPanX;
    }

    protected float originY() {
        float zh = mContentH * mZoom;
        return zh <= getHeight() ? (getHeight() - zh) / 2 : -mPanY;
    }

    protected float pageLeft(int i) {
        float x = originX();
        for (int j = 0; j < i; j++) {
            x += mPages[j].getZoomRectF().width();
        }
        return x;
    }

    protected void panBy(float dx, float dy) {
        mPanX = Math.max(0, Math.min(mPanX + dx, mContentW * mZoom - getWidth()));
        mPanY = Math.max(0, Math.min(mPanY + dy, mContentH * mZoom - getHeight()));
    }

    /** The largest zoom whose large tile stays in the tile manager's budget. */
    protected float getMaxZoom() {
        PdfTileManager tm = getTilaManager();
        if (tm == null || mContentW == 0) {
            return MAX_ZOOM;
        }
        return Math.max(1f, tm.calcOptimalZoomFactor(mContentW, mContentH, MAX_ZOOM));
    }

    /** Zooms keeping the page point under (fx, fy) in place; lock once the zoom is final. */
    protected void zoomAround(float zoom, float fx, float fy, boolean lock) {
        zoom = Math.max(1f, Math.min(zoom, getMaxZoom()));
        float contentX = (fx - originX()) / mZoom;
        float contentY = (fy - originY()) / mZoom;
        mZoom = zoom;
        mPanX = contentX * mZoom - fx;
        mPanY = contentY * mZoom - fy;
        panBy(0, 0);
        for (PdfRawPage p : mPages) {
            p.setZoom(mZoom, lock);
        }
        invalidate();
    }

    protected void animateZoomTo(final float target, final float fx, final float fy) {
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
        }
        mZoomAnimator = ValueAnimator.ofFloat(mZoom, target);
        mZoomAnimator.setDuration(200);
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float z = (Float) a.getAnimatedValue();
                zoomAround(z, fx, fy, z == target);
            }
        });
        mZoomAnimator.start();
    }

    /** Back to the fitted pages, without the crossword keyboard. */
    public void leavePage() {
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
        }
        if (mCrosswordHelper != null) {
            mCrosswordHelper.deactivateKeyboardForCell();
        }
        mZoom = 1f;
        mPanX = mPanY = 0;
        for (PdfRawPage p : mPages) {
            p.resetZoom();
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestures.onTouchEvent(event);
        boolean handled = mGestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mViewScrollInProgress) {
            mViewScrollInProgress = false;
            for (PdfRawPage p : mPages) {
                p.setZoom(mZoom, true);
            }
            invalidate();
        }
        return handled || mScaleGestures.isInProgress();
    }

    /**
     * A tap: a crossword cell takes the keyboard, else the rich media under it go to the reader,
     * else the overlay shows or hides.
     */
    protected void handleTap(float x, float y) {
        PdfReaderActivity reader = PdfReaderActivity.get();
        for (int i = 0; i < mPages.length; i++) {
            PdfRawPage p = mPages[i];
            float lx = x - pageLeft(i), ly = y - originY();
            RectF zr = p.getZoomRectF();
            if (lx < 0 || ly < 0 || lx > zr.width() || ly > zr.height()) {
                continue;
            }
            InteractiveObjectsManager.InteractivePage ip = InteractiveObjectsManager.get().getPage(p.getIdx());
            if (ip != null) {
                for (InteractiveObject o : ip.objects) {
                    if (!(o instanceof Crossword)) {
                        continue;
                    }
                    Crossword cw = (Crossword) o;
                    cw.setupScale(Math.round(zr.width()), Math.round(zr.height()));
                    Crossword.Cell cell = cw.findEditableCell(lx, ly);
                    if (cell != null) {
                        activateCrosswordCell(cell, i);
                        return;
                    }
                }
            }
            List<PdfMedia.PdfMediaItem> media = getMediaForPage(p.getIdx());
            List<PdfMedia.PdfMediaItem> hit = new ArrayList<PdfMedia.PdfMediaItem>();
            if (media != null) {
                for (PdfMedia.PdfMediaItem item : media) {
                    if (item.getOnPageRect(zr.width(), zr.height()).contains(lx, ly)) {
                        hit.add(item);
                    }
                }
            }
            if (!hit.isEmpty() && reader != null && reader.onPdfMediaClick(hit)) {
                return;
            }
        }
        if (mCrosswordHelper != null) {
            mCrosswordHelper.deactivateKeyboardForCell();
        }
        if (reader != null) {
            reader.toggleOverlay();
        }
    }

    protected void activateCrosswordCell(Crossword.Cell cell, int pageInView) {
        if (mCrosswordHelper == null) {
            mCrosswordHelper = new CrosswordUIHelper((ViewGroup) getParent());
        }
        int[] rawIdx = new int[mPages.length];
        for (int i = 0; i < mPages.length; i++) {
            rawIdx[i] = mPages[i].getIdx();
        }
        mCrosswordHelper.setupPage(rawIdx);
        mCrosswordHelper.setupCurrentScroll(pageLeft(pageInView), originY());
        mCrosswordHelper.activateKeyboardForCell(cell, true, null);
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        PdfReaderActivity reader = PdfReaderActivity.get();
        if (reader == null || reader.getTileManager() == null || mContentW == 0) {
            return;
        }
        boolean aliased = !mViewScrollInProgress && !isAutoScrollInProgress();
        int[] current = reader.getCurrRawPageIdx();
        for (int i = 0; i < mPages.length; i++) {
            PdfRawPage p = mPages[i];
            boolean isCurrent = false;
            for (int idx : current) {
                isCurrent |= idx == p.getIdx();
            }
            canvas.save();
            canvas.translate(pageLeft(i), originY());
            p.draw(canvas, this, aliased, isCurrent, false);
            drawInteractiveObjects(canvas, p, i == 1);
            canvas.restore();
        }
    }

    /** The crosswords of the page with their letters, the edited cell and its word marked. */
    protected void drawInteractiveObjects(Canvas canvas, PdfRawPage page, boolean onPage2) {
        InteractiveObjectsManager manager = InteractiveObjectsManager.get();
        InteractiveObjectsManager.InteractivePage ip = manager.getPage(page.getIdx());
        if (ip == null) {
            return;
        }
        RectF zr = page.getZoomRectF();
        Crossword.Cell edited = manager.getEditedCell();
        for (InteractiveObject o : ip.objects) {
            if (!(o instanceof Crossword)) {
                continue;
            }
            Crossword cw = (Crossword) o;
            cw.setupScale(Math.round(zr.width()), Math.round(zr.height()));
            cw.setOnPage2(onPage2);
            if (edited != null && edited.getParentCrossword() == cw) {
                Crossword.Cell[] word = edited.getCurrWordDirection() == Crossword.WORD_DIRECTION.VERTICAL
                        ? edited.getVerticalWord() : edited.getHorizontalWord();
                for (Crossword.Cell c : word) {
                    canvas.drawRect(c.scaledLeft(), c.scaledTop(), c.scaledRight(), c.scaledBottom(), mEditedWordPaint);
                }
                canvas.drawRect(edited.scaledLeft(), edited.scaledTop(), edited.scaledRight(), edited.scaledBottom(),
                        mEditedCellPaint);
            }
            for (Crossword.Cell[] row : cw.getCells()) {
                for (Crossword.Cell c : row) {
                    if (c == null || c.isEmpty()) {
                        continue;
                    }
                    mCellTextPaint.setTextSize(c.scaledHeight() * 0.7f);
                    canvas.drawText(c.getContent(), (c.scaledLeft() + c.scaledRight()) / 2f,
                            c.scaledBottom() - c.scaledHeight() * 0.2f, mCellTextPaint);
                }
            }
        }
    }

    @Override
    public void onTileAvailable(PdfTile tile, boolean complete) {
        postInvalidate();
    }

    /** The part of a raw page shown here arrived: its page tile is rendered again from it. */
    public void onPagePartReady(int rawPageIdx) {
        PdfTileManager tm = getTilaManager();
        for (PdfRawPage p : mPages) {
            if (p.getIdx() == rawPageIdx && tm != null) {
                PdfTileManager.Tile fit = tm.requestFitPageTile(rawPageIdx, false, false, p.getFitWidth(),
                        p.getFitHeight(), null);
                if (fit != null) {
                    tm.requestReRender(fit);
                }
            }
        }
        postInvalidate();
    }
}
