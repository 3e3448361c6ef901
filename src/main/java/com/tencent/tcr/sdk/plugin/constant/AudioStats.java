/*
 * Holds one audio track's receive counters (packets, bytes, packets lost) as public mutable longs;
 * PerfValue keeps one per track id, and toString prints all three in braces.
 */
package com.tencent.tcr.sdk.plugin.constant;

import androidx.annotation.NonNull;

public class AudioStats {

    public long audioPacketsReceived;       // 音频数据的收包情况
    public long audioBytesReceived;         // 总共收到的字节数
    public long audioPacketsLost;           // 丢包数量

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "audioPacketsReceived=" + audioPacketsReceived +
                ", audioBytesReceived=" + audioBytesReceived +
                ", audioPacketsLost=" + audioPacketsLost +
                '}';
    }
}
