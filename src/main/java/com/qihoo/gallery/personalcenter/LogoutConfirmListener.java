/*
 * Button handler for the logout confirmation dialog.
 */
package com.qihoo.gallery.personalcenter;

import android.content.DialogInterface;

import com.norretro.dialog.ChameleonDialog;
import com.qihoo.gallery.cloud.CloudLoginHelper;
import com.qihoo360.accounts.login.UserLoginManager;

class LogoutConfirmListener implements ChameleonDialog.ButtonListener {
   final UserinfoEditActivity activity;

   LogoutConfirmListener(UserinfoEditActivity activity) {
      this.activity = activity;
   }

   /**
    * Confirming logs out of both the account manager and the cloud helper and then closes the edit
    * screen; declining only dismisses the dialog.
    */
   public void onPositiveClick(DialogInterface dialog) {
      UserLoginManager.getInstance().logout();
      CloudLoginHelper.logout();
      this.activity.finish();
   }

   public void onNegativeClick(DialogInterface dialog) {
      dialog.dismiss();
   }
}
