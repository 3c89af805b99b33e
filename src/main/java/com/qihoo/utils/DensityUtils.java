/*
 * Converts dp values to pixels, either from a given Context through TypedValue or from display
 * metrics cached from the app-wide Context.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DensityUtils {

    public static int dipToPixels(Context context, float dip) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // applyDimension multiplies by density and the cast truncates: 3dp at density 1.5 is 4.5,
        // which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }

    public static int dpToPx(Context context, float dip) {
        return dipToPixels(context, dip);
    }

    /**
     * 把dp值换成px
     *
     * @param dpValue dp值
     * @return int 返回px值
     */
    public static int dpToPx(float dpValue) {
        final float scale = getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 5,
        // not 4.
        return (int) (dpValue * scale + 0.5f);
    }

    public static DisplayMetrics displayMetrics = null;

    public static DisplayMetrics getDisplayMetrics() {
        // The metrics are fetched once from AppContext and reused for every later call.
        if (displayMetrics == null)
            displayMetrics = AppContext.getAppContext().getResources().getDisplayMetrics();
        return displayMetrics;
    }
}
