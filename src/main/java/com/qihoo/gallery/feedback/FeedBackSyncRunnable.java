/*
 * Runnable that tells the activity's feedback agent to upload its current user info.
 */
package com.qihoo.gallery.feedback;

class FeedBackSyncRunnable implements Runnable {
    final FeedBackActivity activity;

    FeedBackSyncRunnable(FeedBackActivity feedBackActivity) {
        activity = feedBackActivity;
    }

    @Override
    public void run() {
        this.activity.feedbackAgent.updateUserInfo();
    }
}
