/*
 * Gson fills both fields from JSON. When the timestamp is absent it stays at its default 0, which
 * isValid() rejects.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a HeartBeatRequest: the echoed request timestamp and the token used to reconnect.
 */
public class HeartBeatResponse implements ICheckable {

    @SerializedName("timestamp")
    public long   timestamp;

    @SerializedName("token")
    public String token;

    /**
     * A reply without a timestamp is not a heartbeat reply.
     */
    @Override
    public boolean isValid() {
        // Negative values fail as well, not only 0.
        return timestamp > 0;
    }
}
