/*
 * Pushes each child down by the amount given at construction and leaves the other three sides at
 * zero, so RecyclerView reserves that gap above every item.
 */
package com.obnomex.baseapp.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Offsets every child by a fixed top margin.
 */
public class CenterEjectItemDecoration extends RecyclerView.ItemDecoration {

    protected int mTopOffset = 0;

    public CenterEjectItemDecoration(int topOffset) {
        mTopOffset = topOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, mTopOffset, 0, 0);
    }
}
