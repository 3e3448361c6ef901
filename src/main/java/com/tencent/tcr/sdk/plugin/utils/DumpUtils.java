/*
 * Decides from a logging property whether stream dumping is on, and gives the directory for dumps,
 * creating "tcg_streams" under the app's external files directory when it is absent.
 */
package com.tencent.tcr.sdk.plugin.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;

import java.io.File;

public class DumpUtils {

    private static final String LOG_TAG = "dump-stream";

    public static boolean isDumpEnabled() {
        // On only when property "log.tag.dump-stream" equals "true", ignoring case; the empty
        // default means off.
        return "true".equalsIgnoreCase(PropertyUtils.getQuickly("log." + "tag." + LOG_TAG, ""));
    }

    /**
     * Returns null while shared storage is unavailable, so nothing is dumped.
     */
    public static String getDumpDirectory(@NonNull Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            return null;
        }
        String dumpDirectory = externalFilesDir.getAbsolutePath() + File.separator + "tcg_streams";
        File file = new File(dumpDirectory);
        // mkdir creates only the last level, and a failure is not reported: the path is returned
        // anyway.
        if (!file.exists()) {
            if (file.mkdir()) {
                LogUtils.d(LOG_TAG, "create dir:" + dumpDirectory + " success.");
            }
        }
        return dumpDirectory;
    }
}
