/*
 * Span lookup that makes the first position fill a whole row when the adapter reports view type 7
 * there; every other position takes one column.
 */
package com.qihoo.gallery.photo;

import android.support.v7.widget.GridLayoutManager;

class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    final PhotoListFragment fragment;
    final PhotoListAdapter adapter;

    HeaderSpanSizeLookup(PhotoListFragment fragment, PhotoListAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
          if(position == 0 && adapter.getItemViewType(position) == 7){
            return fragment.spanCount;
        }
        return 1;
    }
}
