/*
 * Long-press handler reusing DefaultClickListener.onLeftKey, so a hold is sent like a stretched
 * tap and dropped the same way without a session.
 */
package com.tencent.tcr.sdk.api;

/**
 * PcTouchHandler's default long press: holds the remote left mouse button of the current session
 * from the long press until the finger lifts.
 */
public class DefaultLongClickListener implements PcTouchHandler.OnLongClickListener {

    @Override
    public void onLongClickDown() {
        DefaultClickListener.onLeftKey(true);
    }

    @Override
    public void onLongClickUp() {
        DefaultClickListener.onLeftKey(false);
    }
}
