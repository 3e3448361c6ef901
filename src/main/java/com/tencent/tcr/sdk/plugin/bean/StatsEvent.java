/*
 * Snapshot of performance figures: CPU and GPU as strings, frame rate, round-trip time, bitrate
 * and lost packets. It is built in one constructor call and turned into JSON by toString.
 */
package com.tencent.tcr.sdk.plugin.bean;

import com.google.gson.annotations.SerializedName;
import com.tencent.tcr.utils.GsonUtils;

/**
 * Value of the "on_event_stats" event.
 */
public class StatsEvent {

    @SerializedName("cpu")
    public String cpu;

    @SerializedName("gpu")
    public String gpu;

    @SerializedName("fps")
    public int    fps;

    @SerializedName("rtt")
    public long   rtt;

    @SerializedName("bitrate")
    public long   bitrate;

    /**
     * The Java name is plural, but the JSON key is "packet_lost".
     */
    @SerializedName("packet_lost")
    public int    packetsLost;

    public StatsEvent(String cpu, String gpu, int fps, long rtt, long bitrate, int packetsLost) {
        this.cpu = cpu;
        this.gpu = gpu;
        this.fps = fps;
        this.rtt = rtt;
        this.bitrate = bitrate;
        this.packetsLost = packetsLost;
    }

    /**
     * Returns this object's Gson JSON.
     */
    @Override
    public String toString() {
        return GsonUtils.getGson().toJson(this);
    }
}
