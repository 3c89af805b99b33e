/*
 * Helpers that find power-of-two exponents, plus an int clamp.
 */
package com.qihoo.photoview;

public class ScaleMath {


    /**
     * Returns the smallest shift with 2^shift >= f: f=5 gives 3, any f <= 1 gives 0, and values
     * above 2^30 give 31.
     */
    public static int ceilPowerOf2Shift(float f) {
        for (int shift = 0; shift < 31; shift++) {
            if ((1 << shift) >= f)
                return shift;
        }
        return 31;
    }

    /**
     * Returns the largest shift with 2^shift <= f: f=5 gives 2, f below 1 gives -1, and the result
     * is capped at 30.
     */
    public static int floorPowerOf2Shift(float f) {
        for (int shift = 0; shift < 31; shift++) {
            if ((1 << shift) > f)
                return shift - 1;
        }
        return 30;
    }

    /**
     * max is checked first, so if min > max, a v above max returns max.
     */
    public static int clamp(int v, int min, int max) {
        if (v > max) return max;
        if (v < min) return min;
        return v;
    }
}
