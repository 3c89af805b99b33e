package com.qihoo.gallery.personalcenter.dlg;

import com.qihoo.gallery.R;
import com.qihoo.utils.KeyboardUtils;
import com.qihoo360.accounts.login.q;
import com.qihoo360.accounts.login.r;

/**
 * Result of the nickname request. The new name is written locally only after the server accepts
 * it.
 */
class ModifyNicknameCallback implements com.qihoo360.accounts.api.auth.a.e {
    final NicknameAndModelDlg dlg;
    final String newNickname;

    ModifyNicknameCallback(NicknameAndModelDlg nicknameAndModelDlg, String s) {
        dlg = nicknameAndModelDlg;
        newNickname = s;
    }

    @Override
    public void a(com.qihoo360.accounts.api.auth.c.a.k extra) {
        dlg.dismissProgress();

        q loginInfo = r.a().c();
        loginInfo.f = newNickname;
        r.a().a(loginInfo, null);
        dlg.showToast(dlg.getString(R.string.modify_sucessfully));
        dlg.finish();
    }

    @Override
    public void a(int errorType, int errorCode, String errorMessage,
                  com.qihoo360.accounts.api.auth.c.a.k extra) {
        dlg.dismissProgress();

        // The field gets focus back so the user can retry, but the keyboard stays hidden so the
        // error toast can be read.
        dlg.nameEdit.requestFocus();
        KeyboardUtils.hideKeyboard(dlg.nameEdit.getContext(), dlg.nameEdit);
        dlg.showToast(errorMessage);
    }
}
