/*
 * Hides a view holder's blue layout when clicked and records under "pre_blue_layout_showed" that
 * it has been shown, which is the same key BlueLayoutShowTask sets.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.prefs.GalleryPrefs;

class BlueLayoutCloseListener implements View.OnClickListener {

    final PhotoListAdapter.PhotoViewHolder holder;

    BlueLayoutCloseListener(PhotoListAdapter.PhotoViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.blueLayout.setVisibility(View.GONE);
        GalleryPrefs.putBoolean("pre_blue_layout_showed", true);
    }
}
