/*
 * After a layout pass, works out how many leading grid items fit on screen plus one extra row,
 * hands that limit to an AnimatedAdapter, and then unregisters itself.
 */
package com.qihoo.gallery.photo;

import android.view.ViewTreeObserver;

import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.ui.AnimatedAdapter;
import com.qihoo.utils.DrawableUtils;

class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PhotoListFragment fragment;

    SpanCountLayoutListener(PhotoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        final int height = fragment.recyclerView.getMeasuredHeight();
        // With a height of 1000, a column width of 300 and spanCount 3: 1000/300 is 3, plus one is
        // 4, times 3 gives 12, capped at the item count.
        int maxAnimatedPosition = Math.min(fragment.photoAdapter.getItemCount(), (1 + height / GalleryUtils.getColumnWidth((float) fragment.spanCount)) * fragment.spanCount);
        if(fragment.isFromFace()){
            // When coming from face, the limit drops by one row and never goes below zero, so 12
            // becomes 9.
            maxAnimatedPosition = Math.max(maxAnimatedPosition - fragment.spanCount, 0);
        }
        if(fragment.adapter != null && fragment.adapter instanceof AnimatedAdapter) {
            ((AnimatedAdapter) fragment.adapter).setMaxAnimatedPosition(maxAnimatedPosition);
            // Removal happens only after the limit is set, so with any other adapter the listener
            // keeps running on each layout pass.
            DrawableUtils.removeOnGlobalLayoutListener(fragment.recyclerView.getViewTreeObserver(),this);
        }
    }
}
