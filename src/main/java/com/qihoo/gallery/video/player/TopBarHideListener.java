/*
 * Animation listener that sets the activity's top control bar to GONE once the animation it is
 * attached to ends.
 */
package com.qihoo.gallery.video.player;

import android.view.View;
import android.view.animation.Animation;

class TopBarHideListener extends VideoPlayActivity.EmptyAnimationListener {
    final VideoPlayActivity activity;

    TopBarHideListener(VideoPlayActivity activity) {
        // EmptyAnimationListener is an inner class of VideoPlayActivity, so this qualified super
        // call supplies its enclosing instance.
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        activity.topLayout.setVisibility(View.GONE);
    }
}
