/*
 * Outcome of QEmailActive.sendEmail(). Success carries nothing; an error carries the reply's type,
 * code and message.
 */
package com.qihoo360.accounts.api.auth.callback;

public interface EmailActiveCallback {
    void onSuccess();

    void onError(int errorType, int errorCode, String errorMessage);
}
