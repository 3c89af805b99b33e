/*
 * Routes toolbar clicks on the edit screen: the left button closes it, the text link asks for
 * logout confirmation, and any other id is ignored.
 */
package com.qihoo.gallery.personalcenter;

import com.qihoo.gallery.R;
import com.qihoo.gallery.ui.ToolbarBase;

class ToolbarClickListener implements ToolbarBase.OnToolbarClickListener {
   final UserinfoEditActivity activity;

   ToolbarClickListener(UserinfoEditActivity activity) {
      this.activity = activity;
   }

   public void onToolbarClick(int id) {
      switch(id) {
      case R.id.btn_left:
         this.activity.finish();
         break;
      case R.id.text_link:
         this.activity.showLogoutConfirm();
      }

   }
}
