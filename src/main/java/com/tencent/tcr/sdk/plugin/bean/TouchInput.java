/*
 * One sample of a touch pointer, with the fixed type "touch". TouchScreenImpl.injectTouch builds
 * it and sends its JSON on the km channel.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One pointer of a touch on an Android remote. x and y are pixels of a width x height space that
 * the remote scales to its own screen.
 */
public class TouchInput extends EventBase {

    @SerializedName("x")
    public float x;

    @SerializedName("y")
    public float y;

    /**
     * 0 down, 1 move, 2 up.
     */
    @SerializedName("event")
    public int event;

    /**
     * Tells fingers apart in a multi-touch gesture, so the down, move and up samples of one finger
     * share the same id.
     */
    @SerializedName("pointer_id")
    public int pointerId;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    /**
     * Taken unchanged from the caller's time argument.
     */
    @SerializedName("timestamp")
    public long timestamp;

    public TouchInput(float x, float y, int event, int pointerId, int width, int height, long timestamp) {
        super("touch");
        this.x = x;
        this.y = y;
        this.event = event;
        this.pointerId = pointerId;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
