/*
 * Sends SDK log lines either to logcat and a log file, filtered by a level read from a property,
 * or to an app-supplied TcrLogger chosen by priority. Setting a logger selects the second route.
 * Debug logging enabled through LogTagConfig forces the first route even when a logger is set.
 * Both routes prefix every tag with "[TCRLOG]".
 */
package com.tencent.tcr.sdk.hide;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.log.LogFileWriter;
import com.tencent.tcr.sdk.BuildConfig;
import com.tencent.tcr.sdk.api.TcrLogger;
import com.tencent.tcr.sdk.api.TcrSdk;

/**
 * Log agent
 */
public class TcrLogProxy implements LogUtils.LogProxy {

    private TcrLogger tcrLogger = null;
    /**
     * Minimum priority written on the local route. It starts at INFO and changes only when the
     * property holds a recognized name, so a level stays in force after the property is cleared.
     */
    private int logLevel;

    /**
     * Default constructor
     */
    public TcrLogProxy() {
        // Labels the log files with the SDK version and the process id, for example
        // "<version>_1234" for pid 1234.
        String processName = BuildConfig.VERSION + "_" + android.os.Process.myPid();
        logLevel = Log.INFO;
        LogFileWriter.getInstance().init(TcrSdk.getInstance().getContext(), "tcrlogs",
                processName, LogTagConfig.getTagName());
    }

    @SuppressLint("LogTagMismatch")
    @Override
    public void println(int priority, String tag, String msg) {
        String tagPrefix = "[TCRLOG]";
        tag = tagPrefix + tag;
        // If there is no external log agent, or this is a debug mode, it will continue to print the
        // logs in the previous way.
        if (tcrLogger == null || LogTagConfig.isDebugLogEnabled()) {
            // The property is "log.tag." plus the tag name, "log.tag.tcrsdk" by default. Names and
            // single letters match case-sensitively, so "warn" is ignored.
            String levelName = PropertyUtils.getQuickly("log.tag." + LogTagConfig.getTagName(), "");
            if (TextUtils.equals(levelName, "VERBOSE")
                    || TextUtils.equals(levelName, "V")) {
                logLevel = Log.VERBOSE;
            } else if (TextUtils.equals(levelName, "DEBUG")
                    || TextUtils.equals(levelName, "D")) {
                logLevel = Log.DEBUG;
            } else if (TextUtils.equals(levelName, "INFO")
                    || TextUtils.equals(levelName, "I")) {
                logLevel = Log.INFO;
            } else if (TextUtils.equals(levelName, "WARN")
                    || TextUtils.equals(levelName, "W")) {
                logLevel = Log.WARN;
            } else if (TextUtils.equals(levelName, "ERROR")
                    || TextUtils.equals(levelName, "E")) {
                logLevel = Log.ERROR;
            }
            // Android priorities rise from VERBOSE to ERROR, so this keeps lines at or above the
            // level. With WARN set, an INFO line is dropped and an ERROR line goes to logcat and
            // to the file.
            if (logLevel <= priority) {
                Log.println(priority, tag, msg);
                LogFileWriter.getInstance().writeLogToFile(priority, tag, msg);
            }
        } else {
            // Priorities outside VERBOSE to ERROR, such as ASSERT, reach default and are not
            // logged on this route.
            switch (priority) {
                case Log.ERROR:
                    tcrLogger.e(tag, msg);
                    break;
                case Log.WARN:
                    tcrLogger.w(tag, msg);
                    break;
                case Log.INFO:
                    tcrLogger.i(tag, msg);
                    break;
                case Log.DEBUG:
                    tcrLogger.d(tag, msg);
                    break;
                case Log.VERBOSE:
                    tcrLogger.v(tag, msg);
                    break;
                default:
                    break;
            }
        }
    }

    public void flush() {
        LogFileWriter.getInstance().flushLogs();
    }

    /**
     * Set up TcrLogger
     *
     * @param tcrLogger TcrLogger log instance
     */
    public void setTcrLogger(TcrLogger tcrLogger) {
        this.tcrLogger = tcrLogger;
    }
}
