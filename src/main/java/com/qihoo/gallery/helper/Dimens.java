/*
 * Pixel sizes for fixed dp values, converted through DensityUtils once when the class is first
 * loaded, so they keep the density seen then.
 */
package com.qihoo.gallery.helper;

import com.qihoo.utils.DensityUtils;

public class Dimens {

    public static final int dp15 = DensityUtils.dpToPx(15.0F);
    public static final int dp12 = DensityUtils.dpToPx(12.0F);
    public static final int dp2 = DensityUtils.dpToPx(2.0F);
    public static final int dp1 = DensityUtils.dpToPx(1.0F);
    public static final int dp35 = DensityUtils.dpToPx(35.0F);
    public static final int dp35Secondary = DensityUtils.dpToPx(35.0F);
}
