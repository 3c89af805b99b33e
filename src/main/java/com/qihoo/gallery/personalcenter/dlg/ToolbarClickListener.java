/*
 * Handles toolbar taps on the nickname and model screen: the left button closes the screen, and
 * taps on any other toolbar id are ignored.
 */
package com.qihoo.gallery.personalcenter.dlg;

import com.qihoo.gallery.R;
import com.qihoo.gallery.ui.ToolbarBase;

class ToolbarClickListener implements ToolbarBase.OnToolbarClickListener {

    final NicknameAndModelDlg dlg;

    ToolbarClickListener(NicknameAndModelDlg nicknameAndModelDlg) {
        dlg = nicknameAndModelDlg;
    }

    @Override
    public void onToolbarClick(int resId) {
        switch (resId) {
            case R.id.btn_left:
                dlg.finish();
                break;
        }
    }
}
