/*
 * Gson target that holds one string, read from the "sig_key" JSON field.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Data of the svr "metric_sig_key" message: the new key that signs reports.
 */
public class MetricSigKey {

    @SerializedName("sig_key")
    public String sigKey;
}
