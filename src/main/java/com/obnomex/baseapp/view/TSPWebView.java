/*
 * WebView that competes with a scrolling parent for touch gestures. Each touch down asks the
 * parent not to intercept, and each over-scroll callback hands interception back to it. Every
 * touch event is reported as consumed.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TSPWebView extends WebView {

    public TSPWebView(Context context) {
        super(context);
    }

    public TSPWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TSPWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TSPWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Interception is released before super runs, whether or not the scroll was clamped, so
        // the parent may take over the gesture from this point.
        getParent().requestDisallowInterceptTouchEvent(false);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Do not forget to call super()
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always reports the event as consumed, whatever super returned, so the rest of the
        // gesture keeps arriving here.
        return true;
    }
}
