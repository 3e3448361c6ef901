/*
 * Builds the headset description the server needs at session start and serializes it to JSON under
 * the "xr" key of the client session extra. The constructor is private, so
 * generateClientSessionExtra is the only way to make one, and that instance exists only long
 * enough to be turned into JSON.
 */
package com.tencent.tcr.xr.hide.bean;

import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.hide.utils.GsonHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * The headset description the server needs before it renders the first frame. It travels in the
 * client session (client session extra) under the key "xr":
 * {"left_fov":{..},"right_fov":{..},"ipd":m,"controller":"pico/neo3_controller","enable_ffr":false}.
 */
public class InitEvent {

    public final Fov left_fov;
    public final Fov right_fov;
    public final float ipd;
    public final String controller;
    public final boolean enable_ffr;

    private InitEvent(Fov leftFov, Fov rightFov, float ipd, String controller, boolean enableFFR) {
        this.left_fov = leftFov;
        this.right_fov = rightFov;
        this.ipd = ipd;
        this.controller = controller;
        this.enable_ffr = enableFFR;
    }

    public static Map<String, String> generateClientSessionExtra(Fov leftFov, Fov rightFov, float ipd, String controller,
            boolean enableFFR) {
        Map<String, String> extra = new HashMap<>();
        // Each call returns a new mutable HashMap holding only the "xr" entry, so a caller can add
        // more keys to it.
        extra.put("xr", GsonHolder.gson.toJson(new InitEvent(leftFov, rightFov, ipd, controller, enableFFR)));
        return extra;
    }
}
