/*
 * RTT probe sent inside heartbeats, with fixed id and s values.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class RttDetection {

    @SerializedName("id")
    public final String id       = "cli";

    @SerializedName("base")
    public final long   base;

    @SerializedName("s")
    public final long   s        = 300;

    public RttDetection() {
        // base is the current time minus s. For example, a clock of 10000 ms gives 10000 - 300 =
        // 9700.
        base = System.currentTimeMillis() - s;
    }
}
