package com.norretro.pullrefresh;

import android.content.Context;

/**
 * The sizes the refresh drawables read: the final offset (ring), the final drag offset (monitor)
 * and the top margin.
 */
public class PullRefreshLayout {

    private final int finalOffset;
    private final int finalDragOffset;

    public PullRefreshLayout(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // 64dp and 96dp; at density 3.0 that is 192px and 288px.
        finalOffset = (int) (64 * density);
        finalDragOffset = (int) (96 * density);
    }

    public int getFinalOffset() {
        return finalOffset;
    }

    public int getFinalDragOffset() {
        return finalDragOffset;
    }

    /**
     * Always 0.
     */
    public int getTopMargin() {
        return 0;
    }
}
