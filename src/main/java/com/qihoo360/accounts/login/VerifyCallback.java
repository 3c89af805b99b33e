/*
 * Receives the outcome of the token refresh that SsoLogin.loginWithAccount starts for one account,
 * and every path closes the progress dialog. On success the token result goes to UserLoginManager
 * to complete the login. Error code 1042 updates the account and restarts the account load so the
 * user can choose again. Other errors and an invalid Q/T show the auto-login failure toast.
 */
package com.qihoo360.accounts.login;

import android.app.Activity;
import android.widget.Toast;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.callback.AuthCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;

class VerifyCallback implements AuthCallback {
    final SsoLogin login;

    final QihooAccount account;

    VerifyCallback(SsoLogin login, QihooAccount account) {
        this.login = login;
        this.account = account;
    }

    @Override
    public void onRefreshSuccess(AuthResult authResult) {
        try {
            if (Logger.isDebug()) {
                Logger.debug("SsoLoginUtil", "verifySsoAccount onRefreshSuccess UserTokenInfo = " + authResult);
            }
            login.dismissProgress();

            if (authResult != null) {
                // loginWithTokenInfo gets the context as an Activity only when it is one, and null
                // otherwise.
                Activity act = login.context instanceof Activity ? (Activity) login.context : null;
                UserLoginManager.getInstance().loginWithTokenInfo(authResult, act);
            }
        } catch (Exception e) {
            if (Logger.isDebug()) {
                Logger.error("SsoLoginUtil", "verifySsoAccount onRefreshSuccess failed.", e);
            }
            // Dismissing again here covers an exception thrown during logging or the login step;
            // dismissProgress ignores a dialog that is no longer showing.
            login.dismissProgress();
        }
    }

    @Override
    public void onRefreshError(int errType, int errCode, String errMsg) {
        if (Logger.isDebug()) {
            Logger.debug("SsoLoginUtil", "verifySsoAccount onRefreshError.errorType = " + errType + ", errorCode = " + errCode + ", errorMsg = " + errMsg);
        }
        login.dismissProgress();

        if (errCode == 1042) {
            // For this error code the account record is updated and start3 runs AccountLoadTask
            // again, which opens a new chooser only if valid accounts remain.
            Toast.makeText(login.context, R.string.user_center_select_account_expired, Toast.LENGTH_LONG).show();
            UserLoginManager.getInstance().getAccountManager().updateAccount(account);
            // 帐号已过期，重新加载可选帐号
            login.start3(login.context);
        } else {
            Toast.makeText(login.context, R.string.personnal_user_login_auto_login_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInvalidQT(String errMsg) {
        if (Logger.isDebug()) {
            Logger.debug("SsoLoginUtil", "verifySsoAccount onInvalidQT. errorMsg = " + errMsg);
        }
        login.dismissProgress();
        Toast.makeText(login.context, R.string.personnal_user_login_auto_login_failed, Toast.LENGTH_LONG).show();
    }
}
