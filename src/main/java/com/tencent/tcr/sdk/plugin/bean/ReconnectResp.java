/*
 * Gson target for the reconnect reply. code starts at -1, so a reply without "code" still reads as
 * non-zero.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the reconnect proxy (plan 2). serverSession is a ServerSession JSON text.
 */
public class ReconnectResp {

    @SerializedName("code")
    public int    code = -1;

    @SerializedName("server_session")
    public String serverSession;
}
