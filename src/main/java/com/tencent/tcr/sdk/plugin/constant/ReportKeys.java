/*
 * Names the string keys used in reported data, grouped by where each value comes from. The groups
 * are: fixed session identifiers, SDP stats, performance stats, cloud-reported frame counts, STUN
 * counters, traffic, SDK build info, client device info, app environment, play time, and WebRTC
 * lifecycle and error events. Every member is public, static and final, and every key string is
 * distinct, so no two entries in a report can collide. Changing a value changes the key for every
 * use of that constant. sdkVersionCode is the one member that is not a String key: it is a Long
 * value.
 */
package com.tencent.tcr.sdk.plugin.constant;

public class ReportKeys {

    // 这些数据在 init 的时候就不变了
    public final static String userId = "user_id";
    public final static String requestId = "request_id";
    public final static String serverIp = "server_ip";
    public final static String ocIp = "oc_ip";
    public final static String hostUserId = "host_user_id";
    public final static String userDistance = "user_distance";

    // Sdp 信息里，只能拿到下面字段
    public final static String userIp = "user_ip";
    public final static String timestamp = "timestamp";
    public final static String bitRate = "bit_rate";
    public final static String packetLost = "packet_lost";
    public final static String packetReceived = "packet_received";
    public final static String videoPacketSent = "video_packet_sent";
    public final static String bytesReceived = "bytes_received";
    public final static String audioPacketLost = "audio_packet_lost";
    public final static String audioPacketReceived = "audio_packet_received";
    public final static String audioPacketSent = "audio_packet_sent";

    // Perf 信息里，能拿到如下字段
    public final static String fps = "fps";
    public final static String targetDelay = "target_delay";
    public final static String delay = "delay";
    public final static String decodeMs = "decode_ms";
    public final static String maxDecodeMs = "max_decode_ms";
    public final static String renderDelayMs = "render_delay_ms";
    public final static String minPlayoutDelayMs = "min_playout_delay_ms";
    public final static String firstFrameToDecodedMs = "first_frame_to_decoded_ms";
    public final static String interframeDelayMaxMs = "interfame_delay_max_ms";
    public final static String nack = "nack";
    public final static String cpu = "cpu";
    public final static String gpu = "gpu";
    public final static String loadCostTime = "load_cost_time";
    public final static String jitterBuffer = "jitter_buffer";
    public final static String inputDelay = "input_delay";
    public final static String rtt = "rtt";
    /**
     * rtt, raw_rtt, gate_rtt and baidu_rtt are separate keys, so one report can carry each figure
     * side by side. PerfValue has rtt, gatewayRtt and baiduRtt fields that share names with three
     * of these constants.
     */
    public final static String rawRtt = "raw_rtt";
    public final static String gateRtt = "gate_rtt";
    public final static String baiduRtt = "baidu_rtt";
    public final static String signalStrength = "signal_strength";
    public final static String renderFrameRate = "render_frame_rate";
    public final static String receiveFrameRate = "receive_frame_rate";
    public final static String decodedFrameRate = "decoded_frame_rate";
    public final static String freezeCount = "freeze_count";
    public final static String freezeDuration = "freeze_duration";
    public final static String freezeDurationLast10seconds = "freeze_duration_last_10seconds";

    // 云端上报信息里，能拿到如下字段
    public final static String frameDecoded = "frame_decoded";
    public final static String frameDropped = "frame_dropped";
    public final static String frameReceived = "frame_received";
    public final static String firstFrame = "first_frame";
    /**
     * These two values begin with the digit 1 rather than the word first, so a key string cannot
     * be assumed to spell out its constant's name.
     */
    public final static String firstAudioPacketReceived = "1st_audio_pkt_received";
    public final static String firstVideoPacketReceived = "1st_video_pkt_received";

    // stun 信息里，能拿到如下字段
    public final static String stunPingRequest = "stun_ping_req";
    public final static String stunPingResponse = "stun_ping_resp";

    // 流量相关
    public final static String totalTrans = "total_trans";

    // SDK 包版本
    public final static String version = "version";
    public static final String platform = "platform";
    // SDK code 版本
    public final static Long sdkVersionCode = 1L;
    // SDK 编译时间
    public final static String buildTime = "build_time";
    public static final String appId = "app_id";
    public static final String pkgName = "pkg_name";
    public final static String commitHash = "commit_hash";


    // APP 客户端的信息
    public final static String clientCpu = "client_cpu";
    public final static String clientCpuCore = "client_cpu_core";
    public final static String memory = "memory";
    public final static String brand = "brand";
    public final static String model = "model";
    public final static String deviceId = "device_id";
    public final static String networkType = "network_type";
    public final static String networkOperator = "network_operator";

    // APP 环境和 APP 信息
    public final static String gameId = "game_id";
    public final static String region = "region";
    public final static String instanceType = "instance_type";
    /**
     * server_version is a distinct key from version, which the comment above ties to the SDK
     * package.
     */
    public final static String serverVersion = "server_version";
    public final static String androidOsVersion = "android_os_version";

    // 本次session运行多长时间
    public final static String playedTime = "played_time";

    // webrtc 内部状态，各种错误码之类的
    public final static String gameStop = "game_stop";
    public final static String gameStart = "game_start";
    public final static String disconnection = "disconnection";
    public final static String reconnection = "reconnection";
    public final static String foregroundChange = "foreground_chg";
    public final static String remoteSdpFailed = "remote_sdp_failed";
    public final static String localSdpFailed = "local_sdp_failed";
    public final static String userLogout = "user_logout";
    public final static String userDuplicate = "user_dup";
    public final static String remoteClose = "remote_close";
    public final static String decodeFailed = "decode_failed";
    public final static String codecName = "codec_name";
    public final static String codecImpl = "codec_impl";
    public final static String plan = "plan";

}
