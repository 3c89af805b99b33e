/*
 * Hides the home activity's notify bar by setting it to GONE whenever this runnable is run.
 */
package com.qihoo.gallery.home;

import android.view.View;

class HideViewRunnable implements Runnable {
    final HomePageActivity activity;

    HideViewRunnable(HomePageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.notifyBarView.setVisibility(View.GONE);
    }
}
