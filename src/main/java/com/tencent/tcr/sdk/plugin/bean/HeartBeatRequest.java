/*
 * Heartbeat payload reporting load time, stream statistics held as strings, an RTT probe object,
 * and numeric RTT, input delay and timestamp.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;

public class HeartBeatRequest {

    @SerializedName("load_cost_time")
    public long   loadCostTime;

    @SerializedName("delay")
    public String delay;

    @SerializedName("fps")
    public String fps;

    @SerializedName("bit_rate")
    public String bitrate;

    @SerializedName("cpu")
    public String cpu;

    @SerializedName("gpu")
    public String gpu;

    @SerializedName("nack")
    public String nack;

    @SerializedName("packet_lost")
    public String packetLost;

    @SerializedName("packet_received")
    public String packetReceived;

    /**
     * Nested RttDetection object; its base value is fixed when that object is constructed, not
     * when this request is sent.
     */
    @SerializedName("rtt_detect")
    public RttDetection rttDetect;

    @SerializedName("rtt")
    public long         rtt;

    @SerializedName("input_delay")
    public long         inputDelay;

    @SerializedName("timestamp")
    public long         timestamp;
}
