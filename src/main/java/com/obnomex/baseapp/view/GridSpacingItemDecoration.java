/*
 * Adds left and right offsets to grid cells so that each column loses the same total width; items
 * spanning several columns get no offset. The column comes from the span lookup, or, without one,
 * from the position shifted by spanOffset.
 */
package com.obnomex.baseapp.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public static final String TAG = "GridSpacingItemDecoration";
    private int spanCount;
    private int spacing;
    /**
     * Only read when there is no lookup; it depends on the order in which offsets are requested.
     */
    private int spanOffset = 0;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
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

        if (position == 0) {
            // Restarts the shift when the first item is measured.
            spanOffset = 0;
        }

        GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
        if ((lookup != null) && (lookup.getSpanSize(position) > 1)) {
            super.getItemOffsets(outRect, view, parent, state);

            // A wide item fills a row, so later positions are shifted by spanCount - 1 columns.
            spanOffset += spanCount - 1;

            return;
        }

        int correctedColumn = (lookup != null) ? lookup.getSpanIndex(position, spanCount) : ((position + spanOffset) % spanCount);

        // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right 30/10, 20/20 and
        // 10/30, so every column loses 40.
        outRect.left  = spacing - correctedColumn * spacing / spanCount;
        outRect.right = (correctedColumn + 1) * spacing / spanCount;
    }
}
