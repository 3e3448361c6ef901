/*
 * Gson target for the pull-stream reply; errCode stays -1 when "errcode" is absent.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the pull-stream endpoint (plan 1).
 */
public class ReconnectRespJetson {

    @SerializedName("errcode")
    public int       errCode = -1;

    @SerializedName("remotesdp")
    public RemoteSdp remoteSdp;
}
