/*
 * Turns the horizontal ViewPager into a vertical one. Touch coordinates are mapped across axes
 * before the base class sees them, and a page transformer moves pages vertically instead of
 * sideways. Interception swaps the axes and then swaps them back, because the same event object
 * continues on to child views afterwards. onTouchEvent passes the swapped event on without
 * restoring it.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        setPageTransformer(true, new SlidePageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new SlidePageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Swap x and y axes of touch event.
     */
    private MotionEvent swapAxes(MotionEvent ev) {
        // The swap scales by the view's size, so applying it twice restores the point. Example in
        // a 200x400 view: (50, 300) becomes (300/400*200, 50/200*400) = (150, 100). Swapping again
        // gives (100/400*200, 150/200*400) = (50, 300).
        final float ww = getWidth();
        final float hh = getHeight();
        ev.setLocation(ev.getY() / hh * ww, ev.getX() / ww * hh);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // swap axes
        swapAxes(ev);

        final boolean returnValue = super.onInterceptTouchEvent(ev);

        // swap back
        swapAxes(ev);

        return returnValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapAxes(ev));
    }

    private class SlidePageTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // Pages more than one page away are hidden.
            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 1) {
                view.setAlpha(1);
                // The negative x translation cancels the base class's sideways slide. The y
                // translation then places a page one height below at position 1 and one height
                // above at -1.
                view.setTranslationX(view.getWidth() * -position);
                view.setTranslationY(position * view.getHeight());
            } else {
                view.setAlpha(0);
            }
        }
    }
}
