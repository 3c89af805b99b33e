/*
 * Receives the outcome of an avatar upload started by the panel. On success it puts the new image
 * URL and a token rebuilt from the returned q and t into the current login info, then logs in
 * again with that info. On error it passes on the server's message instead. Both paths close the
 * progress dialog and hand the UI update to the panel's handler as a MSG_UPDATE_AVATAR message.
 */
package com.qihoo.gallery.personalcenter.dlg;

import com.qihoo360.accounts.api.auth.callback.UploadAvatarCallback;

import com.qihoo.gallery.R;
import com.qihoo.utils.Logger;
import com.qihoo360.accounts.login.UserLoginInfo;
import com.qihoo360.accounts.login.UserLoginManager;

class AvatarUploadCallback implements UploadAvatarCallback {
    final ModifyAvatarPannel pannel;

    AvatarUploadCallback(ModifyAvatarPannel modifyAvatarPannel) {
        pannel = modifyAvatarPannel;
    }

    @Override
    public void onSuccess(String imgUrl, String q,
                  String t) {
        // With no context there is no string resource to load, so nothing is done at all, and the
        // progress dialog is not closed on this path.
        if (pannel.context == null)
            return;
        if (Logger.isDebug())
            Logger.debug(ModifyAvatarPannel.TAG, "settingHeadShot onRpcSuccess. "
                    + "imgUrl = " + imgUrl);

        pannel.dismissProgress();

        UserLoginInfo loginInfo = UserLoginManager.getInstance().getLoginInfo();
        loginInfo.avatar = imgUrl;
        loginInfo.isDefaultAvatar = false;
        // The q and t from the upload reply are joined back into one token and replace the stored
        // one.
        loginInfo.qt = UserLoginManager.getInstance().getAccountManager().makeToken(q, t);
        UserLoginManager.getInstance().loginWithUserInfo(loginInfo, null);

        pannel.handler.obtainMessage(ModifyAvatarPannel.MSG_UPDATE_AVATAR,
                pannel.context.getString(R.string.modify_sucessfully)).sendToTarget();
    }

    @Override
    public void onError(int errorType, int errorCode,
                  String errorMessage) {
        if (pannel.context != null) {
            if (Logger.isDebug())
                Logger.debug(ModifyAvatarPannel.TAG,
                        "settingHeadShot onRpcError. errorType = " + errorType
                                + ", errorCode = " + errorCode
                                + ", errorMessage = " + errorMessage);

            pannel.dismissProgress();

            // The error text uses the same message code, so the handler also redraws the avatar,
            // which still shows the unchanged image from login info.
            pannel.handler.obtainMessage(ModifyAvatarPannel.MSG_UPDATE_AVATAR, errorMessage).sendToTarget();
        }
    }
}
