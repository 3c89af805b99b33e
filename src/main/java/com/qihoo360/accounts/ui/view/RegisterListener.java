package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.api.auth.model.AuthResult;

/** The screen host's answer to a finished registration. */
public interface RegisterListener {
    void onRegisterSuccess(AuthResult result);

    /**
     * Called with the error's type, code and message when a registration fails.
     */
    void onRegisterError(int errorType, int errorCode, String errorMessage);
}
