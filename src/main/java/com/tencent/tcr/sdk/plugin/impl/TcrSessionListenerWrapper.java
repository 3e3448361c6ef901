package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionListener;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.plugin.manager.DebugViewManager;
import com.tencent.tcr.utils.GsonUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards to the app listener when one is set. Debug-view updates happen whether or not a
 * listener is set. The same events also reach the session observers as TcrSession.Event; events
 * whose payload is no string (init, connect, stats, cursor image) are sent by the session through
 * notifyObservers().
 */
class TcrSessionListenerWrapper implements TcrSessionListener {
    public TcrSessionListener listener;
    public final List<TcrSession.Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * The message of the last error, reported as the reason of STATE_CLOSED; empty when the app
     * released the session.
     */
    private String closeReason = "";

    public TcrSessionListenerWrapper() {
    }

    @Override
    public void onError(int reason, String msg) {
        closeReason = msg == null ? "" : msg;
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
        switch (event) {
            case "on_session_stopped":
                notifyObservers(TcrSession.Event.STATE_CLOSED, closeReason);
                break;
            case "on_event_reconnecting":
                notifyObservers(TcrSession.Event.STATE_RECONNECTING, null);
                break;
            case "on_event_reconnect_success":
                notifyObservers(TcrSession.Event.STATE_CONNECTED, null);
                break;
            case "on_event_idle":
                notifyObservers(TcrSession.Event.CLIENT_IDLE, null);
                break;
            case "screen_config_change":
                // The value is the EventScreenConfig JSON, whose keys ScreenConfig shares.
                ScreenConfig screenConfig = GsonUtils.fromJson(value, ScreenConfig.class);
                if (screenConfig != null) {
                    notifyObservers(TcrSession.Event.SCREEN_CONFIG_CHANGE, screenConfig);
                }
                break;
            default:
                break;
        }
    }

    public void notifyObservers(TcrSession.Event event, Object eventData) {
        for (TcrSession.Observer observer : observers) {
            observer.onEvent(event, eventData);
        }
    }
}
