/*
 * Gson target for the SEI's "xr" object; when display_time is missing, the long keeps its default
 * of 0.
 */
package com.tencent.tcr.xr.hide.bean;

/**
 * The "xr" object of {@link SEIData}: display_time is the HmdEvent display_time of the pose the frame
 * was rendered for (0 when absent).
 */
public class AugmentedData {

    public long display_time;
}
