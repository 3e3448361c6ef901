/*
 * Implements the TouchScreen bridge by forwarding input to one TcrSessionImpl. injectTouch wraps a
 * single pointer in a TouchInput and sends its JSON through kmSend. sendInput passes an already
 * packed buffer to cgSend unchanged.
 */
package com.tencent.tcr.sdk.plugin.impl;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.hide.bridge.TouchScreen;
import com.tencent.tcr.sdk.plugin.bean.TouchInput;
import com.tencent.tcr.utils.GsonUtils;

import java.nio.ByteBuffer;

/**
 * 触摸屏实现类: packed touch packets go to the "cg_publisher" channel (plan 1), single pointers as
 * json to the "km" channel (plan 2).
 * @see TouchScreen
 */
public class TouchScreenImpl implements TouchScreen
{
    private static final String TAG = "TouchScreenImpl";

    @NonNull
    private final TcrSessionImpl session;

    /**
     * 所有消息通过{@param session}发送到对端.
     *
     * @param session session
     */
    public TouchScreenImpl(@NonNull TcrSessionImpl session)
    {
        this.session = session;
    }

    @Override
    public void injectTouch(float px, float py, int eventCode, int pointerId, int width, int height, long time)
    {
        TouchInput touch = new TouchInput(px, py, eventCode, pointerId, width, height, time);
        session.kmSend(GsonUtils.getGson().toJson(touch));
    }

    @Override
    public void sendInput(final ByteBuffer buffer)
    {
        // remaining() is read before cgSend, so the logged size is the number of bytes still
        // unread when the buffer is handed over.
        LogUtils.v(TAG, "sendInput size:" + buffer.remaining());
        session.cgSend(buffer);
    }
}
