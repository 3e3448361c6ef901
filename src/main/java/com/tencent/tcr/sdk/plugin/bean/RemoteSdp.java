/*
 * Gson target pairing an SDP type string with the SDP text.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class RemoteSdp {

    @SerializedName("type")
    public String type;

    @SerializedName("sdp")
    public String sdp;
}
