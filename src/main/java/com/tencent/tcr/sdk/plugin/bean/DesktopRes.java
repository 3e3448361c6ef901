/*
 * JSON message with the fixed type "set_resolution" plus the requested width and height; Gson
 * writes all three fields.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the remote desktop to change its resolution.
 */
public class DesktopRes {

    @SerializedName("type")
    public String type = "set_resolution";

    @SerializedName("width")
    public int    width;

    @SerializedName("height")
    public int    height;

    public DesktopRes(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
