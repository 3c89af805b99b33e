package com.qihoo360.accounts.api.auth.callback;

import com.qihoo360.accounts.api.auth.model.AuthResult;

/** Result of registering by a phone-sent (up-line) SMS. */
public interface UpSmsRegisterCallback {
    void onSuccess(AuthResult result);

    /**
     * url comes before errorMessage; implementations must keep this order.
     */
    void onError(int errorType, int errorCode, String url, String errorMessage);
}
