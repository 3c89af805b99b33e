/*
 * Dispatches messages posted to SsoLogin's handler: what 0 shows msg.obj as toast text, what 2
 * opens the chooser for the posted accounts, and other values are ignored.
 */
package com.qihoo360.accounts.login;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qihoo360.accounts.QihooAccount;

class SsoMessageHandler implements Handler.Callback {
    final SsoLogin login;

    SsoMessageHandler(SsoLogin login) {
        this.login = login;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Toast.makeText(login.context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                QihooAccount[] accounts = (QihooAccount[]) msg.obj;
                login.showAccountChooser(accounts);
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

}
