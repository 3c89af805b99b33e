/*
 * Once the media is prepared, sizes the video view to the stream, starts playback and restores any
 * saved position. It then sets the seek bar range and total-time text from the duration and
 * restarts the delayed auto-hide of the controls. Finally it starts a Timer whose ProgressTask
 * asks the UI handler to refresh the elapsed time once a second.
 */
package com.qihoo.gallery.video.player;

import android.media.MediaPlayer;

import java.util.Timer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoPlayActivity activity;

    PreparedListener(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.videoView.setVideoWidth(mp.getVideoWidth());
        activity.videoView.setVideoHeight(mp.getVideoHeight());
        activity.videoView.requestLayout();
        activity.videoView.start();
        // The seek bar's range is the duration, so its progress values are positions on the same
        // scale as getCurrentPosition and seekTo.
        activity.seekBar.setMax(activity.videoView.getDuration());

        // A savedPosition of 0 means start from the beginning, so no seek is done and the UI keeps
        // its initial values.
        if (activity.savedPosition != 0) {
            activity.videoView.seekTo(activity.savedPosition);
            activity.seekBar.setProgress(activity.savedPosition);
            activity.playTimeText.setText(activity.formatTime(activity.savedPosition));
        }
        // Removing first leaves only one pending hide, so the controls hide 5000 ms after this
        // call rather than after an earlier post.
        activity.uiHandler.removeCallbacks(activity.hideControlsTask);
        activity.uiHandler.postDelayed(activity.hideControlsTask, 5000);
        activity.totalTimeText.setText(activity.formatTime(activity.videoView.getDuration()));
        activity.hideTimer = new Timer();
        // Delay 0 and period 1000: the first refresh is queued at once, then one every second
        // until the timer is cancelled.
        activity.hideTimer.schedule(new ProgressTask(this), 0, 1000);
    }
}
