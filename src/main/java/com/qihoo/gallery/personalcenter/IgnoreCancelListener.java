/*
 * Cancel listener for the logout confirmation dialog; it does nothing, so cancelling leaves the
 * user logged in.
 */
package com.qihoo.gallery.personalcenter;

import android.content.DialogInterface;

class IgnoreCancelListener implements DialogInterface.OnCancelListener {
   final UserinfoEditActivity activity;

   IgnoreCancelListener(UserinfoEditActivity activity) {
      this.activity = activity;
   }

   public void onCancel(DialogInterface dialog) {
   }
}
