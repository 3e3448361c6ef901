/*
 * Gson target for the stream's width and height; toString gives a readable form such as
 * VideoResolution{width=1280, height=720}.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * "video" of the server session: the stream's size.
 */
public class VideoResolution {

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    @NonNull
    @Override
    public String toString() {
        return "VideoResolution{width=" + width + ", height=" + height + '}';
    }
}
