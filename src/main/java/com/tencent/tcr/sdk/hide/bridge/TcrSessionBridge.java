/*
 * Extends the public session interface with what the SDK's internal side needs: touch injection,
 * the current render view, remote desktop cursor state, a WebRTC plan number and observer
 * registration.
 */
package com.tencent.tcr.sdk.hide.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.hide.CursorWindowState;

//--------------------------------------------------------------------------------------------------
// 接口类
//--------------------------------------------------------------------------------------------------
public interface TcrSessionBridge extends TcrSession {
    /**
     * Marked non-null, unlike the render view and desktop info below, which callers must
     * null-check.
     */
    @NonNull
    public TouchScreen getTouchScreen();
    @Nullable
    public TcrRenderView getCurrentRenderView();
    @Nullable
    public CursorWindowState getRemoteDesktopInfo();
    public int getWebRtcPlan();
    public void addSessionObserver(TcrSession.Observer observer);
    public void deleteSessionObserver(TcrSession.Observer observer);
}
