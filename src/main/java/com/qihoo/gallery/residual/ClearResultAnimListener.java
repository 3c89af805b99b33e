/*
 * Reveals the clean-up result once the success icon's entry animation ends: the title and count
 * views, which were hidden as invisible before the animation, are made visible, and the count line
 * is filled in.
 */
package com.qihoo.gallery.residual;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.qihoo.gallery.R;

class ClearResultAnimListener implements Animation.AnimationListener {

    final ResidualClearFragment fragment;
    final TextView titleText;
    final TextView countText;

    ClearResultAnimListener(ResidualClearFragment fragment, TextView titleText, TextView countText) {
        this.fragment = fragment;
        this.titleText = titleText;
        this.countText = countText;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        titleText.setVisibility(View.VISIBLE);
        countText.setVisibility(View.VISIBLE);

        // deletedCount is read at animation end, so it shows the final number of items deleted in
        // the last run.
        countText.setText(String.format(
                fragment.getString(R.string.residual_clear_result_detail),
                fragment.deletedCount
        ));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
