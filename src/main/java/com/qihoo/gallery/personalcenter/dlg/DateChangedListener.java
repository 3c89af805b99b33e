package com.qihoo.gallery.personalcenter.dlg;

import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Listener that copies each date the picker reports into the owning dialog's calendar, so the
 * confirm button can format whatever was last chosen.
 */
class DateChangedListener implements DatePicker.OnDateChangedListener{

    final BirthdayPickerDialog dateDialog;

    DateChangedListener(BirthdayPickerDialog dateDialog)
    {
        this.dateDialog=dateDialog;
    }

    /**
     * Called upon a date change.
     *  @param view The view associated with this listener.
     * @param year The year that was set.
     * @param monthOfYear The month that was set (0-11) for compatibility
     * @param dayOfMonth The day of the month that was set.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dateDialog.calendar.set(Calendar.YEAR,year);
        // The month is 0-based (0-11), the same as Calendar.MONTH, so it goes in unchanged.
        dateDialog.calendar.set(Calendar.MONTH,monthOfYear);
        dateDialog.calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
    }
}
