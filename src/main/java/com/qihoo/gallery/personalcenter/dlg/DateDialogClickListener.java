/*
 * Handles both buttons of BirthdayPickerDialog. The positive button formats the dialog's shared
 * calendar with BirthdayPickerDialog.DATE_FORMAT and passes the text to onDateChosen. The negative
 * button calls onDismiss. Both callbacks are skipped while no listener is set.
 */
package com.qihoo.gallery.personalcenter.dlg;

import android.view.View;

import com.qihoo.gallery.R;

class DateDialogClickListener implements View.OnClickListener {

    final BirthdayPickerDialog dateDialog;

    DateDialogClickListener(BirthdayPickerDialog dateDialog){
        this.dateDialog=dateDialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.common_dialog_positive_btn:
                if (dateDialog.listener!=null)
                {
                    if (dateDialog.datePicker!=null)
                    {
                        // Focus is cleared before the calendar is read, so a value still being
                        // edited in the picker can be committed to it first.
                        dateDialog.datePicker.clearFocus();
                    }

                    String dateStr = BirthdayPickerDialog.DATE_FORMAT.format(dateDialog.calendar.getTime());
                    dateDialog.listener.onDateChosen(dateStr);
                }
                break;
            case R.id.common_dialog_negative_btn:
                if (dateDialog.listener!=null)
                {
                    dateDialog.listener.onDismiss();
                }
                break;
        }
        // Runs for every click, so the dialog closes even without a listener.
        dateDialog.dismiss();
    }
}
