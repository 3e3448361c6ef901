/*
 * Absolute mouse move event: passes mousemove to the EventBase constructor and sends the
 * coordinates as x and y.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class MouseMove extends EventBase {

    @SerializedName("x")
    public int x;

    @SerializedName("y")
    public int y;

    public MouseMove(int x, int y) {
        super("mousemove");
        this.x = x;
        this.y = y;
    }
}
