package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.model.AuthResult;

/** The screen host's answer to a finished login. */
public interface AuthListener {
    void onAuthSuccess(AuthResult result);

    /**
     * Called with the error's type, code and message when a login fails.
     */
    void onAuthError(int errorType, int errorCode, String errorMessage);

    /** True when the page shall still show the error itself. */
    boolean handleAuthError(int errorType, int errorCode, String errorMessage);
}
