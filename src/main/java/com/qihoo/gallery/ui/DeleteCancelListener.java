/*
 * Cancel listener for the delete progress dialog; it holds its owner and takes no action on
 * cancel.
 */
package com.qihoo.gallery.ui;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnCancelListener {
    final DeleteProgressDialog owner;
    DeleteCancelListener(DeleteProgressDialog owner) {
        this.owner = owner;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
