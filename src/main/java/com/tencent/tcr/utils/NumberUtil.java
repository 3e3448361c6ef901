/*
 * Two floats count as equal when they differ by less than a fixed 1e-6, e.g. 1.0f and 1.0000005f.
 */
package com.tencent.tcr.utils;

public class NumberUtil {

    private static final float FLOAT_EPSILON = 1e-6f;

    /**
     * Float comparison that tolerates rounding error.
     */
    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) < FLOAT_EPSILON;
    }
}
