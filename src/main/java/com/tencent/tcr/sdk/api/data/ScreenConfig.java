/*
 * Holds the screen orientation and video size. The JSON keys width and height fill videoWidth and
 * videoHeight, and orientation is a plain string that nothing here checks against the listed
 * values.
 */
package com.tencent.tcr.sdk.api.data;

import com.google.gson.annotations.SerializedName;

public class ScreenConfig{
    /**
     * landscape,portrait
    */
    @SerializedName("orientation")
    public String orientation;
    @SerializedName("width")
    public int videoWidth;
    @SerializedName("height")
    public int videoHeight;
    public ScreenConfig(String orientation, int videoWidth, int videoHeight) {
        this.orientation = orientation;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
