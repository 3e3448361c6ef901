/*
 * Takes cursor image events from the session, copies the new hotspot and bitmap into the
 * PcTouchListener's fields, then has it redraw the cursor sprite on the UI thread.
 */
package com.tencent.tcr.sdk.api.view;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.CursorImageInfo;

class SessionObserver implements TcrSession.Observer {

    public final PcTouchListener listener;

    public SessionObserver(PcTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(TcrSession.Event event, Object eventData) {
        switch (event) {
            case CURSOR_IMAGE_INFO: {
                // A null payload or null bitmap returns early and keeps the previous cursor state.
                CursorImageInfo cursorImageInfo = (CursorImageInfo) eventData;
                if (cursorImageInfo == null) {
                    LogUtils.w("PcTouchListener", "onEvent() EVENT_CURSOR_IMAGE_INFO, eventData=null");
                    return;
                }
                if (cursorImageInfo.cursorBitmap == null) {
                    LogUtils.w("PcTouchListener", "onEvent() EVENT_CURSOR_IMAGE_INFO cursorBitmap=null");
                    return;
                }
                // updateCursorPos subtracts the hotspot, so the image's hotspot pixel lands on the
                // touch point.
                listener.mHotSpotX = cursorImageInfo.hotSpotX;
                listener.mHotSpotY = cursorImageInfo.hotSpotY;
                listener.mCursorBitmap = cursorImageInfo.cursorBitmap;
                // execute updateCursor in the UI thread
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // updateCursor changes the render view, so it must run on the UI thread.
                        listener.updateCursor();
                    }
                });
            }
            break;
            default:
                break;
        }

    }
}
