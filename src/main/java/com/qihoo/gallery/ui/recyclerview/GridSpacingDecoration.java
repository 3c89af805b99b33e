/*
 * Spaces grid cells evenly by splitting each gap between neighboring columns, so every cell gets
 * the same total horizontal inset. The column and the first row are derived from the adapter
 * position.
 */
package com.qihoo.gallery.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of a grid of spanCount columns; with includeEdge the outer edges
 * get the same spacing.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }
        // Column is position mod spanCount, and the first row is the first spanCount positions;
        // this assumes every item spans exactly one column.
        setOffsets(outRect, position % spanCount, position < spanCount, spanCount, spacing, includeEdge);
    }

    static void setOffsets(Rect outRect, int column, boolean firstRow, int spanCount, int spacing, boolean includeEdge) {
        if (includeEdge) {
            // Integer division. Example with spanCount 3, spacing 30 and edges: column 0 gets left
            // 30 and right 10, column 1 gets 20 and 20, and column 2 gets 10 and 30. Each inner
            // gap is 30 and the outer edges are 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            outRect.top = firstRow ? spacing : 0;
            outRect.bottom = spacing;
        } else {
            // Same example without edges: column 0 gets left 0 and right 20, column 1 gets 10 and
            // 10, and column 2 gets 20 and 0. Gaps stay 30 and the outer edges are 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Vertical spacing goes above every row except the first, and nothing goes below.
            outRect.top = firstRow ? 0 : spacing;
            outRect.bottom = 0;
        }
    }
}
