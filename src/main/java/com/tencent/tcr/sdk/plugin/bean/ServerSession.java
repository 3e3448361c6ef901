/*
 * Parses the server's session answer from JSON and accepts it only when it reports success and
 * carries an SDP. parse converts the text through GsonUtils, then isValid checks code, retcode and
 * sdp. Any failure is logged and yields null, so callers must handle null. The object also carries
 * addresses, identity and seat fields, plus nested screen, video, SDK and plan settings.
 * getServerIp prefers the source server address when one is given and differs from server_ip,
 * while getOcIp returns server_ip.
 */
package com.tencent.tcr.sdk.plugin.bean;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.utils.GsonUtils;

public class ServerSession {

    private static final String TAG                 = "ServerSession";

    public static final int     SERVER_ANSWER_CODE_OK   = 0;
    public static final int     SERVER_ANSWER_CODE_BUSY = 1;

    @SerializedName("type")
    public String               type;

    @SerializedName("sdp")
    public String               sdp;

    @SerializedName("plat")
    public String               platform;

    @SerializedName("server_ip")
    public String               serverIp;

    /**
     * Default used when the JSON omits server_port, because Gson keeps initializer values set by
     * the implicit no-arg constructor.
     */
    @SerializedName("server_port")
    public String               serverPort          = "7392";

    @SerializedName("user_ip")
    public String               userIp;

    @SerializedName("user_distance_km")
    public String               userDistance;

    @SerializedName("source_server_ip")
    public String               sourceIp;

    @SerializedName("host_user_id")
    public String               hostUserID;

    @SerializedName("app_id")
    public long                 appId;

    @SerializedName("server_version")
    public String               serverVersion;

    @SerializedName("game_id")
    public String               gameID;

    @SerializedName("region")
    public String               region;

    /**
     * Starts at -1, so a reply without a code fails isValid instead of reading as the success
     * value 0.
     */
    @SerializedName("code")
    public int                  code                = -1;

    /**
     * Mapped from retcode. An absent retcode stays 0 and passes the check.
     */
    @SerializedName("retcode")
    public int                  codeOnlyForReconnection;

    @SerializedName("message")
    public String               message;

    @SerializedName("request_id")
    public String               requestID;

    @SerializedName("user_id")
    public String               userID;

    @SerializedName("input_seat")
    public int                  inputSeat;

    @SerializedName("role")
    public String               role;

    @SerializedName("instance_type")
    public String               instanceType;

    @SerializedName("metric_key")
    public String               metricKey;

    @SerializedName("screen_config")
    public EventScreenConfig    screenConfig;

    @SerializedName("video")
    public VideoResolution      videoResolution;

    @SerializedName("sdk_config")
    public SdkConfig            sdkConfig;

    @SerializedName("plan")
    public String               plan;

    @SerializedName("plan_meta")
    public PlanMeta             planMeta;

    /**
     * Returns null in two cases: when GsonUtils.fromJson gives null, logged at warn level, and
     * when the parsed session fails isValid, logged at error level with the full session text.
     */
    public static ServerSession parse(String text) {
        final ServerSession session = GsonUtils.fromJson(text, ServerSession.class);
        if (session == null) {
            LogUtils.w(TAG, "parse() fromJson fail.");
            return null;
        }

        if (!session.isValid()) {
            LogUtils.e(TAG, "parse() session !valid. session=" + session);
            return null;
        }
        return session;
    }

    private boolean isValid() {
        // All three conditions must hold. For example, code 0 with retcode 1 is rejected, and code
        // 1 (busy) is rejected like any other non-zero code, as is a success reply with an empty
        // sdp.
        return this.code == SERVER_ANSWER_CODE_OK
                && this.codeOnlyForReconnection == SERVER_ANSWER_CODE_OK
                && !TextUtils.isEmpty(this.sdp);
    }

    @NonNull
    @Override
    public String toString() {
        // Includes the full sdp text but leaves out plan and planMeta.
        return "ServerSession{" +
                "type='" + type + '\'' +
                ", sdp='" + sdp + '\'' +
                ", platform='" + platform + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverPort='" + serverPort + '\'' +
                ", userIp='" + userIp + '\'' +
                ", userDistance='" + userDistance + '\'' +
                ", sourceIp='" + sourceIp + '\'' +
                ", hostUserID='" + hostUserID + '\'' +
                ", appId=" + appId +
                ", serverVersion='" + serverVersion + '\'' +
                ", gameID='" + gameID + '\'' +
                ", region='" + region + '\'' +
                ", code=" + code +
                ", codeOnlyForReconnection=" + codeOnlyForReconnection +
                ", message='" + message + '\'' +
                ", requestID='" + requestID + '\'' +
                ", userID='" + userID + '\'' +
                ", inputSeat=" + inputSeat +
                ", role='" + role + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", metricKey='" + metricKey + '\'' +
                ", screenConfig=" + screenConfig +
                ", videoResolution=" + videoResolution +
                ", sdkConfig=" + sdkConfig +
                '}';
    }

    public String getServerIp() {
        // With sourceIp A and serverIp B, returns A. If sourceIp is null, empty or equal to
        // serverIp, returns serverIp.
        return TextUtils.isEmpty(this.sourceIp) || TextUtils.equals(this.sourceIp, this.serverIp) ? this.serverIp :
                this.sourceIp;
    }

    public String getOcIp() {
        // Returns the server_ip value whatever sourceIp holds, unlike getServerIp.
        return this.serverIp;
    }
}
