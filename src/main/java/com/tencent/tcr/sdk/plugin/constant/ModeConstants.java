/*
 * Defines two int mode constants with values 1 and 2.
 */
package com.tencent.tcr.sdk.plugin.constant;

public class ModeConstants {

    public static final int modeFirst = 1;
    public static final int modeSecond = 2;

}
