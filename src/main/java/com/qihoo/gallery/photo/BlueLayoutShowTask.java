/*
 * Runnable that marks the blue layout as shown in preferences, then switches a holder's blue views
 * to their loaded state: it shows the button, sets a hook icon and a loaded title, and writes a
 * summary built from the stored average picture size.
 */
package com.qihoo.gallery.photo;

import android.view.View;

import com.qihoo.gallery.R;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.PreferenceUtils;

class BlueLayoutShowTask implements Runnable {

    final PhotoListAdapter.PhotoViewHolder holder;
    final PhotoListAdapter adapter;

    BlueLayoutShowTask(PhotoListAdapter adapter, PhotoListAdapter.PhotoViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void run() {
        // The flag is written before the null check, so it is set even when no views get updated.
        GalleryPrefs.putBoolean("pre_blue_layout_showed", true);
        if (holder != null && holder.blueText != null) {
            try {
                holder.blueButton.setVisibility(View.VISIBLE);
                holder.circleCenter.setImageResource(R.mipmap.hook);
                holder.blueText.setText(R.string.blue_title_loaded);
                // Reads the stored average as a Long, defaulting to 100, and multiplies it by six;
                // for example, a stored 100 puts 600 into the summary string.
                int averageSize = ((Long) PreferenceUtils.getValue("sp_key_average_pic_size", Long.valueOf(100L))).intValue() * 6;

                holder.blueSummary.setText(AppContext.getAppContext().getString(R.string.blue_summary_loaded, averageSize));
            } catch (Exception e) {

            }
        }
    }
}
