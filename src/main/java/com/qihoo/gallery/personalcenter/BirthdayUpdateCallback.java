/*
 * After a successful birthday change, stores the chosen date on the activity and shows it in the
 * birthday row; the response data is not used.
 */
package com.qihoo.gallery.personalcenter;

class BirthdayUpdateCallback implements UserinfoEditActivity.ModifyCallback {
   final String birthday;
   final BirthdayPickCallback parent;

   BirthdayUpdateCallback(BirthdayPickCallback parent, String birthday) {
      this.parent = parent;
      this.birthday = birthday;
   }

   public void onModified(Object data) {
      this.parent.activity.birthday = this.birthday;
      this.parent.activity.birthdayValue.setText(this.birthday);
   }
}
