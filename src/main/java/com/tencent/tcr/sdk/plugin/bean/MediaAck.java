/*
 * Outgoing message carrying an SDP string, tagged with the type user_sdk_update, which is preset
 * on every instance.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class MediaAck {

    @NonNull
    @SerializedName("type")
    public String type = "user_sdk_update";

    @SerializedName("sdp")
    public String sdp;

    public MediaAck(final String sdp) {
        this.sdp = sdp;
    }
}
