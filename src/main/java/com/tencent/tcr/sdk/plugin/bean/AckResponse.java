/*
 * Gson-mapped reply holding a raw JSON data object and the sequence number it answers.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class AckResponse {

    @SerializedName("data")
    public JsonObject data;

    @SerializedName("seq")
    public long     seq;
}
