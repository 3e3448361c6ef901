/*
 * Screen orientation and video width and height, serialized by Gson. toString renders the object
 * as JSON.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.utils.GsonUtils;

public class EventScreenConfig {
    @SerializedName("orientation")
    public String orientation;
    @SerializedName("width")
    public int videoWidth;
    @SerializedName("height")
    public int videoHeight;

    public EventScreenConfig(String orientation, int videoWidth, int videoHeight) {
        this.orientation = orientation;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public String toString() {
        // Uses the shared Gson instance from GsonUtils, so the log text is this object's JSON form
        // under the serialized names.
        return GsonUtils.getGson().toJson(this);
    }

}
