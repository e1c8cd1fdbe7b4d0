/*
 * Adds horizontal offsets to single-span grid cells: the first column of each row gets full
 * spacing on the left and half on the right, every other column half left and full right. The
 * column comes from the position minus the number of wide items before it, and wide items get no
 * offset. A missing span lookup leaves the offsets unchanged.
 */
package com.obnomex.baseapp.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration3 extends RecyclerView.ItemDecoration {
    public static final String TAG = "GridSpacingItemDecoration3";
    private int spanCount;
    private int spacing;

    public GridSpacingItemDecoration3(int spanCount, int spacing) {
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

        // A span size above 1 marks a wide item, which keeps the default offsets.
        int spanSize = lookup.getSpanSize(position);
        lookup.getSpanIndex(position, spanCount);

        if (spanSize > 1) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        int span = 0;

        // Counts the wide items before this position; each call walks all earlier positions.
        for (int i = 0; i < position; i++) {
            if (lookup.getSpanSize(i) > 1)
                span++;
        }

        // With spanCount 2, spacing 16 and wide items at 0 and 3, position 5 gives (5 - 2) % 2 =
        // 1, so left 8 and right 16.
        if ((position - span) % spanCount == 0) {
            outRect.left = spacing;
            outRect.right = spacing / 2;
        } else {
            outRect.left = spacing / 2;
            outRect.right = spacing;
        }

    }
}
