/*
 * Orders SmsRecord objects by their date field, earliest first, through the untyped Comparator
 * interface. Any exception inside compareByDate, such as from a null record, is printed and the
 * pair compares as equal.
 */
package com.qihoo.flexcloud.core.module.sms;

import com.qihoo.flexcloud.module.sms.SmsRecord;

import java.util.Comparator;

public class SmsDateComparator implements Comparator {
    @Override
    public int compare(Object m1, Object m2) {
        return compareByDate(((SmsRecord)m1), ((SmsRecord)m2));
    }

    public int compareByDate(SmsRecord m1, SmsRecord m2) {
        try {
            long tmp_date1 = Long.valueOf(m1.date).longValue();
            long tmp_date2 = Long.valueOf(m2.date).longValue();
            if (tmp_date1 > tmp_date2) {
                return 1;
            } else if (tmp_date1 < tmp_date2) {
                return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
