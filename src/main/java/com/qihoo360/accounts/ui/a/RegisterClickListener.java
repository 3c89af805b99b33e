package com.qihoo360.accounts.ui.a;

import android.view.View;

import com.qihoo360.accounts.login.UserLoginManager;

/** "Register": the login screen, whose first page offers registration. */
final class RegisterClickListener implements View.OnClickListener {
    private final SelectAccountActivity activity;

    RegisterClickListener(SelectAccountActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        UserLoginManager.getInstance().openLoginPage(activity);
        activity.finish();
    }
}
