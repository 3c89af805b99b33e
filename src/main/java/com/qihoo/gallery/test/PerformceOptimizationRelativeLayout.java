/*
 * A RelativeLayout that lays out as usual and then writes a log line after every layout pass,
 * naming the instance by its hash code.
 */
package com.qihoo.gallery.test;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.qihoo.utils.Logger;

public class PerformceOptimizationRelativeLayout extends RelativeLayout {
    private final static String TAG = PerformceOptimizationRelativeLayout.class.getSimpleName();

    public PerformceOptimizationRelativeLayout(Context context) {
        super(context);
    }

    public PerformceOptimizationRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PerformceOptimizationRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Logging after super means the line is written once the children have been positioned.
        Logger.log(TAG, "onLayout:" + toString());
    }

    /**
     * Returns the hash code as a decimal string, so the log line names the instance without the
     * default class-and-hex text.
     */
    @Override
    public String toString() {
        return String.valueOf(hashCode());
    }

}
