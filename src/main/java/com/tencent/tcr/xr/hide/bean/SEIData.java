/*
 * Gson root for the SEI JSON; xr stays null when the frame carries no "xr" object.
 */
package com.tencent.tcr.xr.hide.bean;

/**
 * JSON carried in a video frame's SEI (augmented data): {"xr":{"display_time":ms}}.
 */
public class SEIData {

    public AugmentedData xr;
}
