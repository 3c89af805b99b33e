package com.qihoo360.accounts.api.auth.callback;

import com.qihoo360.accounts.api.auth.model.AuthResult;

import org.json.JSONObject;

/** Result of Login.login. */
public interface LoginCallback {
    /**
     * The result's account is the name passed to login().
     */
    void onSuccess(AuthResult result);

    /** extra holds the answer, e.g. "restTimes" with errno 5009. */
    void onError(int errorType, int errorCode, String errorMessage, JSONObject extra);

    /** The email account is registered but not yet activated. */
    void onNeedEmailActive();
}
