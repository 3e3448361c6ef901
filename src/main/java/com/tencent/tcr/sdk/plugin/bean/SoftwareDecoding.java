/*
 * Server-sent software decoding switch and decoder thread count, printed by toString for logs.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class SoftwareDecoding {

    @SerializedName("enabled")
    public boolean enabled;

    /**
     * Stays 0 when the JSON omits decoding_threads_num.
     */
    @SerializedName("decoding_threads_num")
    public int     decodingThreadsNum;

    @Override
    public String toString() {
        return "SoftwareDecoding{"
                + "enabled=" + enabled
                + ", decodingThreadsNum=" + decodingThreadsNum
                + '}';
    }
}
