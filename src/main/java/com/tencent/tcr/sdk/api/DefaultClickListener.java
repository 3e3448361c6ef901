/*
 * Tap handler that sends left-button down and up to the mouse of the SDK's current session, looked
 * up again on every event.
 */
package com.tencent.tcr.sdk.api;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.config.MouseKey;

/**
 * PcTouchHandler's default tap: presses and releases the remote left mouse button of the current
 * session.
 */
public class DefaultClickListener implements PcTouchHandler.OnClickListener {
    private static final String TAG = "DefaultClickListener";

    @Override
    public void onClickDown() {
        onLeftKey(true);
    }

    @Override
    public void onClickUp() {
        onLeftKey(false);
    }

    /**
     * Package-private so DefaultLongClickListener can share it; with no session or mouse the event
     * is logged and dropped.
     */
    static void onLeftKey(boolean isDown) {
        TcrSession session = TcrSdk.getInstance().getCurrentSession();
        Mouse mouse = session == null ? null : session.getMouse();
        if (mouse == null) {
            LogUtils.d(TAG, "onLeftKey() no session or mouse, down:" + isDown);
            return;
        }
        mouse.onKey(MouseKey.LEFT, isDown);
    }
}
