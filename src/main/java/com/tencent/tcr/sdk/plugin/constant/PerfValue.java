/*
 * Carries one performance sample for a streaming session: per-track audio counters, first-packet
 * and first-frame timings, video and audio transport counters, delay and freeze figures, and
 * WebRTC stats kept as raw strings. All fields are public and mutable and are set directly by
 * callers. getFps is the only derived value. It looks up the SDK's current session and that
 * session's render view, then returns either the super-resolution frame rate or the parsed decoder
 * output rate, depending on whether the view has super-resolution on. Because toString calls
 * getFps, printing a sample reads global session state.
 */
package com.tencent.tcr.sdk.plugin.constant;

import androidx.annotation.NonNull;

import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.plugin.impl.TcrRenderViewImpl;
import com.tencent.tcr.sdk.plugin.impl.TcrSessionImpl;

import java.util.HashMap;

public class PerfValue {

    // 每一条音轨信息，以 audio track id 为键
    public HashMap<Long, AudioStats> audioTracksData;
    // 第一帧画面解码耗时
    public long firstFrameRenderDelay;
    // 第一个音频数据包接收的时间戳
    public long firstAudioPacketReceived;
    // 第一个视频数据包接收的时间戳
    public long firstVideoPacketReceived;
    // 实例加载耗时
    public long loadCostTime;
    // cpu 情况
    public String cpu = "";
    // gpu 情况
    public String gpu = "";
    // 调用 APP 方法的平均耗时
    public long responseCost;

    // 下面这些是 webrtc 提供的最原始的数据
    public long heartbeatRtt;                           // 心跳往返耗时
    // 超分开启时的画面帧率
    public int srFrameRateOutput;
    // 视频码率
    public long bitrate;
    public long videoBitrate;
    public long videoPacketsSent;
    public long videoBytesSent;
    // 视频发送码率
    public long videoBitrateSent;
    /**
     * videoFramesEncoded and videoBitrateSent above are held here but left out of toString.
     */
    public long videoFramesEncoded;
    // 解码的画面帧数
    public long framesDecoded;
    public long framesDropped;

    public long framesReceived;

    // 丢包个数
    public int packetsLost;
    // 接收的数据包个数
    public long packetsReceived;
    // 画面
    public long frameWidth;
    public long frameHeight;
    public long rtt;                                    // 延迟/RTT
    /**
     * gatewayRtt, baiduRtt and signalStrength are stored alongside rtt, but none of them appears
     * in toString output.
     */
    public long gatewayRtt;
    public long baiduRtt;
    public long signalStrength;
    public long nackCount;
    // 下面这些是音频传输的情况
    public int audioPacketsLost;
    public long audioPacketsReceived;
    public long audioPacketsSent;
    public long audioBytesSent;
    /**
     * Held as a whole-number int; nothing in this class derives it from audioPacketsLost and
     * audioPacketsReceived.
     */
    public int audioPacketsLossPercentage;
    public long audioBitrate;
    /**
     * audioBitrateSent is not printed by toString.
     */
    public long audioBitrateSent;

    // 平均帧率
    public double averageFrameRate;
    // 平均码率
    public long averageBitRate;
    // 平均延时
    public long averageRtt;
    // 接收到的总字节数
    public long bytesReceived;
    // 播放时长
    public long playTime;
    public long freezeCount;
    public double totalFreezesDuration;   // Total duration of freezes
    public double freezeDuringLast10s;  // 过去10秒间的卡顿时间

    // 这次上报的时间
    public long timestamp;

    // 视频延时相关的
    public String googTargetDelayMs;            // 目标延时
    /**
     * googCodecName is kept but not printed. Unlike cpu and gpu, which start as empty strings,
     * these String fields start as null and stay as the text they were given. Only
     * googFrameRateOutput is ever parsed, and only in getFps.
     */
    public String googCodecName;
    public String googCurrentDelayMs;
    public String googJitterBufferMs;           // jitter buffer

    // 视频解码相关
    public String codecImplementationName;
    public String googDecodeMs;
    public String googFirstFrameReceivedToDecodedMs;
    public String googMaxDecodeMs;
    public String googRenderDelayMs;
    public String googMinPlayoutDelayMs;
    public String googInterframeDelayMax;

    // frame rates
    public String googFrameRateOutput;
    /**
     * googFrameRateOutput, just above, must hold a plain integer string or null, because getFps
     * parses it with Integer.parseInt.
     */
    public String googFrameRateReceived;
    public String googFrameRateDecoded;

    // webrtc 里的 stun 包的收发信息
    public String stunPingRequest;
    /**
     * An unset String field prints inside quotes as null, for example googDecodeMs='null', because
     * string concatenation turns a null reference into the text null.
     */
    public String stunPingResponse;

