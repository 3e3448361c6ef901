/*
 * Gathers device and context facts: the Activity behind a view, a stable device id, total RAM and
 * a permission check. Each method treats a null context or view as unknown and returns null, "", 0
 * or false instead of throwing. getDeviceId is synchronized on the class so that two first calls
 * can't each create and store a different fallback id.
 */
package com.tencent.tcr.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import java.util.UUID;

public class SystemUtil {

    private static final String PREF_NAME = "tcr_sdk_device";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final long BYTES_PER_GB = 1024L * 1024L * 1024L;

    /**
     * The Activity whose window holds the view, found through the view's context chain; null when
     * there is none.
     */
    public static Activity getActivityFor(View view) {
        if (view == null) {
            return null;
        }
        Context context = view.getContext();
        // A view's context is often a wrapper such as a ContextThemeWrapper around the Activity,
        // so base contexts are unwrapped until an Activity or a context that is not a wrapper is
        // reached.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would loop forever; this check stops there.
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    /**
     * The device's ANDROID_ID, or, when the platform gives none, an id made once and kept in the
     * app's preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }
        String id = null;
        try {
            // Any runtime failure of this lookup is treated like a missing id and falls back to
            // the stored one.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the id, so the next call in this process reads the same value back.
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * Total RAM in GB, rounded up (a 5.6 GB device reports 6); 0 when unknown.
     */
    public static long getTotalMemoryInGb(Context context) {
        if (context == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Adding BYTES_PER_GB - 1 before the division rounds up: 1.5 GiB is 1610612736 bytes, plus
        // 1073741823 gives 2684354559, and dividing by 1073741824 gives 2; exactly 4 GiB stays 4.
        return (info.totalMem + BYTES_PER_GB - 1) / BYTES_PER_GB;
    }

    /**
     * True when this process holds the permission.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
