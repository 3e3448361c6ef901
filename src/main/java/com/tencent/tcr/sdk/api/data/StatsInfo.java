/*
 * Immutable statistics sample: every field is final and set once by the constructor, and toString
 * lists all eight values for logging.
 */
package com.tencent.tcr.sdk.api.data;

import androidx.annotation.NonNull;

/**
 * Payload of TcrSession.Event.CLIENT_STATS: one sample of the receive statistics, sent every
 * second while the session is connected.
 */
public class StatsInfo {
    /**
     * Round trip time in ms.
     */
    public final long rtt;
    /**
     * Video packets lost.
     */
    public final int packetLost;
    /**
     * Received video bitrate in bits per second.
     */
    public final long videoRecvBitrate;
    /**
     * Three rates taken at successive stages, received then decoded then output, so a gap between
     * two neighbours, such as 60 against 45, shows at which stage frames drop.
     */
    public final int frameRateReceived;
    public final int frameRateDecoded;
    public final int frameRateOutput;
    /**
     * Frame counts, unlike the rates above; two samples taken a second apart, say 1200 and 1260,
     * differ by the 60 frames of that second.
     */
    public final long framesReceived;
    public final long framesDecoded;

    public StatsInfo(long rtt, int packetLost, long videoRecvBitrate, int frameRateReceived, int frameRateDecoded,
            int frameRateOutput, long framesReceived, long framesDecoded) {
        this.rtt = rtt;
        this.packetLost = packetLost;
        this.videoRecvBitrate = videoRecvBitrate;
        this.frameRateReceived = frameRateReceived;
        this.frameRateDecoded = frameRateDecoded;
        this.frameRateOutput = frameRateOutput;
        this.framesReceived = framesReceived;
        this.framesDecoded = framesDecoded;
    }

    @NonNull
    @Override
    public String toString() {
        return "StatsInfo{" +
                "rtt=" + rtt +
                ", packetLost=" + packetLost +
                ", videoRecvBitrate=" + videoRecvBitrate +
                ", frameRateReceived=" + frameRateReceived +
                ", frameRateDecoded=" + frameRateDecoded +
                ", frameRateOutput=" + frameRateOutput +
                ", framesReceived=" + framesReceived +
                ", framesDecoded=" + framesDecoded +
                '}';
    }
}
