package com.qihoo.gallery.helper;

import com.qihoo.utils.DensityUtils;

/**
 * Pixel sizes are computed once at class load from the density in effect then.
 */
public class Dimens {

    public static final int dp15 = DensityUtils.dpToPixels(15.0F);
    public static final int dp12 = DensityUtils.dpToPixels(12.0F);
    public static final int dp2 = DensityUtils.dpToPixels(2.0F);
    public static final int dp1 = DensityUtils.dpToPixels(1.0F);
    public static final int dp35 = DensityUtils.dpToPixels(35.0F);
    public static final int dp35Secondary = DensityUtils.dpToPixels(35.0F);
}
