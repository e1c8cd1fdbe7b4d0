/*
 * Turns Android gesture callbacks into swipe and tap calls on an optional GestureListener, doing
 * nothing when no listener is set. Every handler returns false, so the events are not consumed.
 */
package com.obnomex.baseapp.logic;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SimpleGestureDetector extends GestureDetector.SimpleOnGestureListener {
	public static final String TAG = SimpleGestureDetector.class.getSimpleName();

	public SimpleGestureDetector() {
	}

	public SimpleGestureDetector(GestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onDoubleTap();
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float diffAbsX = Math.abs(e1.getX() - e2.getX());
		float diffAbsY = Math.abs(e1.getY() - e2.getY());

		if (diffAbsX >= 350 && diffAbsX <= 3000) {
			if (e1.getX() - e2.getX() > 0) {
				if (gestureListener != null) {
					gestureListener.onSwipeLeft();
				}
			} else {
				if (gestureListener != null) {
					gestureListener.onSwipeRight();
				}
			}
		}

		if (diffAbsY >= 350 && diffAbsY <= 3000) {
			if (e1.getY() - e2.getY() > 0) {
				if (gestureListener != null) {
					gestureListener.onSwipeUp();
				}
			} else {
				if (gestureListener != null) {
					gestureListener.onSwipeDown();
				}
			}
		}
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onSingleTap();
		}
		return false;
	}

	private GestureListener gestureListener;

	public void setGestureListener(GestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}

	public interface GestureListener {
		void onSwipeLeft();
		void onSwipeRight();
		void onSwipeUp();
		void onSwipeDown();
		void onSingleTap();
		void onDoubleTap();
	}
}
