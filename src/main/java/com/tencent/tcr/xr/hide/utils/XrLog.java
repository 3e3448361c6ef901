/*
 * Forwards messages to LogUtils at four levels, prefixing every tag with "[XR]", so tag "Net" logs
 * as "[XR]Net".
 */
package com.tencent.tcr.xr.hide.utils;

import com.tencent.component.utils.LogUtils;

public class XrLog {

    public static void info(String tag, String logStr) {
        LogUtils.i("[XR]" + tag, logStr);
    }

    public static void debug(String tag, String logStr) {
        LogUtils.d("[XR]" + tag, logStr);
    }

    public static void error(String tag, String logStr) {
        LogUtils.e("[XR]" + tag, logStr);
    }

    public static void warn(String tag, String logStr) {
        LogUtils.w("[XR]" + tag, logStr);
    }
}
