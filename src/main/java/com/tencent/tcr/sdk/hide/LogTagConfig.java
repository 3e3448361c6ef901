/*
 * Keeps process-wide, changeable names used by logging: the log tag and the keys whose properties
 * turn on debug logging and the debug view. All state is static, so a setter changes what every
 * later check and reader uses.
 */
package com.tencent.tcr.sdk.hide;

import androidx.annotation.NonNull;

import com.tencent.component.utils.PropertyUtils;

public class LogTagConfig {

    @NonNull
    private static String tagName = "tcrsdk";

    @NonNull
    private static String debugKey = "debug";

    @NonNull
    private static String debugViewKey = "debug_view";

    /**
     * Only stored and returned here; neither check in this class reads it.
     */
    @NonNull
    private static String pointerKey = "pointer";

    public static boolean isDebugLogEnabled() {
        // Looks up "log.tag." plus the current debug key, which is "log.tag.debug" by default,
        // with an empty default. Only "true", in any letter case, turns debug logging on.
        return "true".equalsIgnoreCase(PropertyUtils.getQuickly("log.tag." + getDebugKey(), ""));
    }

    public static boolean isDebugViewEnabled() {
        // The property name is built from the current debugViewKey, giving "log.tag.debug_view"
        // by default. Only the text "true", in any letter case, enables the debug view. A missing
        // property yields false.
        return "true".equalsIgnoreCase(PropertyUtils.getQuickly("log.tag." + getDebugViewKey(), "false"));
    }

    @NonNull
    public static String getTagName() {
        return tagName;
    }

    public static void setTagName(@NonNull String tagName) {
        LogTagConfig.tagName = tagName;
    }

    @NonNull
    public static String getDebugKey() {
        return debugKey;
    }

    public static void setDebugKey(@NonNull String debugKey) {
        LogTagConfig.debugKey = debugKey;
    }

    @NonNull
    public static String getDebugViewKey() {
        return debugViewKey;
    }

    public static void setDebugViewKey(@NonNull String debugViewKey) {
        LogTagConfig.debugViewKey = debugViewKey;
    }

    @NonNull
    public static String getPointerKey() {
        return pointerKey;
    }

    public static void setPointerKey(@NonNull String pointerKey) {
        LogTagConfig.pointerKey = pointerKey;
    }
}
