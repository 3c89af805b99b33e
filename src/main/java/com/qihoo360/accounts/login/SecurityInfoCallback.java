/*
 * Completes a login after the security-info request that UserLoginManager.loginWithUserInfo sends.
 * It holds every login field captured when the request was made. On both success and error it
 * passes them to onLoginSucceeded, differing only in whether the mobile number from the response
 * is included. The activity that started the login, if any, is finished afterwards.
 */
package com.qihoo360.accounts.login;

import android.app.Activity;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

final class SecurityInfoCallback implements AuthMobileCallback {

    final UserLoginManager manager;
    /**
     * Null for auto-login, where there is no screen to close.
     */
    final Activity activity;

    /**
     * Copied from the UserLoginInfo at request time and passed on unchanged, since the response
     * supplies only the mobile number.
     */
    final String account;
    final String qid;
    final String qt;
    final String userName;
    final String loginEmail;
    final String nickName;
    final String headPic;

    final int accountType;
    final boolean defaultAvatar;
    final String model;

    SecurityInfoCallback(UserLoginManager manager, String account, String qid, String qt, String userName,
                         String loginEmail, String nickName, String headPic, int accountType,
                         boolean defaultAvatar, String model, Activity activity) {
        super();
        this.manager = manager;
        this.account = account;
        this.qid = qid;
        this.qt = qt;
        this.userName = userName;
        this.loginEmail = loginEmail;
        this.nickName = nickName;
        this.headPic = headPic;

        this.accountType = accountType;
        this.defaultAvatar = defaultAvatar;
        this.model = model;
        this.activity = activity;
    }

    @Override
    public void onSuccess(UserDetailResult m) {
        String mobile = m.getMobile();
        if (Logger.isDebug()) {
            Logger.debug("userLoginManager", "mGetMobileTask, onPostExecute, result mobile = " + mobile);
        }
        finishLogin(account, qid, qt, userName, loginEmail, nickName, headPic, mobile);
    }

    @Override
    public void onError(int netCode, int errCode, String custommsg, UserDetailResult m) {
        // On this path mobile reaches onLoginSucceeded as null.
        if (Logger.isDebug()) {
            Logger.debug("userLoginManager", "loadUserDetailInfos failed, errorType = " + netCode
                    + ", errorNo = " + errCode + ", errorMsg = " + custommsg + ", result = "
                    + m);
        }
        // anyway , we still do the login logic
        finishLogin(account, qid, qt, userName, loginEmail, nickName, headPic, null);
    }

    private void finishLogin(String account, String qid, String qt, String userName, String loginEmail,
                             String nickName, String headPic, String mobile) {
        if (Logger.isDebug()) {
            Logger.debug("userLoginManager", "mGetMobileTask, onPostExecute, result mobile = " + mobile);
        }
        manager.onLoginSucceeded(account, qid, qt, userName, loginEmail, nickName, headPic, mobile,
                accountType, defaultAvatar, model);
        // The activity is finished only after onLoginSucceeded has saved state and notified
        // listeners.
        if (activity != null) {
            activity.finish();
        }
    }
}
