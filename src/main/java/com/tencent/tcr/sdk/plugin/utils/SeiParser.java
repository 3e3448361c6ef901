/*
 * Computes an RTT offset from the JSON "rtt_detect" array embedded in an SEI string, taking a
 * client ("cli") and a server ("srv") timing entry. Returns -1 when the record is missing, has no
 * base timestamp, or lacks a server entry or the client send time.
 */
package com.tencent.tcr.sdk.plugin.utils;

import com.tencent.component.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeiParser {

    private static final String LOG_TAG = "SEIParseUtil";

    public static int parseRttOffset(String sei) {
        LogUtils.d(LOG_TAG, "rttInfo jsonString:" + sei);
        int index = sei.indexOf("{\"rtt_detect\"");
        if (index < 0) {
            //contains no rtt sei, ignore it.
            return -1;
        }
        // Drops everything before the JSON object so it can be parsed.
        sei = sei.substring(index);
        long baseTimeStamp = 0;
        long mobileSendTs = 0;
        long mobileRecvTs = 0;
        long gpuSendTs = 0;
        long gpuRecvTs = 0;
        try {
            LogUtils.d(LOG_TAG, "rttInfo jsonString:" + sei);
            JSONObject jsonObject = new JSONObject(sei);
            JSONArray jsonArray = (JSONArray) jsonObject.get("rtt_detect");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                long relativeTimeStamp = item.getLong("s");
                long timeStamp = 0;
                // Only the first entry supplies the base; its receive time is the local clock now,
                // while later entries use base + "r".
                if (baseTimeStamp == 0) {
                    baseTimeStamp = item.getLong("base");
                    if (baseTimeStamp == 0) {
                        LogUtils.w(LOG_TAG, "rttInfo has no base ts");
                        return -1;
                    }
                    //use client local time.
                    timeStamp = System.currentTimeMillis();
                } else {
                    long recvDt = item.getLong("r");
                    timeStamp = baseTimeStamp + recvDt;
                }

                // Every entry's send time is base + "s".
                long sendTimeStamp = baseTimeStamp + relativeTimeStamp;
                String clientId = item.getString("id");
                if (clientId.equals("cli")) {
                    mobileSendTs = sendTimeStamp;
                    mobileRecvTs = timeStamp;
                } else if (clientId.equals("srv")) {
                    gpuSendTs = sendTimeStamp;
                    gpuRecvTs = timeStamp;
                }
            }
        } catch (JSONException e) {
            // A parse error keeps whatever timestamps were set before it, and the check below
            // still runs on them.
            LogUtils.w(LOG_TAG, "unsupported rttDetection:" + sei + "\n\terror:" + e);
        }

        //check data valid
        if (mobileSendTs != 0 && gpuRecvTs != 0 && gpuSendTs != 0) {
            int t1 = (int) (mobileRecvTs - mobileSendTs);
            int t2 = (int) (gpuSendTs - gpuRecvTs);
            return t1 - t2;
        }

        return -1;
    }
}
