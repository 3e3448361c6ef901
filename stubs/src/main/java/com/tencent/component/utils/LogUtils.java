// Stand-in for the shared utility library com.tencent.component; only the members this project calls.
package com.tencent.component.utils;

import android.util.Log;

/**
 * Static log entry points. Lines go to the proxy once {@link #setProxy} has run, and to
 * android.util.Log before that.
 */
public class LogUtils {

    /**
     * Receives every log line once set. Priorities are those of android.util.Log.
     */
    public interface LogProxy {
        void println(int priority, String tag, String msg);

        /**
         * Writes out whatever the proxy still buffers. Called by {@link LogUtils#flush()}.
         */
        default void flush() {
        }
    }

    private static volatile LogProxy sProxy;

    public static void setProxy(LogProxy proxy) {
        sProxy = proxy;
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void flush() {
        LogProxy proxy = sProxy;
        if (proxy != null) {
            proxy.flush();
        }
    }

    private static void println(int priority, String tag, String msg) {
        // android.util.Log refuses a null message.
        String text = msg == null ? "null" : msg;
        LogProxy proxy = sProxy;
        if (proxy != null) {
            proxy.println(priority, tag, text);
        } else {
            Log.println(priority, tag, text);
        }
    }
}
