/*
 * Orders AppNode objects by app name: first by the initial that MiscUtils.getInitial derives from
 * each name, then, when initials are equal, by a Chinese-locale Collator over the full names.
 */
package com.qihoo.flexcloud.core.module.app;

import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.app.AppNode;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class AppNameComparator implements Comparator {

    /**
     * Raw Comparator; any element that is not an AppNode throws ClassCastException.
     */
    public int compare(Object p1, Object p2) {

        return compareAppNames((AppNode) p1, (AppNode) p2);
    }

    public int compareAppNames(AppNode pair1, AppNode pair2) {

        String first;
        String second;

        int value;

        first = pair1.mAppName;
        second = pair2.mAppName;

        first = MiscUtils.getInitial(first);
        second = MiscUtils.getInitial(second);
        value = first.compareTo(second);
        if (value == 0) {
            Collator c = Collator.getInstance(Locale.CHINA);

            value = c.compare(pair1.mAppName, pair2.mAppName);
        }
        return value;

    }
}
