/*
 * Tracks data-channel requests by id until a reply or a timeout ends them. Each request keeps its
 * send time and, when it has a callback, a scheduled timeout; a reply cancels that timeout,
 * records a latency figure and passes reply and request as JSON to the callback.
 */
package com.tencent.tcr.sdk.plugin.impl;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.utils.GsonUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DataChannelRequests {
    private static final long DEFAULT_TIMEOUT_MS = 5000;
    private static final String LOG_TAG = "TcrSessionImpl";
    /**
     * Both the reply path and the timeout task remove entries here, and whichever removes an entry
     * first decides how the request ends.
     */
    private final Map<Long, PendingRequest<?>> pendingRequests = new ConcurrentHashMap<>();

    private void updateRtt(long rtt) {
        PerfValueCollector.getInstance().stats.rtt = rtt;
    }

    public <T> void addPendingRequest(long requestId, T request, TcrSessionImpl.SendCallback callback) {
        // The send time is taken here, so this should be called as the request goes out.
        this.pendingRequests.put(Long.valueOf(requestId), new PendingRequest<>(requestId, System.currentTimeMillis(), DEFAULT_TIMEOUT_MS, request, callback));
    }

    public boolean onDataResponse(long id, JsonObject result) {
        LogUtils.v(LOG_TAG, "[DataChannel]data resp:" + result);
        // Removing first means a request gets onResponse or onTimeout, never both.
        PendingRequest<?> request = this.pendingRequests.remove(Long.valueOf(id));
        if (request == null) {
            LogUtils.d(LOG_TAG, "This data has no request, but the server responded");
            return false;
        }
        request.cancelTimeout();
        // half of the round trip is taken as the one-way latency
        updateRtt((System.currentTimeMillis() - request.sendTime) / 2);
        if (request.callback != null) {
            request.callback.onResponse(result.toString(), GsonUtils.getGson().toJson(request.request));
        }
        return true;
    }

    public class PendingRequest<T> {
        public TcrSessionImpl.SendCallback callback;
        public long requestId;
        public T request;
        public long sendTime;
        public ScheduledFuture<?> timeoutFuture;

        public PendingRequest(long requestId, long sendTime, long timeoutMillis, T request, TcrSessionImpl.SendCallback callback) {
            this.requestId = requestId;
            this.sendTime = sendTime;
            this.request = request;
            this.callback = callback;
            scheduleTimeout(timeoutMillis, callback);
        }

        private void scheduleTimeout(long timeoutMillis, @Nullable final TcrSessionImpl.SendCallback callback) {
            // With no callback nothing is scheduled, so the entry stays until a reply with its id
            // arrives.
            if (callback != null && timeoutMillis > 0) {
                this.timeoutFuture = ThreadManager.getCpuExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Null means the reply already claimed the entry.
                        PendingRequest<?> removed = DataChannelRequests.this.pendingRequests.remove(Long.valueOf(PendingRequest.this.requestId));
                        if (removed != null) {
                            callback.onTimeout();
                        }
                    }
                }, timeoutMillis, TimeUnit.MILLISECONDS);
            }
        }

        public void cancelTimeout() {
            ScheduledFuture<?> scheduledFuture = this.timeoutFuture;
            if (scheduledFuture != null) {
                // A task already running may finish, but its remove then finds nothing.
                scheduledFuture.cancel(false);
            }
        }
    }
}
