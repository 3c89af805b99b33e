/*
 * A GridLayoutManager with its span count fixed at construction; its measure pass only defers to
 * the superclass, so layout matches the plain grid manager.
 */
package com.qihoo.gallery.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class CustomGridLayoutManager extends GridLayoutManager {
    private final int[] spanSizes = new int[2];

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }
}
