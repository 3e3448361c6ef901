package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * "screen_config" of the server session.
 */
public class ScreenConfig {

    /**
     * landscape or portrait
     */
    @SerializedName("orientation")
    public String orientation;

    @NonNull
    @Override
    public String toString() {
        return "ScreenConfig{orientation='" + orientation + "'}";
    }
}
