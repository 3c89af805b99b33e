package com.qihoo360.accounts.api.auth.callback;

import com.qihoo360.accounts.api.auth.model.AuthResult;

/** Result of EmailRegister. */
public interface RegisterCallback {
    void onSuccess(AuthResult result);

    void onError(int errorType, int errorCode, String errorMessage);

    /**
     * errno 5007: send the request again with a captcha.
     */
    void onNeedCaptcha();

    /**
     * errno 5008: the captcha was wrong.
     */
    void onCaptchaError(int errorType, int errorCode, String errorMessage);

    /** Registered; the account is activated through the link sent to the address (url: mail site). */
    void onNeedEmailActive(String url);
}
