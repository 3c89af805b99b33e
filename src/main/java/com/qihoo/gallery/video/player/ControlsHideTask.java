/*
 * Runnable that hides the player controls; PreparedListener posts it on the UI handler with a 5000
 * ms delay.
 */
package com.qihoo.gallery.video.player;

class ControlsHideTask implements Runnable {
    final VideoPlayActivity activity;

    ControlsHideTask(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideControls();
    }
}
