/*
 * Records why a session stopped and reports it with the played time. The mark methods and event
 * handlers overwrite one shared stop reason, which starts as CONNECTED, and the event handlers
 * except onFirstFrameTimeout also add a key-value record through ReportManager. reportPlayedTime
 * then converts whichever reason was set last into a code. Because each call overwrites the
 * reason, the last event before the report decides the code that is sent.
 */
package com.tencent.tcr.sdk.plugin;

import androidx.annotation.NonNull;

import com.tencent.tcr.sdk.plugin.constant.ReportKeys;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import java.util.HashMap;

public class SessionStateTracker
{
    public enum StopReason {
        FIRST_FRAME_TIMEOUT,
        BY_DUP_CONNECT,
        BY_STOP_GAME,
        BY_STOP_SDK,
        BY_SERVER,
        CONNECTED,
    }
    @NonNull
    private StopReason reason = StopReason.CONNECTED;

    /**
     * Maps the current reason to the game_stop report code; CONNECTED and any unlisted reason both
     * give 9.
     */
    private long getReasonCode() {
        // For example, after onRemoteClose the reason is BY_SERVER and this returns 2.
        switch (reason) {
            default:
                return 9L;
            case CONNECTED:
                return 9L;
            case BY_STOP_GAME:
                return 0L;
            case BY_DUP_CONNECT:
                return 1L;
            case BY_SERVER:
                return 2L;
            case BY_STOP_SDK:
                return 3L;
            case FIRST_FRAME_TIMEOUT:
                return 4L;
        }
    }

    /**
     * Reports the reason current at call time, so the stop reason must be marked before calling.
     */
    public void reportPlayedTime(long seconds) {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put(ReportKeys.playedTime, seconds);
        params.put(ReportKeys.gameStop, getReasonCode());
        // The two params are sent in one perf record together with the collector's current stats.
        ReportManager.getInstance().addPerfRecordWithParams(PerfValueCollector.getInstance().stats, params);
    }

    /**
     * Adds no record and only sets code 3 for the next reportPlayedTime.
     */
    public void markStopSdk() {
        this.reason = StopReason.BY_STOP_SDK;
    }
    /**
     * Resets the reason, so a later report gives 9 unless another stop event comes first.
     */
    public void markConnected() {
        this.reason = StopReason.CONNECTED;
    }

    /**
     * A logout is treated as a game stop, giving code 0, and records userLogout as 1.
     */
    public void onUserLogout() {
        this.reason = StopReason.BY_STOP_GAME;
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.userLogout, 1L);
    }
    public void onDuplicateConnect() {
        this.reason = StopReason.BY_DUP_CONNECT;
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.userDuplicate, 1L);
    }
    public void onRemoteClose() {
        this.reason =  StopReason.BY_SERVER;
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.remoteClose, 1L);
    }
    /**
     * Unlike the other events, this adds no key-value record.
     */
    public void onFirstFrameTimeout() {
        this.reason = StopReason.FIRST_FRAME_TIMEOUT;
    }

    ///////////////////////////////////////////////////////////////////////
    //////////////////// singleton instance ///////////////////////
    ///////////////////////////////////////////////////////////////////////

    private SessionStateTracker() {}
    public static class InstanceHolder {
        /**
         * Created when the holder is first loaded, which happens on the first getInstance call.
         */
        private static final SessionStateTracker INSTANCE = new SessionStateTracker();
        private InstanceHolder() {}
        public static SessionStateTracker getInstance() {
            return INSTANCE;
        }
    }
    public static SessionStateTracker getInstance() { return InstanceHolder.getInstance(); }
}
