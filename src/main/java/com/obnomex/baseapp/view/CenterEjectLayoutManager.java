/*
 * Scaling is recomputed after each horizontal scroll step from each child's decorated midpoint,
 * while onLayoutCompleted sets every child to the resting 0.85 scale. The eject effect works on
 * translationY. A drag start moves children down by mEjectOffset, and going idle moves the child
 * nearest the center back up by the same amount.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal LayoutManager that scales items by their distance from the center,
 * moves them down while dragging and lifts the centered item again when idle.
 */
public class CenterEjectLayoutManager extends LinearLayoutManager {

    public static final String TAG = "CenterEjectLayoutManager";
    private float mEjectOffset = 0;

    public CenterEjectLayoutManager(Context context, boolean reverseLayout, int ejectOffset) {
        super(context, HORIZONTAL, reverseLayout);
        mEjectOffset = ejectOffset;
    }


    /**
     * Compares each child's center, including any translation in getX, with half the RecyclerView
     * width and returns the closest child's index. With no children it returns 0.
     */
    public int findCenterViewIndex() {
        int count = getChildCount();
        int closestChildIndex = 0;

        int recyclerCenter = getWidth() / 2;
        int minDistance = Integer.MAX_VALUE;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childCenter = (int) (child.getX() + (child.getWidth() / 2));
            int newDistance = Math.abs(recyclerCenter - childCenter);
            if (newDistance < minDistance) {
                minDistance = newDistance;
                closestChildIndex = i;
            }
        }

        return closestChildIndex;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(0.85f);
            child.setScaleY(0.85f);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        // Only children whose translation is still below the offset move, so a child already at
        // the offset is not pushed further.
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) { // Eject item
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getTranslationY() < mEjectOffset)
                    child.animate().translationYBy(mEjectOffset).setDuration(100);
            }
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) { // Return ejected item
            int centerIndex = findCenterViewIndex();
            View child = getChildAt(centerIndex);
            if (child.getTranslationY() > 0.1f) { // Account for rounding errors
                child.animate().translationYBy(-mEjectOffset).setDuration(100);
            }
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The constructor fixes HORIZONTAL. A vertical orientation set later scrolls by nothing
        // here.
        if (getOrientation() == HORIZONTAL) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            // Scale falls linearly from 1 at the center to 0.85 at a quarter of the half-width,
            // and stays 0.85 beyond that. For a width of 1000, d1 is 125, and a child 62.5 px off
            // center gets 1 − 0.15 × 0.5 = 0.925.
            float midpoint = getWidth() / 2f;
            float d0 = 0f;
            float d1 = 0.25f * midpoint;
            float s0 = 1f;
            float s1 = 0.85f;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMidpoint =
                        (getDecoratedRight(child) + getDecoratedLeft(child)) / 2f;
                float d = Math.min(d1, Math.abs(midpoint - childMidpoint));
                float scale = s0 + (s1 - s0) * (d - d0) / (d1 - d0);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        } else {
            return 0;
        }
    }
}
