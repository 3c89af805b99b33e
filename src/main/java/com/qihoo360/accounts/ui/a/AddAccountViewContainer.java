/*
 * Hands the login pages the activity's state: the typed account with the initial user as fallback,
 * the auth config, the activity as both listeners, its page views, and page switching through
 * AddAccountActivity.openPage.
 */
package com.qihoo360.accounts.ui.a;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.base.utils.PhoneChecker;
import com.qihoo360.accounts.ui.view.AuthListener;
import com.qihoo360.accounts.ui.view.RegisterListener;
import com.qihoo360.accounts.ui.view.ViewContainer;

/** AddAccountActivity's side of the pages: the account typed, its credentials and page switching. */
final class AddAccountViewContainer implements ViewContainer {
    private final AddAccountActivity activity;
    private String account;

    AddAccountViewContainer(AddAccountActivity activity) {
        this.activity = activity;
    }

    public String getAccount() {
        // Until setAccount stores a value, or after it stores null, the initial user stands in,
        // and with none the empty string does.
        if (account == null) {
            return activity.initUser == null ? "" : activity.initUser;
        }
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPhone() {
        // Only a valid mobile number is returned, trimmed: " 13812345678 " gives "13812345678",
        // while an email gives "".
        String acc = getAccount().trim();
        return PhoneChecker.check(acc) == 0 ? acc : "";
    }

    public String getInitAccount() {
        // This is the reverse preference of getAccount: a non-empty initial user wins over any
        // typed account.
        return TextUtils.isEmpty(activity.initUser) ? getAccount() : activity.initUser;
    }

    public AuthConfig getClientAuthKey() {
        return activity.authParams;
    }

    public Looper getLooper() {
        return activity.getMainLooper();
    }

    public AuthListener getListener() {
        return activity;
    }

    public RegisterListener getRegisterListener() {
        return activity;
    }

    public void showView(int page) {
        AddAccountActivity.openPage(activity, page);
    }

    /** Up-line SMS registration needs the multi-SIM page, which only an explicit request enables. */
    public boolean canRegisterByUpSms() {
        return activity.multiSimRequired;
    }

    /**
     * Captcha steps are never turned off by this container.
     */
    public boolean isCaptchaDisabled() {
        return false;
    }

    public View getLoginView() {
        return activity.loginView;
    }

    public View getEmailActiveView() {
        return activity.registerEmailActiveView;
    }

    public View getDownSmsCaptchaView() {
        return activity.registerDownSmsCaptchaView;
    }

    public View getFindPwdByMobileView() {
        return activity.findPwdByMobileView;
    }

    public View getFindPwdCaptchaView() {
        return activity.findPwdByMobileCaptchaView;
    }
}
