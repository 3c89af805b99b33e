package com.qihoo.utils;

import android.content.Context;

import java.util.Date;

/** The name some callers use for {@link DateUtils}. */
public final class DateUtil {

    public static String formatDate(Context context, Date date) {
        return DateUtils.formatDate(context, date);
    }
}
