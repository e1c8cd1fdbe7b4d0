/*
 * Renders a stack of item views as a cover-flow. Each item's cached bitmap is drawn somewhere
 * between a large front rectangle and a smaller, fainter back rectangle, according to a scroll
 * position. onMeasure picks portrait or landscape from the aspect ratio and computes the item size
 * and both rectangles. onScroll, fed by the GestureDetector from onTouchEvent, moves mZOffs and
 * requests a redraw, and onDraw maps mZOffs to the range of items to paint. Views come from a
 * QueCoverController and are kept in a small ViewStore that re-binds the entry farthest from the
 * selected position; onDraw draws nothing until setController has built that store.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

public class CopyOfQueCoverFlow extends View implements GestureDetector.OnGestureListener {
	
	protected QueCoverController mCtrl;

	protected MODE mMode;
	
	protected int 
		mItemWidth, mItemHeight, 
		mItemWidthMeasureSpec, mItemHeightMeasureSpec;
	protected FrameLayout mItemParent;
	
	protected int mSelected = 0;
	protected GestureDetector mGest;
	protected Scroller mScroll;
	/**
	 * Scroll position with items Z_OFFS_PER_ITEM apart, so 250 means halfway between items 2 and
	 * 3; onScroll keeps it between 0 and (item count - 1) * 100.
	 */
	protected float mZOffs = 0;
	
	protected static final float Z_OFFS_PER_ITEM = 100f;
	protected int mScrollPxPerItem;
	protected int mMaxScrollPx;
	
	/**
	 * Number of items drawn behind the focus item. Trans, equal to the visible count, is used
	 * while the scroll fraction is at most 0.5, and Static, one less, once it passes 0.5.
	 */
	protected int mFirstDrawnOffsetStatic, mFirstDrawnOffsetTrans;
	
	protected int mWidth, mHeight;
	
	protected ViewStore mViewStore;
	
	protected static final boolean DBG = false;
	
	/**
	 * Set by init. Paddings and front sizes are fractions of the view or of the padded box, the
	 * back scales shrink items at the far slot, BACK_ALPHA is the opacity factor there, and
	 * SCROLL_SPEED_MULT turns touch pixels into mZOffs units.
	 */
	protected float 
		PADDING_PORT_LEFT, PADDING_PORT_TOP,
		PADDING_PORT_RIGHT, PADDING_PORT_BOTTOM,
		PADDING_LAND_LEFT, PADDING_LAND_TOP,
		PADDING_LAND_RIGHT, PADDING_LAND_BOTTOM,
		FRONT_SIZE_W_PORT, FRONT_SIZE_H_PORT,
		FRONT_SIZE_W_LAND, FRONT_SIZE_H_LAND,
		BACK_SCALE_PORT, BACK_SCALE_LAND,
		BACK_ALPHA,
		SCROLL_SPEED_MULT
		;
	
	public static enum MODE {
		PORTRAIT, LANDSCAPE
	}
	
	protected static final String TAG = "QueCover";
	
	
	public CopyOfQueCoverFlow(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Linear map that returns start when pos is 0 and end when pos equals range, extrapolating
	 * outside that; with range 200, start 255 and end 102, pos 100 gives 178.5.
	 */
	protected float interpolation(float pos, float range, float start, float end) {
		return (range - pos) * (start - end) / range + end;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewStore == null) return;
		Paint p = new Paint();
		
		final float prox = mZOffs / Z_OFFS_PER_ITEM; // scroll position in items, the fraction is the way to the next position
		
		// Rounds prox to the nearest item, with exactly .5 rounding down: 1.3 and 1.5 give 1, 1.7
		// gives 2.
		final int focus = (int) (Math.floor(prox) + (prox - Math.floor(prox) > 0.5 ? 1 : 0));
		final int exact = prox - Math.floor(prox) < 0.0001 ? -1 : (prox - Math.floor(prox)) == 0.0001 ? 0 : 1;
		
		final int POS = prox - Math.floor(prox) <= 0.5 ? 1 : 0;
		
		// Example with 3 visible items: mZOffs 130 gives focus 1 and start 4, so items 4 down to 1
		// are drawn; mZOffs 170 gives focus 2 and start 4, so items 4 down to 2 are drawn.
		final int start = focus + (POS == 1 ? mFirstDrawnOffsetTrans : mFirstDrawnOffsetStatic);
		final int end = focus;
		
		// Clamps to the last item; with no items startV is -1 and the loop draws nothing.
		int startV = Math.min(start, mCtrl.qcfGetItemCount() - 1);
		
		// Distance in mZOffs units from the front slot to the back slot, e.g. 200 for 3 visible
		// items.
		final float range = (mCtrl.qcfGetVisibleItemCount() - 1) * Z_OFFS_PER_ITEM;
		
		final RectF DST = new RectF();
		
		// draw from back to front so the nearer items cover the farther ones
		for (int i = startV; i >= end; i--) {
			View v = null;

			// A view already stored for this position is drawn as it is, so it keeps the
			// isSelected state it was built with until it is re-bound or the store is cleared.
			for (ViewEntry e : mViewStore.views) {
				if (e.position == i) {
					v = e.view; 
					break;
				}
			}
			
			// When the store still has room, a fresh view is requested with no recycle view. It is
			// sized exactly to the item size, laid out to the item parent's bounds and rendered
			// into its drawing cache, which is what gets drawn below.
			if (v == null && mViewStore.views.size() < mViewStore.capacity) {
				v = mCtrl.qcfGetView(i, mMode, mSelected == i, null, mItemParent);
				v.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				v.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				v.setDrawingCacheBackgroundColor(0);
				v.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
				v.buildDrawingCache();
				
				ViewEntry entry = new ViewEntry(v, i);
				mViewStore.views.add(entry);
			} else
			if (v == null) {
				// store is full: recycle the view farthest away from the selected position
				ViewEntry farthestEntry = null;
				for (ViewEntry entry : mViewStore.views) {
					if (farthestEntry == null) farthestEntry = entry;
					else {
						if (Math.abs(entry.position - mSelected) > Math.abs(farthestEntry.position - mSelected)) {
							farthestEntry = entry;
						}
					}
				}
				// The chosen entry's old view is handed back for reuse and the entry moves to
				// position i; distance is measured from mSelected, not from the focus item.
				farthestEntry.view = mCtrl.qcfGetView(i, mMode, mSelected == i, farthestEntry.view, mItemParent);
				v = farthestEntry.view;
				v.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
				v.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(), mItemParent.getBottom());
				v.setDrawingCacheBackgroundColor(0);
				v.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
				v.buildDrawingCache();
				
				farthestEntry.position = i;
			}
			
			float itemZOffs = i * Z_OFFS_PER_ITEM;
			
			// Items deeper than the focus fade from 255 toward 255 * BACK_ALPHA (102) across
			// range. The item in front of mZOffs has a negative distance and goes past 255:
			// distance -30 with range 200 gives 278.
			int alpha = Math.round(interpolation(itemZOffs - mZOffs, range, 255, 255 * BACK_ALPHA));
			if (alpha > 255) {
				// That front item instead fades out as the fraction goes from 0 to 0.5, so a
				// fraction of 0.3 gives alpha 102.
				alpha = Math.round(interpolation((float) (prox - Math.floor(prox)), 0.5f, 255, 0));
			}
			p.setAlpha(alpha);
			
			// Shrinks from 1.0 at the front slot to the back scale at the far slot; left and top
			// move the same way between the two rectangles.
			final float scale = interpolation(itemZOffs - mZOffs, range, 1.0f, mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
			
			float left = interpolation(itemZOffs - mZOffs, range, mFrontRect.left, mBackRect.left);
			
			float top = interpolation(itemZOffs - mZOffs, range, mFrontRect.top, mBackRect.top);
			
			// Every coordinate of the front rectangle is scaled, so after offsetTo only its size,
			// the front size times scale, matters.
			DST.set(mFrontRect);
			DST.left *= scale;
			DST.top *= scale;
			DST.right *= scale;
			DST.bottom *= scale;
			
			DST.offsetTo(left, top);
			
			// A missing or recycled cache is rebuilt first, since drawBitmap cannot draw a
			// recycled bitmap.
			if (v.getDrawingCache() == null || v.getDrawingCache().isRecycled()) {
				v.buildDrawingCache();
			}
			
			Bitmap b = v.getDrawingCache();
			
			mDrawSrcRect.set(0, 0, b.getWidth(), b.getHeight());
			
			canvas.drawBitmap(b, mDrawSrcRect, DST, p);
		}
	}
	
	/**
	 * Bounded list of item views keyed by position; recalc sets the capacity, and onMeasure
	 * empties it when the item size or mode changes.
	 */
	class ViewStore {
		
		ViewStore(int capacity) {
			this.capacity = capacity;
		}
		
		protected java.util.LinkedList<ViewEntry> views = new java.util.LinkedList<ViewEntry>(); 
		
		protected int capacity;
	}
	
	class ViewEntry {
		ViewEntry(View v, int pos) {
			this.view = v;
			this.position = pos;
		}
		View view;
		int position;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Centers the item parent in the view; it relies on onMeasure having set mWidth, mHeight,
		// the item size and a new mItemParent.
		int x = (mWidth - mItemWidth) / 2, y = (mHeight - mItemHeight) / 2; 
		mItemParent.layout(x, y, x + mItemWidth, y + mItemHeight);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		
		final int iW = mWidth, iH = mHeight;
		final MODE oldMode = mMode;
		final int oldW = mItemWidth, oldH = mItemHeight;
		
		// A square view counts as portrait.
		if (iW > iH) {
			mMode = MODE.LANDSCAPE;
		} else {
			mMode = MODE.PORTRAIT;
		}

		// A new parent is made on every measure pass, and views requested from then on are handed
		// this one.
		mItemParent = new FrameLayout(getContext());
		
		// Example, portrait 1000 x 2000: box 150..850 by 200..1600, item 700 x 1050, front rect at
		// (150, 550), back rect 420 x 630 at (290, 200).
		switch (mMode) {
			case PORTRAIT: {
				mBox.left = iW * PADDING_PORT_LEFT;
				mBox.right = iW * (1 - PADDING_PORT_RIGHT);
				mBox.top = iH * PADDING_PORT_TOP;
				mBox.bottom = iH * (1 - PADDING_PORT_BOTTOM);
				
				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				
				mBackRect.left = mBackRect.left *  BACK_SCALE_PORT;
				mBackRect.top = mBackRect.top *  BACK_SCALE_PORT;
				mBackRect.right = mBackRect.right *  BACK_SCALE_PORT;
				mBackRect.bottom = mBackRect.bottom *  BACK_SCALE_PORT;
				
				mFrontRect.offsetTo(mBox.left + (mBox.width() - mFrontRect.width()) / 2, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.left + (mBox.width() - mBackRect.width()) / 2, mBox.top);
				
				break;
			}
			case LANDSCAPE: {
				mBox.left = iW * PADDING_LAND_LEFT;
				mBox.right = iW * (1 - PADDING_LAND_RIGHT);
				mBox.top = iH * PADDING_LAND_TOP;
				mBox.bottom = iH * (1 - PADDING_LAND_BOTTOM);
				
				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);
				
				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				
				mBackRect.left = mBackRect.left *  BACK_SCALE_LAND;
				mBackRect.top = mBackRect.top *  BACK_SCALE_LAND;
				mBackRect.right = mBackRect.right *  BACK_SCALE_LAND;
				mBackRect.bottom = mBackRect.bottom *  BACK_SCALE_LAND;
				
				// In landscape the front item sits at the lower left of the box and the back item
				// at the upper right.
				mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top);
				
				break;
			}
			default: throw new IllegalStateException();
		}
		
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		// Cached bitmaps were rendered at the old size, so a change of mode or item size drops
		// them and onDraw builds them again.
		if (mViewStore != null && (oldMode != mMode || oldW != mItemWidth || oldH != mItemHeight)) {
			mViewStore.views.clear();
		}
	}
	
	@Override 
	public boolean onDown(MotionEvent e) {
		// Returning true lets the GestureDetector keep receiving this gesture, so onScroll gets
		// reported.
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		float old = mZOffs;
		if (mMode == MODE.PORTRAIT) {
			// distanceY is the previous minus the current position, so dragging down raises
			// mZOffs. At 0.5, a 200 px drag moves one item. It is clamped between the first and last item.
			mZOffs -= SCROLL_SPEED_MULT * distanceY;
			if (mCtrl != null && mZOffs > (mCtrl.qcfGetItemCount() - 1) * Z_OFFS_PER_ITEM) {
				mZOffs = (mCtrl.qcfGetItemCount() - 1) * Z_OFFS_PER_ITEM;
			}
			if (mZOffs < 0) {
				mZOffs = 0;
			}
			if (old != mZOffs) {
				postInvalidate();
			}
		} else {
			// Dragging left or down advances: a 100 px drag to the left adds 0.5 * 100 / 2 = 25, a
			// quarter item.
			mZOffs += SCROLL_SPEED_MULT * (distanceX - distanceY) / 2;
			if (mCtrl != null && mZOffs > (mCtrl.qcfGetItemCount() - 1) * Z_OFFS_PER_ITEM) {
				mZOffs = (mCtrl.qcfGetItemCount() - 1) * Z_OFFS_PER_ITEM;
			}
			if (mZOffs < 0) {
				mZOffs = 0;
			}
			if (old != mZOffs) {
				postInvalidate();
			}
		}
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGest.onTouchEvent(event);
	}
	
	/**
	 * Does nothing until a controller is set, which keeps onDraw from running its body.
	 */
	protected void recalc() {
		if (mCtrl == null) return;
		mMaxScrollPx = mCtrl.qcfGetItemCount() * mScrollPxPerItem;
		
		// Example: 3 visible items out of 10 gives capacity 6, while one frame draws at most 4
		// items (the visible count + 1).
		mViewStore = new ViewStore(Math.min(mCtrl.qcfGetVisibleItemCount() * 2, mCtrl.qcfGetItemCount()));
		mFirstDrawnOffsetTrans = mCtrl.qcfGetVisibleItemCount();
		mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans - 1;
	}
	
	public void setController(QueCoverController ctrl) {
		this.mCtrl = ctrl;
		recalc();
		invalidate();
	}
	
	protected void postNextAnimRedraw() {
	}
	
	/**
	 * Only affects views fetched or re-bound afterwards, and which entry gets evicted.
	 */
	public void setSelected(int position) {
		mSelected = position;
		invalidate();
	}
	public int getSelected() {
		return mSelected;
	}
	
	/**
	 * Supplies the item count, how many items show at once and the view for each position;
	 * qcfGetView receives an old view to refill, or null when a new one is needed.
	 */
	public abstract static class QueCoverController {
		public abstract int qcfGetItemCount();
		public int qcfGetMaxVisibleNavItemsCount() {
			return qcfGetItemCount();
		}
		public abstract int qcfGetVisibleItemCount();
		public abstract View qcfGetView(int position, MODE mode, boolean isSelected, View recycle, ViewGroup itemParent);
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}
	
	protected static int getPerc(int outOf, float perc) {
		return getPerc(outOf,perc, 0);
	}
	/**
	 * Percentage of outOf, rounded: getPerc(200, 15) gives 30.
	 */
	protected static int getPerc(int outOf, float perc, int minSize) {
		return Math.round(outOf * perc / 100f);
	}
	
	protected RectF mFrontRect = new RectF();
	protected RectF mBackRect = new RectF();
	protected RectF mBox = new RectF();
	
	protected Rect mDrawSrcRect = new Rect();
	
	/**
	 * Every constructor calls this; it sets the default fractions and creates the gesture detector
	 * that onTouchEvent relies on.
	 */
	protected void init() {
		PADDING_PORT_LEFT	= 0.15f;
		PADDING_PORT_TOP	= 0.1f;
		PADDING_PORT_RIGHT	= 0.15f;
		PADDING_PORT_BOTTOM	= 0.2f;
		
		PADDING_LAND_LEFT = 0.15f;
		PADDING_LAND_TOP	= 0.05f;
		PADDING_LAND_RIGHT	= 0.1f;
		PADDING_LAND_BOTTOM	= 0.05f;
		
		FRONT_SIZE_W_PORT	= 1.0f;
		FRONT_SIZE_H_PORT	= 0.75f;
		
		FRONT_SIZE_W_LAND	= 0.6f;
		FRONT_SIZE_H_LAND	= 0.6f;
		
		BACK_SCALE_PORT		= 0.6f;
		BACK_SCALE_LAND		= 0.6f;

		BACK_ALPHA			= 0.4f;
		
		SCROLL_SPEED_MULT 	= 0.5f;
		
		mGest = new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}
	
	protected boolean mMoving = false;
	
    public CopyOfQueCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CopyOfQueCoverFlow(Context context) {
        super(context);
        init();
    }
}
