/*
 * Stores one download task id in the default shared preferences and maps latency and packet-loss
 * readings to the three-level constants declared here, so callers compare levels rather than raw
 * numbers.
 */
package com.tencent.tcr.micro.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DownloadUtils {

    public static final int NETWORK_CONDITION_BAD = 1;
    public static final int NETWORK_CONDITION_OK = 2;
    public static final int NETWORK_CONDITION_GOOD = 3;

    public static final int PACKET_NO_LOST = 1;
    public static final int PACKET_LOST_LITTLE = 2;
    public static final int PACKET_LOST_MANY = 3;

    public static long getDownloadTask(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no id has been stored yet.
        return sp.getLong("download_task_id", -1);
    }

    public static void setDownloadTask(Context context, long taskId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("download_task_id", taskId);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getDownloadTask already sees the new id.
        edit.apply();
    }

    public static int getCurrentNetworkQuality(long delay) {
        // Bounds are inclusive: 50 gives GOOD, 120 gives OK and 121 gives BAD.
        if (delay <= 50) {
            return NETWORK_CONDITION_GOOD;
        } else if (delay <= 120) {
            return NETWORK_CONDITION_OK;
        } else {
            return NETWORK_CONDITION_BAD;
        }
    }

    public static int getCurrentPacketLostSituation(int packetLost) {
        // 0 gives NO_LOST, 1 to 4 give LITTLE and 5 or more give MANY.
        if (packetLost == 0) {
            return PACKET_NO_LOST;
        } else if (packetLost < 5) {
            return PACKET_LOST_LITTLE;
        } else {
            return PACKET_LOST_MANY;
        }
    }

}
