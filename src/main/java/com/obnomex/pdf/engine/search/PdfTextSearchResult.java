package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;

import java.util.ArrayList;
import java.util.List;

/**
 * One place where the searched text stands on a page: the text runs it covers, each with the part
 * of its characters that belong to the hit.
 */
public class PdfTextSearchResult {

    protected static final Paint sHighlightPaint = new Paint();

    static {
        sHighlightPaint.setColor(Color.argb(100, 255, 200, 0));
        sHighlightPaint.setStyle(Paint.Style.FILL);
    }

    protected final PdfRawPage mRawPage;
    protected final int mStartInPageText;
    protected final int mEndInPageText;
    protected final List<PdfTextRect> mRects = new ArrayList<PdfTextRect>();

    /** The hit covers [start, end) of the page text; rects are the page's runs in text order. */
    public PdfTextSearchResult(PdfRawPage rawPage, int start, int end, List<PdfTextRect> pageRects) {
        mRawPage = rawPage;
        mStartInPageText = start;
        mEndInPageText = end;
        for (PdfTextRect r : pageRects) {
            if (r.offsetInPageText < end && r.endOffsetInPageText() > start) {
                mRects.add(r);
            }
        }
    }

    public PdfRawPage getRawPage() {
        return mRawPage;
    }



    /**
     * Highlights the hit over the page as drawn at (left, top) with size w x h.
     */
    public void draw(Canvas canvas, float w, float h, float left, float top) {
        for (PdfTextRect r : mRects) {
            int from = Math.max(0, mStartInPageText - r.offsetInPageText);
            int to = Math.min(r.text.length(), mEndInPageText - r.offsetInPageText);
            r.drawRect(canvas, sHighlightPaint, from, to, w, h, left, top);
        }
    }
}
