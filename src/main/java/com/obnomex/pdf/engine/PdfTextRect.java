package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The box of one text run in page coordinates, with its text. pageWidth and pageHeight are the
 * page size those coordinates refer to.
 */
public class PdfTextRect extends RectF {

    public String text;

    public float pageWidth, pageHeight;
    //The offset of this rect's text within the page text
    public int offsetInPageText;

    public PdfTextRect(String line, int offsetInPageText, float pageWidth, float pageHeight, float left, float top, float right,
            float bottom) {
        super();
        set(left, top, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.text = line;
        this.offsetInPageText = offsetInPageText;
    }

    public void drawRect(Canvas c, Paint p, float drawWidth, float drawHeight, float relativeOffsetX,
            float relativeOffsetY) {
        // Highlights the whole text.
        drawRect(c, p, 0, text.length(), drawWidth, drawHeight, relativeOffsetX, relativeOffsetY);
    }

    /**
     * Exclusive end. For offset 12 and text "abc", this gives 15.
     */
    public int endOffsetInPageText() {
        return this.offsetInPageText + text.length();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PdfTextRect [text=");
        builder.append(text);
        builder.append(", pageWidth=");
        builder.append(pageWidth);
        builder.append(", pageHeight=");
        builder.append(pageHeight);
        builder.append(", left=");
        builder.append(left);
        builder.append(", top=");
        builder.append(top);
        builder.append(", right=");
        builder.append(right);
        builder.append(", bottom=");
        builder.append(bottom);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Draws this line over canvas.
     * @param canvas
     *          the canvas to be drawn over
     * @param drawWidth
     *          width of the area the pdf page has been drawn to
     * @param drawHeight
     *          height of the area the pdf page has been drawn to
     */
    public void drawRect(Canvas canvas, Paint p, int offInParent, float drawWidth, float drawHeight,
            float relativeOffsetX, float relativeOffsetY) {
        // Highlights from offInParent to the end of the text.
        drawRect(canvas, p, offInParent, text.length(), drawWidth, drawHeight, relativeOffsetX, relativeOffsetY);
    }

    /**
     * Highlights the characters from offInParent to offEnd. It assumes every character has the
     * same width.
     */
    public void drawRect(Canvas canvas, Paint p, int offInParent, int offEnd, float drawWidth, float drawHeight,
            float relativeOffsetX, float relativeOffsetY) {


        // After the inversion below, this is the larger of the draw/page ratios. For page 600x800
        // drawn at 300x400, scale becomes 0.5.
        float scale = Math.min(pageHeight / drawHeight, pageWidth / drawWidth);

        float y1, y2, x1, x2, cW;

        // page coordinates to drawing coordinates
        scale = 1 / scale;
        //post scale
        x1 = (this.left * scale) + relativeOffsetX;
        y1 = (this.top * scale) + relativeOffsetY;
        x2 = x1 + (this.width() * scale);
        y2 = y1 + (this.height() * scale);
        cW = (x2 - x1) / this.text.length();

        //Adapt X vals if offset exist
        if (offInParent > 0 && offInParent < text.length()) {
            x1 = x1 + (offInParent * cW);
        }

        // An end at or past the text length, or not after the start, keeps the right edge. For 10
        // characters over 100 px, end 5 pulls x2 back by 50.
        if (offEnd < text.length() && offEnd > offInParent) {
            x2 = x2 + ((offEnd - text.length()) * cW);
        }
        canvas.drawRect(x1, y1, x2, y2, p);
    }
}
