/*
 * Handler that turns message codes into UI work on its looper's thread. Code 1 copies the video's
 * current position into the elapsed-time text and the seek bar, and code 2 hides the controls.
 * Other codes are ignored.
 */
package com.qihoo.gallery.video.player;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler {
    final VideoPlayActivity activity;

    ProgressHandler(VideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                // A position of 0 or below is shown as 00:00 with an empty bar instead of being
                // formatted.
                if (activity.videoView.getCurrentPosition() > 0)
                {
                    activity.playTimeText.setText(activity.formatTime(activity.videoView.getCurrentPosition()));
                    activity.seekBar.setProgress(activity.videoView.getCurrentPosition());
                } else {
                    activity.playTimeText.setText("00:00");
                    activity.seekBar.setProgress(0);
                }
                break;
            case 2:
                activity.hideControls();
                break;
        }
    }
}
