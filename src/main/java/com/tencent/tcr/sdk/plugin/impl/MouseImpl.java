package com.tencent.tcr.sdk.plugin.impl;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.MouseInfoListener;
import com.tencent.tcr.sdk.api.config.CursorStyle;
import com.tencent.tcr.sdk.api.config.MouseKey;
import com.tencent.tcr.sdk.plugin.bean.MouseDeltaMove;
import com.tencent.tcr.sdk.plugin.bean.MouseMove;
import com.tencent.tcr.utils.GsonUtils;

/**
 * 鼠标实现类.
 * @see Mouse
 */
public class MouseImpl implements Mouse
{
    private static final String TAG = "MouseImpl";

    public Bitmap cursorBitmap;
    public int hotspotX;
    public int hotspotY;

    @NonNull
    private final TcrSessionImpl session;

    /**
     * 所有消息通过{@param session}发送到对端.
     *
     * @param session session
     */
    public MouseImpl(@NonNull TcrSessionImpl session)
    {
        this.session = session;
    }

    /**
     * 鼠标按键事件.
     *
     * @param key       鼠标键位
     * @param isPressed 按下还是弹起
     * @see MouseKey
     */
    @Override
    public void onKey(MouseKey key, boolean isPressed)
    {
        LogUtils.v(TAG, "onKey key:" + key + " down:" + isPressed);
        // The key name sent is the enum's toString() (e.g. "mouseleft"), in the same field that
        // onScroll fills with "mousescroll".
        com.tencent.tcr.sdk.plugin.bean.MouseKey mouseKey = new com.tencent.tcr.sdk.plugin.bean.MouseKey(key.toString(), isPressed);
        session.kmSend(GsonUtils.getGson().toJson(mouseKey));
    }

    /**
     * 鼠标滚轮事件.
     *
     * @param up true:向上 false:向下
     */
    @Override
    public void onScroll(boolean up)
    {
        LogUtils.v(TAG, "scroll " + up);
        // Scrolling reuses the MouseKey message, with "mousescroll" as the key and the direction
        // in the pressed flag.
        com.tencent.tcr.sdk.plugin.bean.MouseKey mouseKey = new com.tencent.tcr.sdk.plugin.bean.MouseKey("mousescroll", up);
        session.kmSend(GsonUtils.getGson().toJson(mouseKey));
    }

    /**
     * 鼠标光标移动事件.
     * <p>
     * 相对当前位置
     *
     * @param x x轴移动距离
     * @param y y轴移动距离
     */
    @Override
    public void onDeltaMove(int x, int y)
    {
        //相对当前位置移动鼠标
        MouseDeltaMove move = new MouseDeltaMove(x, y);
        // Moves relative to the cursor's current position, as opposed to onMoveTo, which sends
        // absolute coordinates.
        session.kmSend(GsonUtils.getGson().toJson(move));
    }

    /**
     * 鼠标光标移动事件
     * <p>
     * 绝对坐标
     *
     * @param x 移动位置X轴
     * @param y 移动位置Y轴
     */
    @Override
    public void onMoveTo(int x, int y)
    {
        //实时移动鼠标在指定位置上
        MouseMove move = new MouseMove(x, y);
        session.kmSend(GsonUtils.getGson().toJson(move));
    }

    /**
     * 设置光标样式
     * @param cursorStyle 光标样式
     */
    @Override
    public void setCursorStyle(@NonNull CursorStyle cursorStyle)
    {
        com.tencent.tcr.sdk.plugin.bean.CursorStyle style = new com.tencent.tcr.sdk.plugin.bean.CursorStyle(cursorStyle.toString());
        // No callback is passed, so neither a reply nor a timeout is seen here.
        session.ackSend(style, null);
    }

    /**
     * 设置监听鼠标光标变换
     */
    @Override
    public void setMouseInfoListener(MouseInfoListener mouseInfoListener)
    {
        // The listener is held by the session, not by this object.
        session.setMouseInfoListener(mouseInfoListener);
    }

}
