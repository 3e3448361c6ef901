/*
 * Relative mouse movement event: passes mousedeltamove to the EventBase constructor and sends the
 * deltas under x and y.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class MouseDeltaMove extends EventBase {

    @SerializedName("x")
    public int x;

    @SerializedName("y")
    public int y;

    public MouseDeltaMove(int dx, int dy) {
        super("mousedeltamove");
        this.x = dx;
        this.y = dy;
    }
}
