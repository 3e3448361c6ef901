/*
 * Pose message for the "xr" channel; the server echoes display_time in the frame's SEI, where it
 * is read back as AugmentedData.display_time to tie that frame to this pose.
 */
package com.tencent.tcr.xr.hide.bean;

/**
 * Head pose sent on the "xr" data channel:
 * {"type":"hmd","position":[x,y,z],"orientation":[x,y,z,w],"display_time":ms}.
 * The server renders the frame for this pose and puts display_time back into the frame's SEI.
 */
public class HmdEvent {

    public final String type = "hmd";
    public final float[] position;
    public final float[] orientation;
    public final long display_time;

    public HmdEvent(float[] position, float[] orientation, long displayTime) {
        this.position = position;
        this.orientation = orientation;
        this.display_time = displayTime;
    }
}
