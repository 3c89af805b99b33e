/*
 * Opens the soft keyboard for the name field; the edit screen posts this with a delay once its
 * views are set up.
 */
package com.qihoo.gallery.personalcenter.dlg;

import com.qihoo.utils.KeyboardUtils;

class KeyboardShowRunnable implements Runnable {
    final NicknameAndModelDlg dlg;

    KeyboardShowRunnable(NicknameAndModelDlg nicknameAndModelDlg) {
        dlg = nicknameAndModelDlg;
    }

    @Override
    public void run() {
        KeyboardUtils.showKeyboard(dlg.nameEdit.getContext(), dlg.nameEdit);
    }
}
