/*
 * Two outcomes of a plain RPC call. The error path also carries a UserDetailResult, so the caller
 * can read whatever answer came with the error.
 */
package com.qihoo360.accounts.api.auth.callback;

import com.qihoo360.accounts.api.auth.listener.AuthListener;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

/** Result of a plain RPC call (AuthClient.request). */
public interface AuthMobileCallback extends AuthListener {
    void onSuccess(UserDetailResult result);

    void onError(int errorType, int errorCode, String errorMessage, UserDetailResult result);
}
