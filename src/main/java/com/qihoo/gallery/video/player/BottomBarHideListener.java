/*
 * Animation listener that sets the activity's bottom control bar to GONE once the animation it is
 * attached to ends.
 */
package com.qihoo.gallery.video.player;

import android.view.View;
import android.view.animation.Animation;

class BottomBarHideListener extends VideoPlayActivity.EmptyAnimationListener {
    final VideoPlayActivity activity;

    BottomBarHideListener(VideoPlayActivity activity) {
        // EmptyAnimationListener is an inner class of VideoPlayActivity, so its constructor needs
        // this qualified super call to bind the enclosing activity.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        activity.bottomLayout.setVisibility(View.GONE);
    }
}
