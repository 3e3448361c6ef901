/*
 * Five-level log sink, v through e; an implementation receives tag and message separately and does
 * its own formatting.
 */
package com.tencent.tcr.sdk.api;

/**
 * External log sink. After {@link TcrSdk#setLogger(TcrLogger)} the SDK's log lines go here, one call
 * per line at the line's priority, instead of to logcat and the log file.
 */
public interface TcrLogger {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
