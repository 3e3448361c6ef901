// Stand-in for the shared utility library com.tencent.component; only the members this project calls.
package com.tencent.component.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread.
 */
public class ThreadUtils {

    private static Handler sMainHandler;

    private static synchronized Handler getMainHandler() {
        Looper mainLooper = Looper.getMainLooper();
        // The handler is rebuilt if the main looper was replaced (e.g. between test runs).
        if (sMainHandler == null || sMainHandler.getLooper() != mainLooper) {
            sMainHandler = new Handler(mainLooper);
        }
        return sMainHandler;
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    /**
     * Posts the task to the main looper, to run after {@code delayMillis}.
     */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * Drops pending posts of the task made through this class.
     */
    public static void removeCallbacks(Runnable runnable) {
        getMainHandler().removeCallbacks(runnable);
    }
}
