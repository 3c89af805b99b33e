/*
 * Slides grid items in from an offset to their resting place, laid out as a three-column grid.
 * Header items of a PhotoListAdapter (view types 6 and 7) start from the full offset. Every other
 * item starts from that offset reduced by its column and row distance, so cells nearer the origin
 * move less.
 */
package com.qihoo.gallery.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qihoo.gallery.helper.Dimens;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.photo.PhotoListAdapter;

public class GridAnimatedAdapter extends AnimatedAdapter {
    private int offsetX, offsetY;
    private int itemSpacing;
    private RecyclerView.Adapter adapter;
    boolean headerOffsetApplied = false;

    /**
     * Note the parameter order: offsetY comes before offsetX.
     */
    public GridAnimatedAdapter(RecyclerView.Adapter wrappedAdapter, RecyclerView.LayoutManager layoutManager, int offsetY, int offsetX) {
        super(wrappedAdapter, layoutManager);
        this.adapter = wrappedAdapter;
        this.offsetX = offsetX;
        // Column width for three columns, used as the step per column and per row.
        this.itemSpacing = GalleryUtils.getColumnWidth(3.0F);
        this.offsetY = offsetY;
    }

    @Override
    protected Animator[] createAnimators(View view, int position) {

        Animator[] animators;
        // header rows (view types 7 and 6) slide in from the full offset
        if(adapter != null && adapter instanceof PhotoListAdapter
                && (adapter.getItemViewType(position) == 7
                || adapter.getItemViewType(position) == 6)) {
            // Once a header has been animated, later positions are shifted down by one so the
            // first cell after it counts as column 0, row 0.
            headerOffsetApplied = true;
            animators = new Animator[] {
                    ObjectAnimator.ofFloat(view, "translationX", offsetX, 0),
                    ObjectAnimator.ofFloat(view, "translationY", offsetY, 0)
            };
        } else {
            if(headerOffsetApplied) {
                position -= 1;
            }
            animators = new Animator[] {
                    ObjectAnimator.ofFloat(view, "translationX", offsetX -  (itemSpacing + Dimens.dp1) * (position % 3), 0),
                    ObjectAnimator.ofFloat(view, "translationY", offsetY - (itemSpacing + Dimens.dp1) * (position / 3), 0)
            };
        }
        return animators;
    }
}
