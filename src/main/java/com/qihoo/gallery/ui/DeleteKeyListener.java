/*
 * Key listener for the delete progress dialog that turns the back key into a cancel request on its
 * owner.
 */
package com.qihoo.gallery.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class DeleteKeyListener implements DialogInterface.OnKeyListener {
    final DeleteProgressDialog owner;
    DeleteKeyListener(DeleteProgressDialog owner) {
        this.owner = owner;
    }
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            owner.onCancelled();
        }
        // The event is not consumed, so the dialog still handles back itself; this runs for
        // key-down and key-up alike, and setting the flag twice has no further effect.
        return false;
    }
}
