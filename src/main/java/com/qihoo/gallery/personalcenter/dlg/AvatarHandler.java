/*
 * Handles avatar-refresh messages on the thread that owns this handler. When asked, it redraws the
 * panel's avatar from the current login info and shows the message text as a short toast.
 */
package com.qihoo.gallery.personalcenter.dlg;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qihoo360.accounts.login.UserLoginManager;

class AvatarHandler extends Handler {
    final ModifyAvatarPannel pannel;

    AvatarHandler(ModifyAvatarPannel modifyAvatarPannel) {
        pannel = modifyAvatarPannel;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only MSG_UPDATE_AVATAR is handled; any other message code is ignored.
        switch (msg.what) {
            case ModifyAvatarPannel.MSG_UPDATE_AVATAR:
                pannel.setAvatar(UserLoginManager.getInstance().getLoginInfo());
                // msg.obj is cast to String; the upload callback sends either the success text or
                // the server's error message.
                Toast.makeText(pannel.context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
