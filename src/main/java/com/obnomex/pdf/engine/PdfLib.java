package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF of an issue, opened with pdfbox-android: page count, page sizes in points, rendering of
 * any part of a page at any size, and the page text with the boxes of its words for search.
 * One document is not safe for concurrent use, so every call on it is synchronized.
 */
public class PdfLib {

    public static final String TAG = "PdfLib";

    protected PDDocument mDoc;
    protected PDFRenderer mRenderer;
    protected int mPageCount;
    protected float[] mPageWidths;
    protected float[] mPageHeights;
    /** The raw index of the file's first page (a page-by-page part holds one page of the issue). */
    protected int mFirstRawIdx = 0;
    protected List<PdfTextRect>[] mTextRects;
    protected String[] mPageTexts;

    protected Paint mRenderPaint = new Paint();

    /**
     * The resource loader must be ready before pdfbox reads a file (it keeps its fonts in the
     * assets), so it is set up here with the application context.
     */
    public PdfLib(Context context, File pdfFile) throws IOException {
        this(context, pdfFile, 0);
    }

    @SuppressWarnings("unchecked")
    public PdfLib(Context context, File pdfFile, int firstRawIdx) throws IOException {
        mFirstRawIdx = firstRawIdx;
        if (!PDFBoxResourceLoader.isReady()) {
            PDFBoxResourceLoader.init(context.getApplicationContext());
        }
        mDoc = PDDocument.load(pdfFile, MemoryUsageSetting.setupMainMemoryOnly());
        mRenderer = new PDFRenderer(mDoc);
        mPageCount = mDoc.getNumberOfPages();
        mPageWidths = new float[mPageCount];
        mPageHeights = new float[mPageCount];
        for (int i = 0; i < mPageCount; i++) {
            PDPage page = mDoc.getPage(i);
            PDRectangle box = page.getCropBox();
            // A page turned by 90 or 270 degrees shows its box on the side.
            if (page.getRotation() % 180 != 0) {
                mPageWidths[i] = box.getHeight();
                mPageHeights[i] = box.getWidth();
            } else {
                mPageWidths[i] = box.getWidth();
                mPageHeights[i] = box.getHeight();
            }
        }
        mTextRects = new List[mPageCount];
        mPageTexts = new String[mPageCount];
    }

    public int getPageCount() {
        return mPageCount;
    }

    /** The page width in points, rounded. */
    public int getPageWidth(int rawIdx) {
        return Math.round(mPageWidths[rawIdx - mFirstRawIdx]);
    }

    /** The page height in points, rounded. */
    public int getPageHeight(int rawIdx) {
        return Math.round(mPageHeights[rawIdx - mFirstRawIdx]);
    }

    /**
     * Told before the tiles of the page being looked at are rendered. One file renders all its
     * pages alike; the page-by-page core takes up a part that has arrived for the page.
     */
    public void selectPageHint(int rawIdx) {
    }

    /**
     * Renders the part (x, y, w, h) of the page, scaled to pageW x pageH, into dst at its origin.
     * Whatever of dst lies outside the part is left as it was. Returns false when the page could
     * not be rendered.
     */
    public synchronized boolean render(int rawIdx, Bitmap dst, int pageW, int pageH, int x, int y, int w, int h) {
        rawIdx -= mFirstRawIdx;
        if (mDoc == null || rawIdx < 0 || rawIdx >= mPageCount || dst == null || dst.isRecycled()) {
            return false;
        }
        try {
            Canvas canvas = new Canvas(dst);
            canvas.clipRect(0, 0, w, h);
            canvas.drawColor(Color.WHITE);
            canvas.translate(-x, -y);
            // pdfbox clears the page with this paint before drawing on it.
            mRenderPaint.reset();
            mRenderPaint.setColor(Color.WHITE);
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderer.renderPageToGraphics(rawIdx, mRenderPaint, canvas,
                    pageW / mPageWidths[rawIdx], pageH / mPageHeights[rawIdx]);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "render page " + rawIdx, t);
            return false;
        }
    }

    /**
     * The words of the page with their boxes in points (top-left origin), in reading order. The
     * page text is the words joined by single spaces; each rect knows its offset in it.
     */
    public synchronized List<PdfTextRect> getPageTextRects(int rawIdx) {
        rawIdx -= mFirstRawIdx;
        if (mTextRects[rawIdx] == null) {
            extractText(rawIdx);
        }
        return mTextRects[rawIdx];
    }

    public synchronized String getPageText(int rawIdx) {
        rawIdx -= mFirstRawIdx;
        if (mPageTexts[rawIdx] == null) {
            extractText(rawIdx);
        }
        return mPageTexts[rawIdx];
    }

    /** idx counts the pages of this file. */
    protected void extractText(final int idx) {
        final List<PdfTextRect> rects = new ArrayList<PdfTextRect>();
        final StringBuilder text = new StringBuilder();
        final float pageW = mPageWidths[idx];
        final float pageH = mPageHeights[idx];
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String word, List<TextPosition> positions) {
                    if (word == null || word.trim().isEmpty() || positions.isEmpty()) {
                        return;
                    }
                    float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
                    float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
                    for (TextPosition p : positions) {
                        left = Math.min(left, p.getXDirAdj());
                        right = Math.max(right, p.getXDirAdj() + p.getWidthDirAdj());
                        top = Math.min(top, p.getYDirAdj() - p.getHeightDir());
                        bottom = Math.max(bottom, p.getYDirAdj());
                    }
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    rects.add(new PdfTextRect(word, text.length(), pageW, pageH, left, top, right, bottom));
                    text.append(word);
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(idx + 1);
            stripper.setEndPage(idx + 1);
            stripper.getText(mDoc);
        } catch (Throwable t) {
            Log.e(TAG, "text of page " + idx, t);
        }
        mTextRects[idx] = rects;
        mPageTexts[idx] = text.toString();
    }

    public synchronized void close() {
        try {
            if (mDoc != null) {
                mDoc.close();
            }
        } catch (IOException ignored) {
        }
        mDoc = null;
        mRenderer = null;
    }
}
