package com.qihoo360.accounts.api.auth.callback;

import com.qihoo360.accounts.api.auth.model.AuthResult;

/** Result of DownSmsRegister: the server sends an SMS code, the account is made with it. */
public interface DownSmsRegisterCallback {
    /**
     * result is built from the "user" object of CommonAccount.regByMobile.
     */
    void onSuccess(AuthResult result);

    /**
     * Reports failures of both the code request and the commit.
     */
    void onError(int errorType, int errorCode, String errorMessage);

    void onNeedVerify();

    void onVerifyError(int errorType, int errorCode, String errorMessage);

    /** The SMS code was sent; the code has to be entered. */
    void onNeedCaptcha();

    /** The entered SMS code was wrong. */
    void onCaptchaError(boolean reenter);
}
