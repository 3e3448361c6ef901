/*
 * Message with the fixed type "udp_trans" that names a port of the cloud app and a data channel
 * label, both set by the constructor.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the cloud to connect the data channel with this label to a port of the cloud app. The
 * reply is a ConnectResponse.
 */
public class UdpTrans {

    @SerializedName("type")
    public String type = "udp_trans";

    @SerializedName("port")
    public int    port;

    @SerializedName("label")
    public String label;

    public UdpTrans(int port, String label) {
        this.port = port;
        this.label = label;
    }
}
