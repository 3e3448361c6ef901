package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.tcr.sdk.api.TcrSessionListener;
import com.tencent.tcr.sdk.plugin.manager.DebugViewManager;

import java.util.Locale;

/**
 * Forwards to the app listener when one is set. Debug-view updates happen whether or not a
 * listener is set.
 */
class TcrSessionListenerWrapper implements TcrSessionListener {
    public TcrSessionListener listener;

    public TcrSessionListenerWrapper() {
    }

    @Override
    public void onError(int reason, String msg) {
        TcrSessionListener tcrSessionListener = this.listener;
        if (tcrSessionListener != null) {
            tcrSessionListener.onError(reason, msg);
        }
        DebugViewManager.getInstance().setLocalEvent(String.format(Locale.ENGLISH, "onError(%d):%s", Integer.valueOf(reason), msg));
    }

    @Override
    public void onEvent(String event, String value) {
        TcrSessionListener tcrSessionListener = this.listener;
        if (tcrSessionListener != null) {
            tcrSessionListener.onEvent(event, value);
        }
        // Stats and remote_desktop_info events reach the listener but are not echoed to the debug
        // view.
        if (!"on_event_stats".equals(event) && !"remote_desktop_info".equals(event)) {
            DebugViewManager.getInstance().setLocalEvent("onEvent:" + event);
        }
    }
}
