/*
 * Forwards a tap on a row's thumbnail to the adapter's item click callback, passing the image view
 * and the row's position.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.data.Model.BaseMode;

class ItemClickListener implements View.OnClickListener {

    final PhotoListAdapter.PhotoViewHolder holder;
    final BaseMode mode;
    final PhotoListAdapter adapter;

    ItemClickListener(PhotoListAdapter adapter, PhotoListAdapter.PhotoViewHolder holder, BaseMode mode) {

        this.adapter = adapter;
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (adapter.itemClickListener != null) {
            // The position is looked up at tap time with indexOf, which returns -1 if the mode has
            // left the list.
            adapter.itemClickListener.onItemClick(holder.imageView, adapter.modes.indexOf(mode));
        }
    }

}
