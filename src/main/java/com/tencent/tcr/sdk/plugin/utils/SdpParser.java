/*
 * Pulls the H264 payload type and its fmtp parameters out of an SDP text into a JSONObject with
 * keys "profile" and "payloadType", and checks whether an SDP names any video, audio or data
 * section. parseSdp first finds an H264 rtpmap line whose fmtp line exists, then rescans the lines
 * for that fmtp line; when a step fails it logs and returns an empty object.
 */
package com.tencent.tcr.sdk.plugin.utils;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;

import org.json.JSONObject;

public class SdpParser {

    private static final String LOG_TAG = "SdpUtil";

    @NonNull
    public static JSONObject parseSdp(@NonNull String sdpStr) {
        JSONObject ret = new JSONObject();

        String payloadType = "";
        String profile = "";
        String h264str = "notset";
        boolean foundH264 = false;

        // Splits on CRLF only; an SDP with bare LF endings becomes one element.
        String[] lines = sdpStr.split("\r\n");

        for (int i = 0; i < lines.length; i++) {
            // "a=rtpmap:102 H264/90000" gives payload type "102" and search text "a=fmtp:102 ".
            if (foundH264 == false && lines[i].contains("a=rtpmap:")
                    && lines[i].contains("H264")) {
                String[] fields = lines[i].split(" ");
                if (fields.length >= 2) {
                    String[] rtpmapParts = fields[0].split("a=rtpmap:");
                    if (rtpmapParts.length >= 2) {
                        payloadType = rtpmapParts[1];
                        h264str = "a=fmtp:" + payloadType + " ";
                        // Accepted only if an fmtp line for that type exists anywhere; otherwise
                        // the next H264 rtpmap line is tried.
                        if (sdpStr.contains(h264str) == true) {
                            foundH264 = true;
                            i = 0;
                            continue;
                        }
                    }
                }
            }

            if (lines[i].contains(h264str)) {
                // split takes a regex, but "a=fmtp:102 " has no special characters; the profile is
                // everything after it, such as "packetization-mode=1;profile-level-id=42e01f".
                String[] fmtpParts = lines[i].split(h264str);
                if (fmtpParts.length >= 2) {
                    profile = fmtpParts[1];
                    break;
                }
            }
        }

        LogUtils.d(LOG_TAG,
                "foundH264->" + foundH264 + ",payloadType->" + payloadType + ",profile->" + profile);

        if (!foundH264) {
            LogUtils.e(LOG_TAG,
                    "Your client do not support webrtc with H264, but continue try to load");
            return ret;
        }

        if (payloadType.length() == 0) {
            LogUtils.e(LOG_TAG, "get payloadType failed, but continue try to load");
            return ret;
        }

        if (profile.length() == 0) {
            LogUtils.e(LOG_TAG, "get profile failed, but continue try to load");
            return ret;
        }

        try {
            ret.put("profile", profile.trim());
            // A non-numeric payload type throws after "profile" was put, leaving an object with
            // the profile only.
            ret.put("payloadType", Integer.parseInt(payloadType));
        } catch (Exception e) {
            LogUtils.e(LOG_TAG, "get profile and payloadType failed");
        }

        return ret;

    }

    public static boolean hasMediaSection(@NonNull String sdpStr) {
        // Plain substring test anywhere in the text, matching lines such as "a=mid:video".
        return sdpStr.contains("mid:video")
                || sdpStr.contains("mid:audio")
                || sdpStr.contains("mid:data");
    }

}
