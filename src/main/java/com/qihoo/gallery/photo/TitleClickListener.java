/*
 * Forwards a tap on a section title to the adapter's item click callback, passing the title view
 * and the title's position.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.data.Model.BaseMode;

class TitleClickListener implements View.OnClickListener{

    final PhotoListAdapter.PhotoViewHolder holder;
    final BaseMode mode;
    final PhotoListAdapter adapter;

    TitleClickListener(PhotoListAdapter adapter, PhotoListAdapter.PhotoViewHolder holder, BaseMode mode) {

        this.adapter = adapter;
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (adapter.itemClickListener != null) {
            // The position is found with indexOf at tap time and is -1 if the mode has left the
            // list.
            adapter.itemClickListener.onItemClick(holder.titleText, adapter.modes.indexOf(mode));
        }
    }

}
