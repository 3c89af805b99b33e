/*
 * Button listener for the delete progress dialog. The negative button sets the owner's cancelled
 * flag, which the background delete loop checks before each item.
 */
package com.qihoo.gallery.ui;

import android.content.DialogInterface;

import com.norretro.dialog.ChameleonDialog;

class DeleteDialogCallback implements ChameleonDialog.ButtonListener {
    final DeleteProgressDialog owner;
    DeleteDialogCallback(DeleteProgressDialog owner) {
        this.owner = owner;
    }
    /**
     * Nothing to do here because the dialog is built with its positive button hidden.
     */
    @Override
    public void onPositiveClick(DialogInterface dialog) {

    }
    @Override
    public void onNegativeClick(DialogInterface dialog) {
        owner.onCancelled();
    }
}
