/*
 * Handles the server reply to a nickname change. On success it writes the nickname captured at
 * submit time into the current login info, logs in again with it, shows a success toast and closes
 * the screen. On error it keeps the screen open with focus in the field, hides the keyboard and
 * shows the server's message. Both branches close the progress dialog first.
 */
package com.qihoo.gallery.personalcenter.dlg;

import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;

import com.qihoo.gallery.R;
import com.qihoo.utils.KeyboardUtils;
import com.qihoo360.accounts.login.UserLoginInfo;
import com.qihoo360.accounts.login.UserLoginManager;

class ModifyNicknameCallback implements AuthMobileCallback {
    final NicknameAndModelDlg dlg;
    final String newNickname;

    ModifyNicknameCallback(NicknameAndModelDlg nicknameAndModelDlg, String s) {
        dlg = nicknameAndModelDlg;
        newNickname = s;
    }

    @Override
    public void onSuccess(UserDetailResult extra) {
        dlg.dismissProgress();

        UserLoginInfo loginInfo = UserLoginManager.getInstance().getLoginInfo();
        // The stored nickname comes from newNickname, the value captured when the request was
        // sent, not from the field's current text.
        loginInfo.nickName = newNickname;
        UserLoginManager.getInstance().loginWithUserInfo(loginInfo, null);
        dlg.showToast(dlg.getString(R.string.modify_sucessfully));
        dlg.finish();
    }

    @Override
    public void onError(int errorType, int errorCode, String errorMessage,
                  UserDetailResult extra) {
        dlg.dismissProgress();

        dlg.nameEdit.requestFocus();
        KeyboardUtils.hideKeyboard(dlg.nameEdit.getContext(), dlg.nameEdit);
        dlg.showToast(errorMessage);
    }
}
