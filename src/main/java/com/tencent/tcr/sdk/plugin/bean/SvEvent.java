/*
 * Gson target for a server event: a type string plus its raw JSON data object.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class SvEvent {

    @SerializedName("type")
    public String type;

    @SerializedName("data")
    public JsonObject data;
}
