/*
 * A plain data holder that Gson fills through the serialized names, so the JSON keys, not the
 * field names, fix the wire format. isValid is the only check on parsed content, and equals
 * compares all nine fields, so two reports match only when geometry, usage strings, cursor state,
 * timestamp and orientation all agree.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Remote screen geometry, usage figures and cursor state as parsed from JSON.
 */
public class KmRemoteDeviceEnv implements ICheckable {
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
    @SerializedName("orientation")
    public int orientation;

    @Override
    public boolean isValid() {
        // Both dimensions must exceed zero and both usage strings must be non-null and non-empty;
        // left, top, cursor state, millisecond and orientation are never checked, so a report with
        // zero offsets still passes.
        return width > 0 && height > 0
                && !TextUtils.isEmpty(cpu) && !TextUtils.isEmpty(gpu);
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
                ", orientation=" + orientation +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass is used rather than instanceof, so a subclass instance never equals a base
        // instance even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        KmRemoteDeviceEnv other = (KmRemoteDeviceEnv) obj;
        if (width != other.width) {
            return false;
        }
        if (height != other.height) {
            return false;
        }
        if (left != other.left) {
            return false;
        }
        if (top != other.top) {
            return false;
        }
        // The usage strings compare null-safely: two nulls match, while a null against any value
        // does not.
        if (cpu == null) {
            if (other.cpu != null) {
                return false;
            }
        } else if (!cpu.equals(other.cpu)) {
            return false;
        }
        if (gpu == null) {
            if (other.gpu != null) {
                return false;
            }
        } else if (!gpu.equals(other.gpu)) {
            return false;
        }
        if (cursorShowing != other.cursorShowing) {
            return false;
        }
        // The timestamp takes part in equality, so two reports with the same geometry but
        // different millisecond values are unequal.
        if (millisecond != other.millisecond) {
            return false;
        }
        if (orientation != other.orientation) {
            return false;
        }
        return true;
    }
}
