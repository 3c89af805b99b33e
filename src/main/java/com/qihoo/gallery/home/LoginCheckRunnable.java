/*
 * Checks the account login state when run, and asks the home activity to show its notify bar only
 * if no user is logged in.
 */
package com.qihoo.gallery.home;

import com.qihoo360.accounts.login.UserLoginManager;

class LoginCheckRunnable implements Runnable {
    final HomePageActivity activity;

    LoginCheckRunnable(HomePageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!UserLoginManager.getInstance().isLoggedIn()) {
            activity.showNotifyBar();
        }
    }
}
