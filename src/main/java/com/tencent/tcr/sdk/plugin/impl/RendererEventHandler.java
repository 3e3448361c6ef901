/*
 * Watches the renderer for the first drawn frame and stops the session if it does not arrive in
 * time. scheduleConnectTimeout posts a delayed task using the session's connect timeout.
 * onFirstFrameRendered cancels that task and, only on the first frame, notifies the session,
 * listener, low-FPS detector and render-view observer. If the task runs first, it reports error 4
 * and stops the session. dispose cancels any pending task and blocks new ones.
 */
package com.tencent.tcr.sdk.plugin.impl;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.plugin.LowFpsDetector;
import com.tencent.tcr.sdk.plugin.SessionStateTracker;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;

import org.twebrtc.RendererCommon;

public class RendererEventHandler implements RendererCommon.RendererEvents {
    private static final String LOG_TAG = "RendererEventHandler";
    private boolean disposed;
    /**
     * It is written in the UI-thread task and read in scheduleConnectTimeout; volatile makes the
     * write visible across threads.
     */
    private volatile boolean firstFrameRendered = false;
    private final TcrSessionImpl session;
    /**
     * Kept so it can be removed before a new post or when the frame arrives.
     */
    private Runnable timeoutTask;

    public RendererEventHandler(TcrSessionImpl session) {
        this.session = session;
    }

    private void cancelTimeoutTask() {
        Runnable runnable = this.timeoutTask;
        if (runnable != null) {
            ThreadUtils.removeCallbacks(runnable);
            this.timeoutTask = null;
        }
    }

    private void handleFirstFrameTimeout() {
        LogUtils.i(LOG_TAG, "First frame timeout");
        ReportManager.getInstance().reportLog("First frame timeout");
        // The listener wrapper also keeps this message as its close reason.
        this.session.mTcrSessionListenerWrapper.onError(4, "first frame timeout");
        SessionStateTracker.getInstance().onFirstFrameTimeout();
        this.session.doStop();
    }

    public void dispose() {
        this.disposed = true;
        cancelTimeoutTask();
    }

    public void scheduleConnectTimeout() {
        if (this.firstFrameRendered || this.disposed) {
            return;
        }
        // Calling again restarts the countdown instead of adding a second task.
        cancelTimeoutTask();
        long timeout = this.session.mTcrSessionConfig.getConnectTimeout();
        this.timeoutTask = new Runnable() {
            @Override
            public void run() {
                RendererEventHandler.this.handleFirstFrameTimeout();
            }
        };
        ThreadUtils.postDelayed(this.timeoutTask, timeout);
    }

    @Override
    public void onStats(int remoteSeatIndex, int frameRate, float avgFrameCost, long bytesRecv, long bytesSend) {
    }

    @Override
    public void onFrozenUpdated(boolean isFrozen) {
    }

    @Override
    public void onFirstFrameRendered() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The task is removed on every call, but the flag below lets the notifications run
                // only once.
                cancelTimeoutTask();
                if (!firstFrameRendered) {
                    firstFrameRendered = true;
                    session.onFirstFrameRendered();
                    session.mTcrSessionListenerWrapper.onEvent("on_event_first_frame_draw", "");
                    LowFpsDetector.getInstance().enable();
                    // The view the frame was drawn on is the session's current one.
                    TcrRenderView view = session.getCurrentRenderView();
                    // Only the SDK's own view type with an observer set is told.
                    if (view instanceof TcrRenderViewImpl && ((TcrRenderViewImpl) view).getObserver() != null) {
                        ((TcrRenderViewImpl) view).getObserver().onFirstFrameRendered();
                    }
                }
            }
        });
    }

    @Override
    public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, int rotation) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rotation is dropped; only width and height reach the session.
                RendererEventHandler.this.session.onFrameResolutionChanged(videoWidth, videoHeight);
            }
        });
    }
}
