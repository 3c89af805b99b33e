/*
 * Handles the date chosen in the birthday picker. A new date is sent to the account server through
 * the activity, while picking the stored date again only shows an error toast.
 */
package com.qihoo.gallery.personalcenter;

import android.widget.Toast;

import com.qihoo.gallery.R;
import com.qihoo.gallery.personalcenter.dlg.BirthdayPickerDialog;

class BirthdayPickCallback implements BirthdayPickerDialog.DateSelectListener {
   final UserinfoEditActivity activity;

   BirthdayPickCallback(UserinfoEditActivity activity) {
      this.activity = activity;
   }

   public void onDateChosen(String date) {
      if(this.activity.birthday == null || !this.activity.birthday.equals(date)) {
         // The update callback carries the date, so the screen changes only after the server
         // accepts it.
         this.activity.modifyUserInfo("birthday", date, "5008", new BirthdayUpdateCallback(this, date));
      } else {
         Toast.makeText(this.activity, R.string.birthday_set_error, Toast.LENGTH_SHORT).show();
      }

   }

   public void onDismiss() {
   }
}
