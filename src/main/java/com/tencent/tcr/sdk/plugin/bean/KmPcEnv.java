/*
 * Gson target describing the remote PC: screen size and offset, CPU and GPU usage text, cursor
 * visibility and a millisecond value. isValid decides whether a received snapshot is usable.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class KmPcEnv implements ICheckable {

    @SerializedName("screen_width")
    public int width;

    @SerializedName("screen_height")
    public int height;

    @SerializedName("screen_left")
    public int left;

    @SerializedName("screen_top")
    public int top;

    @SerializedName("cpu_usage")
    public String cpu;

    @SerializedName("gpu_usage")
    public String gpu;

    @SerializedName("cursor_showing")
    public boolean cursorShowing;

    @SerializedName("millisecond")
    public long millisecond;

    @Override
    public boolean isValid() {
        // Requires a positive width and height and non-empty CPU and GPU strings. For example,
        // width 1920 with height 0 fails even when both usage strings are set. left, top,
        // cursorShowing and millisecond are not checked.
        return width > 0 && height > 0 && !TextUtils.isEmpty(cpu) && !TextUtils.isEmpty(gpu);
    }

    @Override
    public String toString() {
        return "KmPcEnv{" +
                "width=" + width +
                ", height=" + height +
                ", left=" + left +
                ", top=" + top +
                ", cpu='" + cpu + '\'' +
                ", gpu='" + gpu + '\'' +
                ", cursorShowing=" + cursorShowing +
                ", millisecond=" + millisecond +
                '}';
    }
}
