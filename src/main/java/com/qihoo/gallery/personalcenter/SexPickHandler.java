/*
 * Turns a choice in the sex dialog into a server update with value 1 or 2. The request is skipped
 * when the choice equals the current value, and the matching callback updates the screen
 * afterwards.
 */
package com.qihoo.gallery.personalcenter;

import com.qihoo.gallery.personalcenter.dlg.UserSexDialog;

class SexPickHandler implements UserSexDialog.SexSelectListener {
   final UserinfoEditActivity activity;

   SexPickHandler(UserinfoEditActivity activity) {
      this.activity =activity;
   }

   public void onMaleSelected() {
      if(this.activity.sex != 1) {
         this.activity.modifyUserInfo("sex", Integer.valueOf(1), "5006", new MaleUpdateCallback(this));
      }

   }

   public void onFemaleSelected() {
      if(this.activity.sex != 2) {
         this.activity.modifyUserInfo("sex", Integer.valueOf(2), "5006", new FemaleUpdateCallback(this));
      }

   }
}
