/*
 * Passes the result of a user detail request to the UserInfoLoader that created it. A non-null
 * result goes to onInfoLoaded, while errors and a null success result are only logged in debug
 * builds, so in those cases the loader gets no call.
 */
package com.qihoo360.accounts.login;

import com.qihoo.utils.Logger;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;

class UserInfoCallback implements AuthMobileCallback {
    final UserInfoLoader loader;

    UserInfoCallback(UserInfoLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess(UserDetailResult result) {
        if (result != null) {
            if (Logger.isDebug()) {
                Logger.debug("LoadInfoLogic", "loadUserDetailInfos succeed");
            }
            loader.onInfoLoaded(result);
        }
    }

    @Override
    public void onError(int errType, int errCode, String errMsg, UserDetailResult result) {
        if (Logger.isDebug()) {
            Logger.debug("LoadInfoLogic", "loadUserDetailInfos failed, errorType = " + errType + ", errorNo = " + errCode + ", errorMsg = " + errMsg + ", result = " + result);
        }
    }
}
