/*
 * Gson target for a disconnect reply, valid only once a non-negative code arrives.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class DisconnectResponse implements ICheckable {

    @SerializedName("code")
    public int code = -1;

    @Override
    public boolean isValid() {
        return code > -1;
    }
}
