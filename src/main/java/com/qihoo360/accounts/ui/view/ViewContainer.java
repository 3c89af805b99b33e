package com.qihoo360.accounts.ui.view;

import android.os.Looper;
import android.view.View;

import com.qihoo360.accounts.api.auth.config.AuthConfig;

/**
 * What the account pages ask of the screen that holds them: the account typed so far, the app's
 * credentials, the other pages, and switching pages (0 login, 1 email registration, 2 up-SMS,
 * 3 down-SMS registration, 4 SMS code, 5 email activation, 6-8 find password, 10 account name).
 */
public interface ViewContainer {
    String getAccount();

    void setAccount(String account);

    String getPhone();

    String getInitAccount();

    AuthConfig getClientAuthKey();

    Looper getLooper();

    AuthListener getListener();

    RegisterListener getRegisterListener();

    /**
     * The page is one of the numbers listed in the type comment.
     */
    void showView(int page);

    boolean canRegisterByUpSms();

    boolean isCaptchaDisabled();

    View getLoginView();

    View getEmailActiveView();

    View getDownSmsCaptchaView();

    View getFindPwdByMobileView();

    View getFindPwdCaptchaView();
}
