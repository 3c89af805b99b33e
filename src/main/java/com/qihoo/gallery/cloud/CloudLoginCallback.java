/*
 * Receives the result of a token login started by CloudLoginHelper.loginByToken, keeping that
 * request's token and qid. On success it stores both with the uid the SDK returns, before
 * notifyLoginSuccess broadcasts, so the next login can take the cached path. On failure it logs
 * and clears the logged-in flag.
 */
package com.qihoo.gallery.cloud;

import com.qihoo.flexcloud.module.account.login.CloudAccount;
import com.qihoo.flexcloud.module.account.login.LoginCallback;
import com.qihoo.utils.Logger;

final class CloudLoginCallback implements LoginCallback {
    final String token;
    final String qid;

    CloudLoginCallback(String token, String qid) {
        this.token = token;
        this.qid = qid;
    }

    @Override
    public void onLoginSuccess(CloudAccount loginInfo) {
        String strUid = loginInfo.uid;
        CloudLoginHelper.saveLoginInfo(token, strUid,qid);
        CloudLoginHelper.notifyLoginSuccess();
    }

    @Override
    public void onLoginError(int errCode, String errMsg) {
        Logger.debug(CloudLoginHelper.TAG, "loginCloudServiceByToken errMsg = " + errMsg);
        CloudLoginHelper.loggedIn = false;
    }
}
