/*
 * Forwards a tap on a row's check box to the adapter's item click callback, passing the check box
 * view and the row's position.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.data.Model.BaseMode;

class CheckBoxClickListener implements View.OnClickListener {

    final PhotoListAdapter.PhotoViewHolder holder;
    final BaseMode mode;
    final PhotoListAdapter adapter;

    CheckBoxClickListener(PhotoListAdapter adapter, PhotoListAdapter.PhotoViewHolder holder, BaseMode mode) {

        this.adapter = adapter;
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (adapter.itemClickListener != null) {
            // indexOf finds the mode's position at tap time, so it follows inserts and removals; a
            // mode no longer in the list gives -1.
            adapter.itemClickListener.onItemClick(holder.checkBox, adapter.modes.indexOf(mode));
        }
    }

}
