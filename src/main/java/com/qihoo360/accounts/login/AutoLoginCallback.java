/*
 * Receives the result of the token refresh that UserLoginManager.autoLoginWithToken starts. A
 * successful refresh is converted into a UserLoginInfo and passed back into loginWithUserInfo with
 * no activity, which continues into the security-info request. An invalid token makes the manager
 * log out if a login is held. A refresh error is only logged, leaving the login state unchanged.
 */
package com.qihoo360.accounts.login;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.api.auth.callback.AuthCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;

final class AutoLoginCallback implements AuthCallback {
    final UserLoginManager manager;

    AutoLoginCallback(UserLoginManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRefreshSuccess(AuthResult userTokenM) {
        try {
            if (Logger.isDebug()) {
                Logger.debug("userLoginManager", "autoLogin onRefreshSuccess UserTokenInfo = " + userTokenM);
            }
            // Any exception from the conversion or from starting the follow-up request is caught
            // and only logged when debug logging is on, so a failed auto-login leaves the current
            // state as it was.
            UserLoginInfo userTokenInfo = manager.convertToLoginInfo(userTokenM);
            manager.loginWithUserInfo(userTokenInfo, null);
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.error("userLoginManager", "autoLogin onRefreshSuccess failed.", e);
            }
        }
    }

    @Override
    public void onInvalidQT(String errorCustomMsg) {
        if (Logger.isDebug()) {
            Logger.debug("userLoginManager", "autoLogin onInvalidQT. errorMsg = " + errorCustomMsg);
        }

        // handleAccountInvalid shows the expiry toast and logs out only when a login is currently
        // held; otherwise this has no effect.
        manager.handleAccountInvalid();
    }

    @Override
    public void onRefreshError(int errorType, int errorNo, String errorMsg) {
        if (Logger.isDebug()) {
            Logger.debug("userLoginManager",
                    "autoLogin onRefreshError.errorType = "
                            + errorType + ", errorCode = " + errorNo + ", errorMsg = " + errorMsg);
        }

    }
}
