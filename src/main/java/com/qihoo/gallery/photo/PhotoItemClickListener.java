/*
 * Forwards a click on a photo item to the PhotoClickCallback with the holder's check box and its
 * current adapter position; it does nothing when there is no callback.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.photo.base.PhotoClickCallback;

class PhotoItemClickListener implements View.OnClickListener {

    final PhotoListAdapter.PhotoViewHolder holder;
    final PhotoClickCallback listener;

    PhotoItemClickListener(PhotoListAdapter.PhotoViewHolder holder, PhotoClickCallback listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The position is read at click time, so it reflects items inserted or removed after
            // binding.
            listener.onItemClick(holder.checkBox, holder.getAdapterPosition());
        }
    }
}
