/*
 * Works like PhotoItemClickListener but passes the holder's image view, not its check box, to the
 * PhotoClickCallback along with the current adapter position.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.photo.base.PhotoClickCallback;

class PhotoMoreClickListener implements View.OnClickListener {

    final PhotoListAdapter.PhotoViewHolder holder;
    final PhotoClickCallback listener;

    PhotoMoreClickListener(PhotoListAdapter.PhotoViewHolder holder, PhotoClickCallback listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(holder.imageView, holder.getAdapterPosition());
        }
    }
}
