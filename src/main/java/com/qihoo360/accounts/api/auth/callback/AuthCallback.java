package com.qihoo360.accounts.api.auth.callback;

import com.qihoo360.accounts.api.auth.listener.AuthListener;
import com.qihoo360.accounts.api.auth.model.AuthResult;

/** Result of signing in with Q/T (AuthClient.refresh). */
public interface AuthCallback extends AuthListener {
    void onRefreshSuccess(AuthResult result);

    /**
     * Also receives transport failures (errno -1 or HTTP status) and errno 0 answers without
     * "user".
     */
    void onRefreshError(int errorType, int errorCode, String errorMessage);

    /** The Q/T pair is no longer accepted. */
    void onInvalidQT(String errorMessage);
}
