/*
 * Mutable settings object that WebRtcClient reads each time it builds a PeerConnectionClient. It
 * covers decoding, data channel, logging, native library path, frame and sample callbacks, and
 * local camera and microphone settings. WebRtcClient also writes back to it when the mic, local
 * video, bitrate or frame rate change. This makes it shared state between the caller and the
 * client, not a snapshot. The identity and volume fields are kept here and printed by toString,
 * but WebRtcClient does not read them. No setter checks its value.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.api.AudioSampleCallback;
import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

public class WebRtcParams {
    /**
     * Defaults are 0 for the current volume and 10 for the maximum. Both setters store any int
     * without clamping.
     */
    private int currAudioVolume = 0;
    private int maxAudioVolume = 10;
    private boolean enableLowLegacyRendering;//启用经典低延迟渲染模式
    private long appId;
    private String serverIp;
    private String requestId;
    private String userId;
    // 是否开启datachannel
    private boolean enableDataChannel;
    // 是否开启本端视频
    private boolean enableLocalVideo;
    // 是否开启本端音频
    private boolean enableLocalAudio;
    // 是否开启 WebRtc 日志
    private boolean enableWebRtcLog = true;
    // 是否开启 WebRtc 解码硬解
    private boolean enableHwDecoded;
    // 是否开启 WebRtc 解码PlanB
    private boolean enablePlanB = false;
    // 媒体数据dump目录
    private String dumpStreamDir;
    // WebRtc 软解码线程数
    private  int softDecodingThreadNum = -1;
    //加载webrtc的so的路径
    private String soPath;
    // 视频帧回调
    private VideoFrameBufferCallback videoFrameBufferCallback;
    // 音频采样回调
    private AudioSampleCallback audioSampleCallback;
    // 本端视频参数
    private int localVideoWidth, localVideoHeight, localVideoFps, localVideoBitrate;
    /**
     * Passed with the four int fields to setLocalVideoConfig on every new connection. The int
     * fields stay 0 until set.
     */
    private boolean localVideoFrontCamera;

    /**
     * Both callbacks are handed to each PeerConnectionClient when it is built. Replacing one
     * afterwards affects only connections created later.
     */
    public VideoFrameBufferCallback getVideoFrameBufferCallback() {
        return videoFrameBufferCallback;
    }

    public void setVideoFrameBufferCallback(VideoFrameBufferCallback videoFrameBufferCallback) {
        this.videoFrameBufferCallback = videoFrameBufferCallback;
    }

    public AudioSampleCallback getAudioSampleCallback() {
        return audioSampleCallback;
    }

    public void setAudioSampleCallback(AudioSampleCallback audioSampleCallback) {
        this.audioSampleCallback = audioSampleCallback;
    }

    public int getCurrAudioVolume() {
        return currAudioVolume;
    }

    public void setCurrAudioVolume(int currAudioVolume) {
        this.currAudioVolume = currAudioVolume;
    }

    /**
     * The default of -1 is passed unchanged to setSoftDecodingThread whenever a connection is
     * built.
     */
    public int getSoftDecodingThreadNum() {
        return softDecodingThreadNum;
    }

    public void setSoftDecodingThreadNum(int softDecodingThreadNum) {
        this.softDecodingThreadNum = softDecodingThreadNum;
    }

    public int getMaxAudioVolume() {
        return maxAudioVolume;
    }

    public void setMaxAudioVolume(int maxVolume) {
        this.maxAudioVolume = maxVolume;
    }

    /**
     * Read only when a connection is built, so a change takes effect on the next start() or
     * recreatePeerConnection.
     */
    public void setEnablePlanB(boolean enablePlanB) {
        this.enablePlanB = enablePlanB;
    }

    public boolean isEnablePlanB() {
        return enablePlanB;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isEnableDataChannel() {
        return enableDataChannel;
    }

    public void setEnableDataChannel(boolean enableDataChannel) {
        this.enableDataChannel = enableDataChannel;
    }

    /**
     * Fixed for each PeerConnectionClient. A change applies from the next start() or
     * recreatePeerConnection.
     */
    public boolean isEnableHwDecoded() {
        return enableHwDecoded;
    }

    public void setEnableHwDecoded(boolean enableHwDecoded) {
        this.enableHwDecoded = enableHwDecoded;
    }

    /**
     * Read when a connection is built, and rewritten by WebRtcClient.enableLocalVideo.
     */
    public boolean isEnableLocalVideo() {
        return enableLocalVideo;
    }

    public void setEnableLocalVideo(boolean enableLocalVideo) {
        this.enableLocalVideo = enableLocalVideo;
    }

    public boolean isEnableLocalAudio() {
        return enableLocalAudio;
    }

    /**
     * The WebRtcClient constructor also reads this once to decide whether an AudioManager starts.
     * Later changes through enableMic neither create nor stop it.
     */
    public void setEnableLocalAudio(boolean enableLocalAudio) {
        this.enableLocalAudio = enableLocalAudio;
    }

    /**
     * Defaults to true, unlike the other enable flags, which start false.
     */
    public boolean isEnableWebRtcLog() {
        return enableWebRtcLog;
    }

    public void setEnableWebRtcLog(boolean enableWebRtcLog) {
        this.enableWebRtcLog = enableWebRtcLog;
    }

    /**
     * Passed to setDumpStreamDir on each new connection. It stays null when never set.
     */
    public void setDumpStreamDir(String dumpStreamDir) {
        this.dumpStreamDir = dumpStreamDir;
    }

    public String getDumpStreamDir() {
        return dumpStreamDir;
    }

    /**
     * Handed to every new PeerConnectionClient, null unless set.
     */
    public String getSoPath() {
        return soPath;
    }

    public void setSoPath(String soPath) {
        this.soPath = soPath;
    }

    public int getLocalVideoWidth() {
        return localVideoWidth;
    }

    public void setLocalVideoWidth(int localVideoWidth) {
        this.localVideoWidth = localVideoWidth;
    }

    public int getLocalVideoHeight() {
        return localVideoHeight;
    }

    public void setLocalVideoHeight(int localVideoHeight) {
        this.localVideoHeight = localVideoHeight;
    }

    public int getLocalVideoFps() {
        return localVideoFps;
    }

    /**
     * Also rewritten by WebRtcClient.setLocalVideoFps after the live sender changes.
     */
    public void setLocalVideoFps(int localVideoFps) {
        this.localVideoFps = localVideoFps;
    }

    public int getLocalVideoBitrate() {
        return localVideoBitrate;
    }

    /**
     * Updated by setLocalVideoBitrate after the live connection has been changed.
     */
    public void setLocalVideoBitrate(int localVideoBitrate) {
        this.localVideoBitrate = localVideoBitrate;
    }

    public boolean isLocalVideoFrontCamera() {
        return localVideoFrontCamera;
    }

    public void setLocalVideoFrontCamera(boolean localVideoFrontCamera) {
        this.localVideoFrontCamera = localVideoFrontCamera;
    }

    public boolean isEnableLowLegacyRendering() {
        return enableLowLegacyRendering;
    }

    public void setEnableLowLegacyRendering(boolean enableLowLegacyRendering) {
        this.enableLowLegacyRendering = enableLowLegacyRendering;
    }

    /**
     * Printed in the log line on each connection build. It lists every field except the two
     * callbacks and quotes the string values, so an unset server address prints as
     * serverIP='null'.
     */
    @Override
    public String toString() {
        return "WebRtcParams{" +
                "currAudioVolume=" + currAudioVolume +
                ", maxAudioVolume=" + maxAudioVolume +
                ", appID=" + appId +
                ", serverIP='" + serverIp + '\'' +
                ", requestID='" + requestId + '\'' +
                ", userID='" + userId + '\'' +
                ", enableDataChannel=" + enableDataChannel +
                ", enableLocalVideo=" + enableLocalVideo +
                ", enableLocalAudio=" + enableLocalAudio +
                ", enableWebRTCLog=" + enableWebRtcLog +
                ", enableHwDecoded=" + enableHwDecoded +
                ", enablePlanB=" + enablePlanB +
                ", dumpStreamDir='" + dumpStreamDir + '\'' +
                ", softDecodingThreadNum=" + softDecodingThreadNum +
                ", soPath='" + soPath + '\'' +
                ", localVideoWidth=" + localVideoWidth +
                ", localVideoHeight=" + localVideoHeight +
                ", localVideoFps=" + localVideoFps +
                ", localVideoBitrate=" + localVideoBitrate +
                ", localVideoFrontCamera=" + localVideoFrontCamera +
                ", enableLowLegacyRendering=" + enableLowLegacyRendering +
                '}';
    }
}
