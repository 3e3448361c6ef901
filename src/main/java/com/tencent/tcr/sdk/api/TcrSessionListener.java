/*
 * Two-method callback: errors carry a numeric reason plus text, everything else arrives as an
 * event name with a string value.
 */
package com.tencent.tcr.sdk.api;

/**
 * Session listener set with {@link TcrSession#setListener(TcrSessionListener)}: string events such as
 * "on_session_stopped" or "on_event_stats" with their values, and errors (4 first frame timeout, 5
 * stopped by the cloud).
 */
public interface TcrSessionListener {
    void onError(int reason, String msg);

    void onEvent(String event, String value);
}
