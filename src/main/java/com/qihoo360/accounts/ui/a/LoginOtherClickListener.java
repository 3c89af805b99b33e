package com.qihoo360.accounts.ui.a;

import android.view.View;

import com.qihoo360.accounts.login.UserLoginManager;

/** "Log in with another account": the login screen instead of the list. */
class LoginOtherClickListener implements View.OnClickListener {
    private final SelectAccountActivity activity;

    LoginOtherClickListener(SelectAccountActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        UserLoginManager.getInstance().openLoginPage(activity);
        // Finished after opening the login page, so Back does not return to the list.
        activity.finish();
    }
}
