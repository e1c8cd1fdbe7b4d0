package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The mark drawn on a page where a rich-media object of some type is.
 */
public class PdfMediaIcon {

	protected final Bitmap mBitmap;
	protected final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public PdfMediaIcon(Bitmap bitmap) {
		this.mBitmap = bitmap;
	}

	/**
	 * Draws the icon at the rect's top left corner, grown with the zoom but never beyond the rect;
	 * false when there is nothing to draw.
	 */
	public boolean draw(Canvas canvas, RectF rect, float zoom) {
		if (mBitmap == null || mBitmap.isRecycled() || rect.isEmpty()) {
			return false;
		}
		float scale = Math.max(zoom, 0.1f);
		scale = Math.min(scale, Math.min(rect.width() / mBitmap.getWidth(), rect.height() / mBitmap.getHeight()));
		RectF dest = new RectF(rect.left, rect.top, rect.left + mBitmap.getWidth() * scale, rect.top + mBitmap.getHeight() * scale);
		canvas.drawBitmap(mBitmap, null, dest, mPaint);
		return true;
	}
}
