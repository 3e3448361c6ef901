/*
 * Reports the kind of the active network and the mobile operator's name as short strings for
 * reports. getNetworkState asks ConnectivityManager for the active connection and, for a cellular
 * one, maps the radio subtype to a generation through mobileGeneration; getOperator asks
 * TelephonyManager. Neither method throws: a null context, a missing service or a
 * SecurityException gives a fallback value instead.
 */
package com.tencent.tcr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Network facts for reports.
 */
public class NetUtils {

    private static final String NETWORK_NONE = "NONE";
    private static final String NETWORK_WIFI = "WIFI";
    private static final String NETWORK_ETHERNET = "ETHERNET";
    private static final String NETWORK_2G = "2G";
    private static final String NETWORK_3G = "3G";
    private static final String NETWORK_4G = "4G";
    private static final String NETWORK_5G = "5G";
    private static final String NETWORK_MOBILE = "MOBILE";
    private static final String NETWORK_UNKNOWN = "UNKNOWN";

    /**
     * Kind of the active network: "WIFI", "ETHERNET", "2G".."5G" (or "MOBILE" for an unknown
     * cellular kind), "NONE" when not connected, "UNKNOWN" otherwise.
     */
    public static String getNetworkState(Context context) {
        if (context == null) {
            return NETWORK_UNKNOWN;
        }
        NetworkInfo info;
        // Reading the active network needs the ACCESS_NETWORK_STATE permission; without it the
        // SecurityException maps to UNKNOWN, not NONE, because connectivity can't be known.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return NETWORK_UNKNOWN;
            }
            info = cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return NETWORK_UNKNOWN;
        }
        // A null info means there is no default network, and the isConnected check also rules out
        // one that is still connecting; both report NONE.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NETWORK_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // For a cellular network getSubtype is a TelephonyManager NETWORK_TYPE_* value,
                // which is mapped to a generation label.
                return mobileGeneration(info.getSubtype());
            default:
                return NETWORK_UNKNOWN;
        }
    }

    /**
     * Maps a TelephonyManager radio type to a generation label, e.g. NETWORK_TYPE_HSPA gives "3G";
     * any subtype not listed, NETWORK_TYPE_UNKNOWN included, gives "MOBILE".
     */
    private static String mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, cellular service carried over Wi-Fi, is counted with LTE as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                return NETWORK_MOBILE;
        }
    }

    /**
     * Name of the mobile operator the device is registered with, else of the SIM's operator; ""
     * when there is none.
     */
    public static String getOperator(Context context) {
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            // The registered network's name comes first; the SIM operator is the fallback while it
            // is empty, e.g. before the device registers.
            String name = tm.getNetworkOperatorName();
            if (TextUtils.isEmpty(name)) {
                name = tm.getSimOperatorName();
            }
            return name == null ? "" : name;
        } catch (SecurityException e) {
            return "";
        }
    }
}
