/*
 * Gson-serialized pair of type and op strings, set once in the constructor, with a getter for type
 * only.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class VideoTransConfig {

    @SerializedName("type")
    public String type;

    @SerializedName("op")
    public String op;

    public VideoTransConfig(String type, String op) {
        this.type = type;
        this.op = op;
    }

    public String getType() {
        return type;
    }
}
