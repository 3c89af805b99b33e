/*
 * Timer task that sends an empty message with code 1 to the activity's UI handler, so the progress
 * refresh runs on that handler's thread instead of the Timer thread.
 */
package com.qihoo.gallery.video.player;

import java.util.TimerTask;

class ProgressTask extends TimerTask {
    final PreparedListener preparedListener;

    ProgressTask(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void run() {
        preparedListener.activity.uiHandler.sendEmptyMessage(1);
    }
}