    /**
     * Returns 0 when there is no current session or no render view. Otherwise the result follows
     * the view's super-resolution flag at call time, not at the time the sample was filled.
     * Example: with SR off and googFrameRateOutput "60" it returns 60; with a null string it
     * returns 0.
     */
    public int getFps() {
        // The cast requires the current session to be a TcrSessionImpl; any other TcrSession
        // implementation throws ClassCastException here.
        TcrSessionImpl tcrSession = (TcrSessionImpl) TcrSdk.getInstance().getCurrentSession();
        if (null == tcrSession) {
            return 0;
        }
        // Likewise, the render view must be a TcrRenderViewImpl, or this cast throws.
        TcrRenderViewImpl tcrRenderView = (TcrRenderViewImpl) tcrSession.getCurrentRenderView();
        if (null == tcrRenderView) {
            return 0;
        }
        if (tcrRenderView.isSREnable()) {
            return srFrameRateOutput;
        } else {
            // Integer.parseInt throws NumberFormatException for a non-integer string such as
            // "59.9", so this field must carry a whole number.
            return googFrameRateOutput != null ? Integer.parseInt(googFrameRateOutput) : 0;
        }
    }

    /**
     * Every label matches its field name except packetsReceived, which prints as packetsRecved, so
     * anything reading these logs by label must use that spelling.
     */
    @NonNull
    @Override
    public String toString() {
        // fps is evaluated at print time, so the output depends on the session active when
        // printed. Some fields, such as gatewayRtt, are not printed.
        return "PerfValue{" +
                "audioTracksData=" + audioTracksData +
                ", firstFrameRenderDelay=" + firstFrameRenderDelay +
                ", firstAudioPacketReceived=" + firstAudioPacketReceived +
                ", firstVideoPacketReceived=" + firstVideoPacketReceived +
                ", loadCostTime=" + loadCostTime +
                ", cpu='" + cpu + '\'' +
                ", gpu='" + gpu + '\'' +
                ", responseCost=" + responseCost +
                ", srFrameRateOutput=" + srFrameRateOutput +
                ", fps=" + getFps() +
                ", bitrate=" + bitrate +
                ", videoBitrate=" + videoBitrate +
                ", videoPacketsSent=" + videoPacketsSent +
                ", videoBytesSent=" + videoBytesSent +
                ", framesDecoded=" + framesDecoded +
                ", framesDropped=" + framesDropped +
                ", framesReceived=" + framesReceived +
                ", packetsLost=" + packetsLost +
                ", packetsRecved=" + packetsReceived +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", rtt=" + rtt +
                ", nackCount=" + nackCount +
                ", audioPacketsLost=" + audioPacketsLost +
                ", audioPacketsReceived=" + audioPacketsReceived +
                ", audioPacketsSent=" + audioPacketsSent +
                ", audioBytesSent=" + audioBytesSent +
                ", audioPacketsLossPercentage=" + audioPacketsLossPercentage +
                ", audioBitrate=" + audioBitrate +
                ", averageFrameRate=" + averageFrameRate +
                ", averageBitRate=" + averageBitRate +
                ", averageRtt=" + averageRtt +
                ", bytesReceived=" + bytesReceived +
                ", playTime=" + playTime +
                ", freezeCount=" + freezeCount +
                ", totalFreezesDuration=" + totalFreezesDuration +
                ", freezeDuringLast10s=" + freezeDuringLast10s +
                ", timestamp=" + timestamp +
                ", googTargetDelayMs='" + googTargetDelayMs + '\'' +
                ", googCurrentDelayMs='" + googCurrentDelayMs + '\'' +
                ", googJitterBufferMs='" + googJitterBufferMs + '\'' +
                ", codecImplementationName='" + codecImplementationName + '\'' +
                ", googDecodeMs='" + googDecodeMs + '\'' +
                ", googFirstFrameReceivedToDecodedMs='" + googFirstFrameReceivedToDecodedMs + '\'' +
                ", googMaxDecodeMs='" + googMaxDecodeMs + '\'' +
                ", googRenderDelayMs='" + googRenderDelayMs + '\'' +
                ", googMinPlayoutDelayMs='" + googMinPlayoutDelayMs + '\'' +
                ", googInterframeDelayMax='" + googInterframeDelayMax + '\'' +
                ", googFrameRateOutput='" + googFrameRateOutput + '\'' +
                ", googFrameRateReceived='" + googFrameRateReceived + '\'' +
                ", googFrameRateDecoded='" + googFrameRateDecoded + '\'' +
                ", stunPingRequest='" + stunPingRequest + '\'' +
                ", stunPingResponse='" + stunPingResponse + '\'' +
                '}';
    }
}
