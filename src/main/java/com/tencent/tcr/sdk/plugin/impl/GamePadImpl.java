/*
 * Turns gamepad input into messages for the cloud, all sent through the one TcrSessionImpl given
 * at construction. Connect and disconnect go out by ackSend as bare named events, and their reply
 * or timeout is only logged, so the caller learns nothing of the outcome. Stick, button and
 * trigger input is built into a bean, turned into JSON with the shared Gson and passed to kmSend
 * with no callback, so these calls return without waiting for any reply. The class keeps no state
 * besides the session.
 */
package com.tencent.tcr.sdk.plugin.impl;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.Gamepad;
import com.tencent.tcr.sdk.api.Gamepad.KeyType;
import com.tencent.tcr.sdk.plugin.bean.EventBase;
import com.tencent.tcr.sdk.plugin.bean.GamePadAxis;
import com.tencent.tcr.sdk.plugin.bean.GamePadEvent;
import com.tencent.tcr.sdk.plugin.bean.GamePadTrigger;
import com.tencent.tcr.utils.GsonUtils;

/**
 * 手柄实现类.
 * @see Gamepad
 */
public class GamePadImpl implements Gamepad
{
    private static final String TAG = "GamePadImpl";

    @NonNull
    private final TcrSessionImpl session;

    /**
     * 所有消息通过{@param session}发送到对端.
     *
     * @param session session
     */
    public GamePadImpl(@NonNull TcrSessionImpl session)
    {
        this.session = session;
    }

    @Override
    public void connectGamepad()
    {
        LogUtils.i(TAG, "connect");
        // The event carries only the name "gamepadconnect". The answer JSON is logged at debug
        // level and a timeout only logs a warning; there is no retry and no error reaches the
        // caller.
        EventBase gamePadConnect = new EventBase("gamepadconnect");
        session.ackSend(gamePadConnect, new TcrSessionImpl.SendCallback()
        {
            @Override
            public void onResponse(final String answerJson, String request)
            {
                LogUtils.d(TAG, "connect:" + answerJson);
            }

            @Override
            public void onTimeout()
            {
                LogUtils.w(TAG, "connect timeout.");
            }
        });
    }

    @Override
    public void disconnectGamepad()
    {
        LogUtils.i(TAG, "disconnect");
        // Same pattern as connectGamepad, using "gamepaddisconnect". No check is made that a
        // connect was sent first.
        EventBase gamePadDisconnect = new EventBase("gamepaddisconnect");
        session.ackSend(gamePadDisconnect, new TcrSessionImpl.SendCallback()
        {
            @Override
            public void onResponse(final String answerJson, String request)
            {
                LogUtils.d(TAG, "disconnect:" + answerJson);
            }

            @Override
            public void onTimeout()
            {
                LogUtils.w(TAG, "disconnect timeout.");
            }
        });
    }

    /**
     * 触发轴向事件
     *
     * @param key   轴类型
     * @param xPos 水平轴数据
     * @param yPos 垂直轴数据
     */
    @Override
    public void onGamepadStick(KeyType key, int xPos, int yPos)
    {
        LogUtils.d(TAG, "gamePad left，x coordinate is " + xPos + ", y coordinate is " + yPos);
        // The event name is the key's toString(), which already starts with "axis" ("axisleft",
        // "axisright").
        GamePadAxis gamePadAxis = new GamePadAxis(key.toString(), xPos, yPos);
        String jsonString = GsonUtils.getGson().toJson(gamePadAxis);
        session.kmSend(jsonString);
    }

    /**
     * 触发按键事件
     *
     * @param key    按键 key_code， 见{@link KeyCode}
     * @param isDown 按下还是弹起
     */
    @Override
    public void onGamepadKey(int key, boolean isDown)
    {
        LogUtils.d(TAG, "GamePad " + key + " has been push " + isDown);
        // Every button goes out under the one event name "gamepadkey", so buttons differ only by
        // the key code; isDown tells press from release.
        GamePadEvent gamePadEvent = new GamePadEvent("gamepadkey", key, isDown);
        String jsonString = GsonUtils.getGson().toJson(gamePadEvent);
        session.kmSend(jsonString);
    }

    /**
     * 扳机按键
     *
     * @param key    trigger类型
     * @param value  扳机值
     * @param isDown 按下还是弹起
     */
    @Override
    public void onGamepadTrigger(KeyType key, int value, boolean isDown)
    {
        LogUtils.d(TAG, "gamePad key " + key.toString() + " push " + isDown + ",and value is " + value);
        // The trigger name is the key's toString() ("lt", "rt").
        GamePadTrigger gamePadTrigger = new GamePadTrigger(key.toString(), value, isDown);
        String jsonString = GsonUtils.getGson().toJson(gamePadTrigger);
        // Value and isDown travel together in one message, so each trigger update reports both the
        // analog value and the pressed state.
        session.kmSend(jsonString);
    }

}
