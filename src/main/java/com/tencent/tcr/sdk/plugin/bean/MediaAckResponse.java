/*
 * Message carrying an SDP string with type preset to user_update. It differs from MediaAck only in
 * that type value.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class MediaAckResponse {
    @NonNull
    @SerializedName("type")
    public String type = "user_update";

    @SerializedName("sdp")
    public String sdp;

    public MediaAckResponse(final String sdp) {
        this.sdp = sdp;
    }
}
