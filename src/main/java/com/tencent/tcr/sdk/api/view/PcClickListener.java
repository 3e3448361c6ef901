/*
 * Tap handler bound to the one session given at construction, sending left-button down and up to
 * that session's mouse rather than to whichever session is current.
 */
package com.tencent.tcr.sdk.api.view;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.config.MouseKey;

/**
 * PcTouchListener's tap and long press: presses and releases the remote left mouse button.
 */
public class PcClickListener implements PcTouchListener.OnClickListener {
    private static final String TAG = "PcClickListener";

    private final TcrSession mSession;

    public PcClickListener(@NonNull TcrSession session) {
        mSession = session;
    }

    @Override
    public void onClickDown() {
        onLeftKey(true);
    }

    @Override
    public void onClickUp() {
        onLeftKey(false);
    }

    private void onLeftKey(boolean isDown) {
        // The mouse is fetched on every event rather than kept, so a mouse that appears later is
        // used; with none the event is logged and dropped.
        Mouse mouse = mSession.getMouse();
        if (mouse == null) {
            LogUtils.d(TAG, "onLeftKey() mouse=null, down:" + isDown);
            return;
        }
        mouse.onKey(MouseKey.LEFT, isDown);
    }
}
