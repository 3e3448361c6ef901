/*
 * Gson-mapped message that carries a client SDP under the fixed type user_sdk_update; the
 * constructor sets only sdp.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * client media sdp
 */
public class ClientMediaAck {
    @SerializedName("type")
    @NonNull
    public String type = "user_sdk_update";
    @SerializedName("sdp")
    public String sdp;

    public ClientMediaAck(String sdp) {
        this.sdp = sdp;
    }
}
