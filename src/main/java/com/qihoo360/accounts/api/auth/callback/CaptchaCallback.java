/*
 * Receives the outcome of CaptchaFetcher.fetch(): either the captcha or just the server's errno.
 */
package com.qihoo360.accounts.api.auth.callback;

import com.qihoo360.accounts.api.auth.model.CaptchaData;

public interface CaptchaCallback {
    void onSuccess(CaptchaData captcha);

    void onError(int errorCode);
}
