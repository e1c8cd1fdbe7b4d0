/*
 * Adds horizontal offsets to single-span grid cells, giving the first column full spacing on the
 * left and half on the right and every other column half left, full right. The column is found by
 * counting the wide items before the position and subtracting them, and items spanning several
 * columns get no offset.
 */
package com.obnomex.baseapp.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration2 extends RecyclerView.ItemDecoration {
    public static final String TAG = "GridSpacingItemDecoration2";
    private int spanCount;
    private int spacing;

    public GridSpacingItemDecoration2(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        int position = parent.getChildAdapterPosition(view);
        GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();

        if (lookup == null)
            return;

        if (lookup.getSpanSize(position) > 1) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        int span = 0;

        // Runs over every earlier position, so the cost grows with the position.
        for (int i = 0; i < position; i++) {
            if (lookup.getSpanSize(i) > 1)
                span++;

        }

        // With spanCount 2, spacing 20 and a wide item at position 0, position 3 gives (3 - 1) % 2
        // = 0, so left 20 and right 10.
        if ((position - span) % spanCount == 0) {
            outRect.left = spacing;
            outRect.right = spacing / 2;
        } else {
            outRect.left = spacing / 2;
            outRect.right = spacing;
        }

    }

}
