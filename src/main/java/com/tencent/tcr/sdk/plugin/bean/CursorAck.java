/*
 * Outgoing acknowledgement for a cursor image, identified by its data key, that reports ACK or
 * NACK.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class CursorAck {

    @SerializedName("type")
    public String type;

    @SerializedName("data_key")
    public String key;

    @SerializedName("data_type")
    public String dataType = "mouse";

    public enum Type {
        ACK,
        NACK
    }

    public CursorAck(String key, Type type) {
        this.key = key;
        // Enum toString gives the constant name, so type becomes ACK or NACK.
        this.type = type.toString();
    }
}
