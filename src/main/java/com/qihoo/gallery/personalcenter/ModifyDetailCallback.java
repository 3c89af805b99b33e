/*
 * Receives the account server's answer to a profile change started by modifyUserInfo. On success
 * it applies the change through the given callback; in either case it reports the outcome with a
 * toast and closes the progress dialog.
 */
package com.qihoo.gallery.personalcenter;

import android.widget.Toast;

import com.qihoo.gallery.R;
import com.qihoo.utils.Logger;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

class ModifyDetailCallback implements AuthMobileCallback {
   final UserinfoEditActivity activity;
   final UserinfoEditActivity.ModifyCallback callback;
   /**
    * The submitted value, handed back to the callback so it can update the activity's field and
    * label.
    */
   final Object value;

   ModifyDetailCallback(UserinfoEditActivity activity, UserinfoEditActivity.ModifyCallback callback, Object data) {
      this.activity = activity;
      this.callback = callback;
      this.value = data;
   }

   public void onSuccess(UserDetailResult obj) {
      if(obj != null) {
         if(Logger.isEnabled()) {
            Logger.debug("UserinfoEditActivity", "doModifyDetail succeed, result = " + obj.getJsonObject());
         }

         // The callback runs before the toast, so the new value is on screen when success is
         // reported.
         this.callback.onModified(this.value);
         Toast.makeText(this.activity, R.string.modify_sucessfully, Toast.LENGTH_SHORT).show();
         this.activity.dismissProgress();
      }

   }

   /**
    * Any error leaves the activity's stored values as they were; the user only sees the failure
    * toast.
    */
   public void onError(int errCode, int errType, String errBrief, UserDetailResult res) {
      if(Logger.isEnabled()) {
         Logger.debug("UserinfoEditActivity", "doModifyDetail failed, errorType = " + errCode + ", errorNo = " + errType + ", errorMsg = " + errBrief + ", result = " + res);
      }

      Toast.makeText(this.activity, R.string.modify_failed, Toast.LENGTH_SHORT).show();
      this.activity.dismissProgress();
   }
}
