package com.qihoo.gallery.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid spacing for a list of sections: a title row (view type 0) spans the width and gets no
 * spacing, and the cells after it count their columns from the title.
 */
public class SectionSpacingDecoration extends RecyclerView.ItemDecoration {

    private static final int TYPE_TITLE = 0;

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public SectionSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (position < 0 || adapter == null || adapter.getItemViewType(position) == TYPE_TITLE) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // Walks back to the nearest title; with none, titlePosition ends at -1 and index equals
        // position.
        int titlePosition = position - 1;
        while (titlePosition >= 0 && adapter.getItemViewType(titlePosition) != TYPE_TITLE) {
            titlePosition--;
        }
        // A title at 4 and a cell at 9 give index 4, so with spanCount 3 the cell is column 1 of
        // the section's second row.
        int index = position - titlePosition - 1;
        GridSpacingDecoration.setOffsets(outRect, index % spanCount, index < spanCount, spanCount, spacing, includeEdge);
    }
}
