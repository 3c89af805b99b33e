/*
 * Memoizes item offsets per adapter position, so a subclass's computeOffsets runs once per
 * position. The cache holds until clearCache, which must be called whenever the items at positions
 * change.
 */
package com.qihoo.gallery.ui.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * Item decoration that computes each adapter position's offsets once and reuses them until
 * clearCache is called (the list's models changed).
 */
public abstract class CachedOffsetDecoration extends RecyclerView.ItemDecoration {

    private final SparseArray<Rect> offsets = new SparseArray<Rect>();

    public abstract void computeOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position (-1) is neither read from nor stored in the cache; it is
        // computed fresh each time.
        Rect cached = position < 0 ? null : offsets.get(position);
        if (cached != null) {
            outRect.set(cached);
            return;
        }
        computeOffsets(outRect, view, parent, state);
        if (position >= 0) {
            // A copy is stored because outRect belongs to the caller and may change after this
            // returns.
            offsets.put(position, new Rect(outRect));
        }
    }

    public void clearCache() {
        offsets.clear();
    }
}
