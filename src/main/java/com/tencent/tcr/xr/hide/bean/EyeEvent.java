/*
 * Message the "xr" channel carries for new eye parameters; the field names use underscores because
 * they become the JSON keys, and type is fixed to "eye".
 */
package com.tencent.tcr.xr.hide.bean;

import com.tencent.tcr.xr.api.bean.math.Fov;

/**
 * Eye parameters sent on the "xr" data channel when the IPD changes:
 * {"type":"eye","left_fov":{"left":..,"right":..,"top":..,"bottom":..},"right_fov":{..},"ipd":m}.
 */
public class EyeEvent {

    public final String type = "eye";
    public final Fov left_fov;
    public final Fov right_fov;
    public final float ipd;

    public EyeEvent(Fov leftFov, Fov rightFov, float ipd) {
        this.left_fov = leftFov;
        this.right_fov = rightFov;
        this.ipd = ipd;
    }
}
