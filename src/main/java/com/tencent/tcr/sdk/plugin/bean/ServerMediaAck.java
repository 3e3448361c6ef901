/*
 * Gson-mapped message that carries a server SDP under the fixed type user_update; the constructor
 * sets only sdp.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * server media sdp
 */
public class ServerMediaAck {
    @SerializedName("type")
    @NonNull
    public String type = "user_update";
    @SerializedName("sdp")
    public String sdp;

    public ServerMediaAck(String sdp) {
        this.sdp = sdp;
    }
}
