/*
 * Holds one controller input as a path and a float value; CtrlEvent serializes a list of these as
 * JSON objects keyed by the field names.
 */
package com.tencent.tcr.xr.api.bean;

/**
 * One controller input, named by its OpenXR input path under the configured controller, e.g.
 * "/user/hand/right/input/trigger/value" (0..1), "/user/hand/left/input/x/click" (0 or 1),
 * "/user/hand/left/input/thumbstick/x" (-1..1). Sent as JSON, so a subclass adds its own fields.
 */
public class BaseInput {

    public final String path;

    public final float value;

    public BaseInput(String path, float value) {
        this.path = path;
        this.value = value;
    }
}
