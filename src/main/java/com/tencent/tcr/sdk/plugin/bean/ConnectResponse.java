/*
 * Gson target for a connection reply carrying a numeric code, a label and a message type.
 */
package com.tencent.tcr.sdk.plugin.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class ConnectResponse {

    @SerializedName("code")
    public int    code;

    @SerializedName("label")
    public String label;

    @SerializedName("type")
    public String type;

    @NonNull
    @Override
    public String toString() {
        // The log text leaves out type.
        return "ConnectResp{" + "code=" + code + ", label=" + label + '}';
    }
}
