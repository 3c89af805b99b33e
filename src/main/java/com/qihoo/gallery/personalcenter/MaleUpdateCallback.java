/*
 * Once the server accepts the change, sets the activity's sex to 1 and refreshes the sex row's
 * label from it.
 */
package com.qihoo.gallery.personalcenter;

class MaleUpdateCallback implements UserinfoEditActivity.ModifyCallback {
   final SexPickHandler handler;

   MaleUpdateCallback(SexPickHandler handler) {
      this.handler = handler;
   }

   public void onModified(Object data) {
      this.handler.activity.sex = 1;
      this.handler.activity.sexValue.setText(this.handler.activity.sexLabel(this.handler.activity.sex));
   }
}
