/*
 * Gson target holding a stream URL and session id, nested under plan_meta in ServerSession.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class PlanMeta {

    @SerializedName("stream_url")
    public String streamUrl;

    @SerializedName("session_id")
    public String sessionId;
}
