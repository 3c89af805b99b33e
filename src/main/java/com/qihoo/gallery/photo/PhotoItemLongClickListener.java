/*
 * Forwards a long press on a photo item to the PhotoLongClickCallback with the holder's image view
 * and its current adapter position.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.photo.base.PhotoLongClickCallback;

class PhotoItemLongClickListener implements View.OnLongClickListener {

    final PhotoListAdapter.PhotoViewHolder holder;
    final PhotoLongClickCallback listener;

    PhotoItemLongClickListener(PhotoListAdapter.PhotoViewHolder holder, PhotoLongClickCallback listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        // The callback is not null-checked here, unlike in the click listeners, so it must be set.
        listener.onItemLongClick(holder.imageView, holder.getAdapterPosition());
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
