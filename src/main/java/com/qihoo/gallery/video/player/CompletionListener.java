/*
 * When playback completes, puts the player UI back to its start state: play icon, 00:00 elapsed
 * time and an empty seek bar. It also cancels the progress timer if one exists.
 */
package com.qihoo.gallery.video.player;

import android.media.MediaPlayer;

import com.qihoo.gallery.R;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoPlayActivity activity;

    CompletionListener(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.playButton.setImageResource(R.mipmap.video_btn_play);
        activity.playTimeText.setText("00:00");
        activity.seekBar.setProgress(0);
        // The timer is created in PreparedListener, so it can still be null if completion arrives
        // before that point.
        if (null != activity.hideTimer) {
            activity.hideTimer.cancel();
        }
    }
}
