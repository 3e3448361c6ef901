/*
 * Turns keyboard input into cloud messages sent through one shared TcrSessionImpl. Key presses are
 * built into a KeyBoardEvent, turned into JSON and passed to kmSend with no callback. The
 * caps-lock query, the caps-lock reset and the key reset go out by ackSend as bare named events.
 * Only the caps-lock query passes its reply or timeout on to a caller. The other two only log the
 * reply or timeout. The class keeps no state besides the session.
 */
package com.tencent.tcr.sdk.plugin.impl;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.Keyboard;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.plugin.bean.EventBase;
import com.tencent.tcr.sdk.plugin.bean.KeyBoardEvent;
import com.tencent.tcr.utils.GsonUtils;

/**
 * 键盘实现类<p>
 * @see Keyboard
 */
public class KeyboardImpl implements Keyboard
{
    private static final String TAG = "KeyBoardImpl";

    @NonNull
    private final TcrSessionImpl session;

    /**
     * 所有消息通过{@param session}发送到对端
     *
     * @param session (Not Null)
     */
    public KeyboardImpl(@NonNull TcrSessionImpl session)
    {
        this.session = session;
    }

    /**
     * 键盘事件，消息转换为 json 发送到对端
     *
     * @param key KeyCode的key码
     * @param pressOrRelease 按下或弹起
     * @see KeyCode
     */
    @Override
    public void onKey(int key, boolean pressOrRelease)
    {
        // The fourth field is 0 here, which is neither of the values 1 and 2 that the
        // three-argument overload sends for caps true and caps false.
        KeyBoardEvent keyBoardEvent = new KeyBoardEvent("keyboard", key, pressOrRelease,0);
        String jsonString = GsonUtils.getGson().toJson(keyBoardEvent);
        LogUtils.i(TAG,"onKey :" + jsonString);
        session.kmSend(jsonString);
    }

    /**
     * 键盘事件，消息转换为 json 发送到对端
     *
     * @param keyCode KeyCode的key码
     * @param pressOrRelease 按下或弹起
     * @param caps 大写或小写
     * @see KeyCode
     */
    @Override
    public void onKey(int keyCode, boolean pressOrRelease, boolean caps)
    {
        // Worked example: onKey(code, true, true) sends caps 1, and onKey(code, true, false) sends
        // caps 2.
        KeyBoardEvent keyBoardEvent = new KeyBoardEvent("keyboard", keyCode, pressOrRelease,caps?1:2);
        String jsonString = GsonUtils.getGson().toJson(keyBoardEvent);
        LogUtils.i(TAG,"onKey :" + jsonString);
        session.kmSend(jsonString);
    }

    /**
     * 检查CapsLock，请求云端返回大写或小写状态
     *
     * @param capsCallBack 回调
     */
    @Override
    public void checkCapsLock(AsyncCallback<String> capsCallBack)
    {
        LogUtils.d(TAG, "query capsLock state,cloud send upper/lower");
        EventBase capsLockState = new EventBase("capslock_state");
        // The reply's data json is handed to capsCallBack as it came.
        session.ackSend(capsLockState, new TcrSessionImpl.SendCallback()
        {
            @Override
            public void onResponse(String answerJson, String request)
            {
                LogUtils.d(TAG, "checkCapsLock() onResponse:" + answerJson);
                // capsCallBack may be null. Both branches check for this, so the query is still
                // sent and only its result is dropped.
                if (capsCallBack != null)
                {
                    capsCallBack.onSuccess(answerJson);
                }
            }

            @Override
            public void onTimeout()
            {
                LogUtils.d(TAG, "checkCapsLock() timeout");
                if (capsCallBack != null)
                {
                    // A timeout becomes TcrCode.ERR_TIMEOUT. onSuccess and onFailure are each
                    // reached only from their own branch, so at most one of them runs for this
                    // request.
                    capsCallBack.onFailure(TcrCode.ERR_TIMEOUT, "checkCapsLock timeout.");
                }
            }
        });
    }

    /**
     * 通知云端重置CapsLock状态
     */
    @Override
    public void resetCapsLock()
    {
        LogUtils.d(TAG, "reset capslock state");
        // The reply and the timeout are only logged, so the caller cannot tell whether the cloud
        // reset its caps-lock state.
        EventBase capsLockState = new EventBase("reset_capslock");
        session.ackSend(capsLockState, new TcrSessionImpl.SendCallback()
        {
            @Override
            public void onResponse(String answerJson, String request)
            {
                LogUtils.d(TAG, "resetCapsLock() onResponse:" + answerJson);
            }

            @Override
            public void onTimeout()
            {
                LogUtils.d(TAG, "resetCapsLock() timeout");
            }
        });
    }

    /**
     * 通知云端清理所有按下状态的键值
     */
    @Override
    public void reset()
    {
        LogUtils.d(TAG, "clean keyBoard state");
        // Same log-only pattern as resetCapsLock, using the "keys_clean" event.
        EventBase keysClean = new EventBase("keys_clean");
        session.ackSend(keysClean, new TcrSessionImpl.SendCallback()
        {
            @Override
            public void onResponse(String answerJson, String request)
            {
                LogUtils.d(TAG, "reset() onResponse:" + answerJson);
            }

            @Override
            public void onTimeout()
            {
                LogUtils.d(TAG, "reset() timeout");
            }
        });
    }
}
