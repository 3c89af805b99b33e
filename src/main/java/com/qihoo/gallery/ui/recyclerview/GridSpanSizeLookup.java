package com.qihoo.gallery.ui.recyclerview;

import android.support.v7.widget.GridLayoutManager;

import com.qihoo.gallery.photo.PhotoListAdapter;

/**
 * Default span sizes of the photo grids: a title row (view type 0) fills the row, which holds
 * adapter.itemWidth columns; every other cell takes one span.
 */
public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private static final int TYPE_TITLE = 0;

    private final PhotoListAdapter adapter;

    public GridSpanSizeLookup(PhotoListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        // itemWidth serves as the row's span count; a title fills the row only when it equals the
        // grid's span count.
        return adapter.getItemViewType(position) == TYPE_TITLE ? adapter.itemWidth : 1;
    }
}
