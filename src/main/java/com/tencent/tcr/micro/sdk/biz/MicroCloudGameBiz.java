/*
 * Runs a cloud game session from one shared instance. init starts TcrSdk and creates a TcrSession
 * whose events go to SessionEventObserver; that observer stores the client session once the
 * session is ready. startEnqueue then polls the queue server until it answers with the start code,
 * and a start-game request hands the returned server session to the TcrSession. Every server call
 * goes through addRequest as a JSON POST on the shared Volley queue, and the answer is parsed with
 * Gson and routed to an IResponseListener. Queue polls and start-game retries are timed by
 * messages on a main-looper Handler, so init must come first.
 */
package com.tencent.tcr.micro.sdk.biz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.tencent.tcr.micro.sdk.MicroContext;
import com.tencent.tcr.micro.sdk.constant.MicroConstant;
import com.tencent.tcr.micro.sdk.constant.ResponseCode;
import com.tencent.tcr.micro.sdk.data.EnqueueRequest;
import com.tencent.tcr.micro.sdk.data.EnqueueResponse;
import com.tencent.tcr.micro.sdk.data.ReportActiveRequest;
import com.tencent.tcr.micro.sdk.data.Request;
import com.tencent.tcr.micro.sdk.data.StartGameRequest;
import com.tencent.tcr.micro.sdk.data.StartGameResponse;
import com.tencent.tcr.micro.sdk.data.StopGameRequest;
import com.tencent.tcr.micro.sdk.report.MicroReport;
import com.tencent.tcr.micro.sdk.utils.GsonUtils;
import com.tencent.tcr.micro.sdk.utils.MicroUtils;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.utils.StandardCharsets;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MicroCloudGameBiz {
    private static final String TAG = "MicroCloudGameBiz";
    /**
     * Null until TcrSdk init succeeds and the session is created on that callback; the public
     * stream and input controls skip their work while it is null.
     */
    private volatile TcrSession mTcrSession;
    private CustomDataChannel mDataChannel;
    /**
     * setResolution must set this before any start-game request; otherwise startCloudGame throws.
     */
    private String mResolution;
    // 是否入队中标记
    private volatile boolean isQueuing;
    // 是否startGame请求重试标记
    private int mStartGameRequestTimes;
    /**
     * Static, and set before TcrSdk answers, so every later init call returns early, whether the
     * first init succeeded or failed.
     */
    private static volatile boolean sInited = false;
    // 一些静态常量定义
    private static final int START_GAME_REQUEST = 111;
    /**
     * Message codes for EventHandler: START_GAME_REQUEST sends the start-game call again, and
     * QUEUE sends another enqueue poll.
     */
    private static final int QUEUE = 222;
    Context mContext;
    Handler mHandler;
    MicroCloudGameListener mCallback;
    /**
     * Set true on the main thread when the channel connects, and false only in closeDataChannel.
     */
    private boolean isDataChannelConnected;

    /**
     * Goes up by one for each stats event that reports lost packets; in this class only the setter
     * resets it.
     */
    int mPacketLostCountInTenSecond;

    // 云游戏会话ID
    String mCurrentSessionId;

    // 客户端会话
    String mClientSession;

    // 入队时间
    private long mEnqueueStartTime;


    // 静态内部类
    private static class InstanceHolder {
        /**
         * The instance holds only the application context, which init takes from whatever context
         * is passed in.
         */
        @SuppressLint("StaticFieldLeak")
        private static final MicroCloudGameBiz INSTANCE = new MicroCloudGameBiz();
    }

    // 获取单例
    public static MicroCloudGameBiz getInstance() {
        // The holder class is initialized on the first call, so INSTANCE is built once, even with
        // concurrent callers.
        return MicroCloudGameBiz.InstanceHolder.INSTANCE;
    }


    /**
     * Built with this instance so session events can write mClientSession and call
     * createDataChannel, reportActive and changeBitRate here.
     */
    private final TcrSession.Observer mSessionEventObserver = new SessionEventObserver(this);


    /**
     * Channel callbacks may arrive off the main thread; state changes and app callbacks are posted
     * to mHandler's looper through runInMainThread.
     */
    private final CustomDataChannel.Observer mDataChannelListener = new CustomDataChannel.Observer() {
        @Override
        public void onConnected(int channelId) {
            Log.i(TAG, "Data Channel Connect Success at " + channelId);
            MicroUtils.runInMainThread(() -> {
                isDataChannelConnected = true;
                if (mCallback != null) {
                    mCallback.onDataChannelConnectSuccess();
                }
            }, mHandler);
        }

        @Override
        public void onMessage(int channelId, ByteBuffer buffer) {
            // Copies the remaining bytes before posting, so the lambda holds its own array and
            // does not read the buffer later; decoded as UTF-8, matching sendDataToCloudGame.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            String originData = new String(bytes, StandardCharsets.UTF_8);
            Log.i(TAG, "local receive data=" + originData);
            MicroUtils.runInMainThread(() -> {
                if (mCallback != null) {
                    mCallback.onReceiveCloudGameMessage(originData);
                }
            }, mHandler);
        }

        @Override
        public void onError(int channelId, int errorCode, String errorMsg) {
            // Errors are only logged: isDataChannelConnected keeps its value and the app gets no
            // callback.
            Log.e(TAG, "Data Channel Connect Failed " + channelId + " msg:" + errorMsg + " code:" + errorCode);
        }
    };

    // 私有构造，通过getInstance()获取单例
    private MicroCloudGameBiz() {
    }

    /**
     * Called from STATE_CONNECTED on the main thread; without a session mDataChannel keeps its old
     * value, and sendDataToCloudGame does nothing while it is null.
     */
    final void createDataChannel() {
        Log.d(TAG, "createDataChannel: ");
        if (mTcrSession != null) {
            mDataChannel = mTcrSession.createDataChannel(MicroConstant.PORT, mDataChannelListener);
        }
    }

    /**
     * Success only creates the session, with this class's observer, a 25 000 ms connect timeout
     * and the idle threshold; onSdkInitSuccess comes later, when the session reports STATE_INITED.
     * Failure goes to onSdkInitFailure and a report.
     */
    private void initTcr() {

        TcrSdk.getInstance().init(mContext.getApplicationContext(), null, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                TcrSessionConfig config = TcrSessionConfig.builder()
                        .observer(mSessionEventObserver)
                        .connectTimeout(25 * 1000)//连接超时
                        .idleThreshold(MicroConstant.IDLE_THRESHOLD)// 连接后无响应的超时退出时间
                        .enableLowLegacyRendering(true)
                        .build();
                Log.d(TAG, "init SDK success,config=: " + config);
                mTcrSession = TcrSdk.getInstance().createTcrSession(config);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.e(TAG, "init SDK failed:" + errorCode + " msg:" + errorMsg);
                if (mCallback != null) {
                    mCallback.onSdkInitFailure(errorCode);
                }
                // Report maps carry event_code plus optional value and ext_string keys; no map in
                // this file holds more than four entries, which is the initial capacity given.
                HashMap<String, Object> map = new HashMap<>(4);
                map.put("event_code", "init_sdk_failed");
                map.put("event_value_string", errorCode);
                MicroReport.getInstance().report(map);
            }
        });
    }

    //开始调用
    final void reportActive(String gameId) {
        // Sent on each STATE_CONNECTED; the answer and any error are only logged, and nothing else
        // depends on them.
        String userId = MicroContext.getInstance().getUserId();
        String packageName = MicroContext.getInstance().getContext().getPackageName();
        final ReportActiveRequest request = new ReportActiveRequest(userId, gameId, packageName);
        addRequest(request, (JSONObject responseJSON) -> {
            Log.i(TAG, "reportActive() responseJSON=" + responseJSON);
        }, (VolleyError error) -> {
            String errorType = MicroUtils.getErrorType(error);
            String errorMsg = ResponseCode.ERROR_MAP.get(errorType);
            Log.e(TAG, "reportActive() errorType=" + errorType + ", errorMsg=" + errorMsg);
        });
    }

    // 开始拉起游戏
    private void startCloudGame(String clientSession, String gameId) {
        // Wraps the start-game call in a retry. Code 10303 schedules another attempt 1000 ms later
        // through START_GAME_REQUEST, up to 5 retries (6 requests in all), and then reports
        // failure. Any other code resets the counter: a session description starts streaming, and
        // without one the start counts as failed.
        Log.i(TAG, "startCloudGame: " + gameId);
        if (mResolution != null) {
            IResponseListener<StartGameRequest, StartGameResponse> responseListener = new IResponseListener<StartGameRequest, StartGameResponse>() {
                @Override
                public void onSuccess(final StartGameRequest request, final StartGameResponse response) {
                    Log.i(TAG, "Response Success: " + response);

                    // 返回码10303时延迟重试
                    if (response.code == 10303) {
                        // 最多重试5次
                        if (mStartGameRequestTimes < 5) {
                            ++mStartGameRequestTimes;
                            Log.i(TAG, "start game failed, retry: " + mStartGameRequestTimes);
                            // Removing any pending START_GAME_REQUEST first keeps at most one
                            // retry queued.
                            mHandler.removeMessages(START_GAME_REQUEST);
                            mHandler.sendEmptyMessageDelayed(START_GAME_REQUEST, 1000);
                        } else {

                            Log.i(TAG, "start game failed, do report");
                            if (mCallback != null) {
                                mCallback.onStartGameFailed(String.valueOf(response.code));
                            }
                            // Reset at the retry limit, on success and on a failed request, so
                            // the next start sequence gets all 5 retries again.
                            mStartGameRequestTimes = 0;
                            HashMap<String, Object> map = new HashMap<>(4);
                            map.put("event_code", "start_game_failed");
                            map.put("event_value_string", response.code);
                            map.put("ext_string1", request.requestId);
                            MicroReport.getInstance().report(map);
                        }
                        return;
                    }

                    // 其他返回码
                    mStartGameRequestTimes = 0;
                    if (response.sessionDescribe != null) {
                        // The server session from the answer is what connects the local TcrSession
                        // to the cloud instance.
                        mTcrSession.start(response.sessionDescribe.serverSession);
                        // Keeps the response requestId; SessionEventObserver attaches it as
                        // ext_string2 to its connect success and close reports.
                        mCurrentSessionId = response.requestId;
                        if (mCallback != null) {
                            mCallback.onStartGameSuccess();
                        }
                    } else {
                        if (mCallback != null) {
                            mCallback.onStartGameFailed(String.valueOf(response.code));
                        }
                        HashMap<String, Object> map = new HashMap<>(4);
                        map.put("event_code", "start_game_failed");
                        map.put("event_value_string", response.code);
                        map.put("ext_string1", request.requestId);
                        MicroReport.getInstance().report(map);
                    }
                }

                @Override
                public void onFailed(final StartGameRequest request, final String errorType, final String errorMsg) {
                    // A transport or HTTP error is not retried: the counter is reset and errorType
                    // goes straight to the app.
                    mStartGameRequestTimes = 0;
                    if (mCallback != null) {
                        mCallback.onStartGameFailed(errorType);
                    }
                    HashMap<String, Object> map = new HashMap<>(4);
                    map.put("event_code", "start_game_failed");
                    map.put("event_value_string", errorType);
                    map.put("ext_string1", request.requestId);
                    map.put("ext_string4", errorMsg);
                    MicroReport.getInstance().report(map);
                }
            };
            startCloudGame(gameId, clientSession, mResolution, MicroConstant.GAME_PARAS, responseListener);
        } else {
            // Reached from a queue answer or a retry message, this throws inside that Volley or
            // Handler callback, not in the app's own call.
            throw new IllegalStateException("startCloudGame() mResolution=null");
        }
    }

    /**
     * Builds the start request from the current user id, the package name, clientSession,
     * resolution and paras, and posts it. A success body is parsed with Gson into
     * StartGameResponse before listener.onSuccess. A Volley error is mapped to an errorType, and
     * ResponseCode.ERROR_MAP supplies its text.
     */
    private void startCloudGame(@NonNull final String gameId, @NonNull final String clientSession, @NonNull final String resolution,
                                @Nullable final String paras, @NonNull final IResponseListener<StartGameRequest, StartGameResponse> listener) {
        String userId = MicroContext.getInstance().getUserId();
        String packageName = MicroContext.getInstance().getContext().getPackageName();
        final StartGameRequest request = new StartGameRequest(userId, gameId, packageName, clientSession, resolution, paras);
        addRequest(request, (JSONObject responseJSON) -> {
            StartGameResponse response = GsonUtils.getGson().fromJson(responseJSON.toString(), StartGameResponse.class);
            Log.i(TAG, "startGame() responseJSON=" + responseJSON);
            listener.onSuccess(request, response);
        }, (VolleyError error) -> {
            String errorType = MicroUtils.getErrorType(error);
            String errorMsg = ResponseCode.ERROR_MAP.get(errorType);
            Log.e(TAG, "enqueue() errorType=" + errorType + ", errorMsg=" + errorMsg);
            listener.onFailed(request, errorType, errorMsg);
        });
    }

    /**
     * Only two codes are handled. 10203 ends queueing and starts the game; 10200 means still
     * queued, so another poll is scheduled. Any other code gets no callback and no further poll,
     * and isQueuing is left unchanged. An answer that arrives after cancelEnqueue is dropped.
     */
    private void onEnqueueSuccess(EnqueueResponse response) {
        Log.d(TAG, "onEnqueueSuccess: " + response);
        if (!isQueuing) {
            return;
        }
        if (response.code == 10203) {
            if (mCallback != null) {
                mCallback.onEnqueueSuccess();
            }
            // Cleared before the game starts, so cancelEnqueue becomes a no-op once queueing has
            // finished.
            isQueuing = false;
            HashMap<String, Object> map = new HashMap<>(4);
            map.put("event_code", "enqueue_success");
            // Waiting time in ms since startEnqueue set mEnqueueStartTime; resumeEnqueue does not
            // reset it, so time spent paused is included.
            map.put("event_value_int", System.currentTimeMillis() - mEnqueueStartTime);
            MicroReport.getInstance().report(map);
            startCloudGame(mClientSession, MicroConstant.GAME_ID);
        } else if (response.code == 10200) {
            // Clears any pending poll so that at most one QUEUE message is waiting.
            mHandler.removeMessages(QUEUE);
            // The poll delay follows queue position: index 2 waits 2000 ms, index 7 is capped at
            // 5000 ms, and index 0 polls again at once.
            int index = response.data.index;
            if (index >= 5) {
                mHandler.sendEmptyMessageDelayed(QUEUE, 5 * 1000);
            } else {
                mHandler.sendEmptyMessageDelayed(QUEUE, index * 1000L);
            }
            if (mCallback != null) {
                mCallback.onQueuing(response.data.index);
            }
        }
    }

    /**
     * No poll is rescheduled and isQueuing keeps its value; the only effects are the app callback
     * and the enqueue_failed report with the request id.
     */
    private void onEnqueueFailed(EnqueueRequest request, String errorType, String errorMsg) {
        Log.d(TAG, "onEnqueueFailed: " + errorType);
        if (mCallback != null) {
            mCallback.onEnqueueFailed(errorType);
        }

        HashMap<String, Object> map = new HashMap<>(4);
        map.put("event_code", "enqueue_failed");
        map.put("event_value_string", errorType);
        map.put("ext_string1", request.requestId);
        map.put("ext_string4", errorMsg);
        MicroReport.getInstance().report(map);
    }

    /**
     * Serializes the request with Gson, turns it into a JSONObject and POSTs it to the server base
     * URL plus request.cmd. If the JSON conversion fails, the error is logged and requestJSON is
     * left null. The two listeners run when Volley delivers the answer.
     */
    private static void addRequest(Request request, final Response.Listener<JSONObject> listener,
                                   final Response.ErrorListener errorListener) {
        JSONObject requestJSON = null;
        try {
            Log.i(TAG, "addRequest: " + request);
            requestJSON = new JSONObject(GsonUtils.getGson().toJson(request));

        } catch (JSONException e) {
            Log.e(TAG, "addRequest() e=" + e.getMessage());
        }
        // Falls back to the built-in default when server_url is unset. cmd is appended with no
        // separator, so the base carries its own trailing slash, as the default does: base "…/"
        // plus cmd gives "…/cmd".
        String serverUrl = MicroConfig.SETTINGS.get("server_url") == null ?
                "https://api.cloudgame.example/" : MicroConfig.SETTINGS.get("server_url");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                serverUrl + request.cmd, requestJSON, listener, errorListener);
        MicroContext.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * One queue poll for the current user and MicroConstant.GAME_ID: the parsed answer goes to
     * onEnqueueSuccess and an error to onEnqueueFailed. startEnqueue issues the first poll, and
     * each QUEUE message issues the next.
     */
    private void doEnqueue() {
        IResponseListener<EnqueueRequest, EnqueueResponse> listener = new IResponseListener<EnqueueRequest, EnqueueResponse>() {
            @Override
            public void onSuccess(final EnqueueRequest request, final EnqueueResponse response) {
                onEnqueueSuccess(response);
            }

            @Override
            public void onFailed(final EnqueueRequest request, final String errorType, final String errorMsg) {
                onEnqueueFailed(request, errorType, errorMsg);
            }
        };
        final String userId = MicroContext.getInstance().getUserId();
        String gameId = MicroConstant.GAME_ID;
        Log.i(TAG, "enqueue() gameId=" + gameId);
        final EnqueueRequest request = new EnqueueRequest(userId, gameId);
        addRequest(request, (JSONObject responseJSON) -> {
            Log.i(TAG, "enqueue() responseJSON=" + responseJSON);
            EnqueueResponse response = GsonUtils.getGson().fromJson(responseJSON.toString(), EnqueueResponse.class);
            listener.onSuccess(request, response);
        }, (VolleyError error) -> {
            String errorType = MicroUtils.getErrorType(error);
            String errorMsg = ResponseCode.ERROR_MAP.get(errorType);
            Log.e(TAG, "enqueue() errorType=" + errorType + ", errorMsg=" + errorMsg);
            listener.onFailed(request, errorType, errorMsg);
        });
    }

    // 提供给外部的api start

    /**
     * 初始化云游戏sdk
     *
     * @param context ApplicationContext
     */
    public void init(@NonNull Context context) {
        // Must run before startEnqueue, cancelEnqueue, resumeEnqueue or any start retry, since
        // those use mHandler, which is created here on the main looper.
        if (sInited) {
            Log.i(TAG, "already init, return");
            return;
        }
        Log.i(TAG, "initSdk: ");
        sInited = true;
        mContext = context.getApplicationContext();
        mHandler = new EventHandler(Looper.getMainLooper());
        // The listener must be set before init to receive onInitSdkStart.
        if (mCallback != null) {
            mCallback.onInitSdkStart();
        }

        initTcr();
    }

    /**
     * @return TcrSession
     */
    public TcrSession getTcrSession() {
        return mTcrSession;
    }

    /**
     * @return MicroCloudGameListener
     */
    public MicroCloudGameListener getMicroCloudGameListener() {
        return mCallback;
    }

    /**
     * @param resolution 分辨率，为空时忽略
     */
    public void setResolution(String resolution) {
        // A null or empty value keeps the previous resolution, so an earlier valid setting stays
        // in force.
        if (TextUtils.isEmpty(resolution)) {
            Log.w(TAG, "setResolution: empty");
            return;
        }
        Log.i(TAG, "setResolution: " + resolution);
        mResolution = resolution;
    }

    public int getPacketLostCountInTenSecond() {
        return mPacketLostCountInTenSecond;
    }

    public void setPacketLostCountInTenSecond(int packetLostCountInTenSecond) {
        this.mPacketLostCountInTenSecond = packetLostCountInTenSecond;
    }

    /**
     * <p>设置{@link MicroCloudGameListener}，通过实现相关回调方法获得SDK状态改变的通知。</p>
     *
     * @param listener 回调方法的具体实现
     */
    public void setMicroCloudGameListener(MicroCloudGameListener listener) {
        mCallback = listener;
    }

    /**
     * 开始入队
     */
    public void startEnqueue() {
        // Start point for the duration sent in the enqueue_success report.
        mEnqueueStartTime = System.currentTimeMillis();
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("event_code", "enqueue_start");
        MicroReport.getInstance().report(map);
        // Queuing from the first request on, so a cancel before its answer stops the queue too.
        isQueuing = true;
        doEnqueue();
    }

    /**
     * 取消入队
     */
    public void cancelEnqueue() {
        Log.d(TAG, "cancelEnqueue: ");
        // Only pending polls are removed here; an answer already on its way is dropped by the
        // isQueuing check in onEnqueueSuccess.
        if (!isQueuing) {
            Log.w(TAG, "current not queuing");
            return;
        }

        HashMap<String, Object> map = new HashMap<>(4);
        map.put("event_code", "cancel_enqueue");
        MicroReport.getInstance().report(map);
        mHandler.removeMessages(QUEUE);
        isQueuing = false;
    }

    /**
     * 继续入队
     */
    public void resumeEnqueue() {
        Log.d(TAG, "resumeEnqueue: ");
        if (isQueuing) {
            Log.w(TAG, "current queuing");
            return;
        }

        HashMap<String, Object> map = new HashMap<>(4);
        map.put("event_code", "resume_enqueue");
        MicroReport.getInstance().report(map);

        isQueuing = true;
        // Sends a poll at once unless one is already scheduled; after that, onEnqueueSuccess keeps
        // polling.
        if (!mHandler.hasMessages(QUEUE)) {
            mHandler.sendEmptyMessage(QUEUE);
        }
    }

    /**
     * 关闭数据通道
     */
    public void closeDataChannel() {
        Log.i(TAG, "closeDataChannel: ");
        // The closed channel object stays in mDataChannel until the next STATE_CONNECTED replaces
        // it.
        if (mDataChannel != null) {
            mDataChannel.close();
            isDataChannelConnected = false;
        }
    }

    /**
     * 修改码率
     */
    public void changeBitRate(int rate) {
        Log.i(TAG, "changeBitRate: " + rate);
        if (mTcrSession == null) {
            Log.e(TAG, "changeBitRate error, sdk is null ");
            return;
        }
        // Levels 1, 2 and 3 pick the low, middle or high upper bitrate, each with the same lower
        // limit and frame rate; any other value is ignored. STATE_CONNECTED applies the saved
        // user_bitrate here, with 3 as the default.
        switch (rate) {
            case 1:
                Log.i(TAG, "current bitrate: " + MicroConstant.BITRATE_LOWER_LIMIT + "~"
                        + MicroConstant.BITRATE_UPPER_LIMIT_LOW + "(KB)");
                mTcrSession.setStreamProfile(MicroConstant.FPS, MicroConstant.BITRATE_LOWER_LIMIT,
                        MicroConstant.BITRATE_UPPER_LIMIT_LOW, null);
                break;
            case 2:
                Log.i(TAG, "current bitrate: " + MicroConstant.BITRATE_LOWER_LIMIT + "~"
                        + MicroConstant.BITRATE_UPPER_LIMIT_MIDDLE + "(KB)");
                mTcrSession.setStreamProfile(MicroConstant.FPS, MicroConstant.BITRATE_LOWER_LIMIT,
                        MicroConstant.BITRATE_UPPER_LIMIT_MIDDLE, null);
                break;
            case 3:
                Log.i(TAG, "current bitrate: " + MicroConstant.BITRATE_LOWER_LIMIT + "~"
                        + MicroConstant.BITRATE_UPPER_LIMIT_HIGH + "(KB)");
                mTcrSession.setStreamProfile(MicroConstant.FPS, MicroConstant.BITRATE_LOWER_LIMIT,
                        MicroConstant.BITRATE_UPPER_LIMIT_HIGH, null);
                break;
        }
    }

    /**
     * @param key 按键事件（与Android中定义一致）
     */
    public void sendKeyToCloudGame(int key) {

        Log.i(TAG, "sendKeyToCloudGame: " + key);

        if (mTcrSession != null) {
            // 先发down事件再发up事件
            mTcrSession.getKeyBoard().onKey(key, true);
            mTcrSession.getKeyBoard().onKey(key, false);
        }
    }

    /**
     * 恢复游戏
     */
    public void resumeCloudGame() {
        Log.i(TAG, "resumeCloudGame: ");
        if (mTcrSession != null) {
            mTcrSession.resumeStreaming();
        }
    }

    /**
     * 暂停游戏
     */
    public void pauseCloudGame() {
        Log.i(TAG, "pauseCloudGame: ");
        if (mTcrSession != null) {
            mTcrSession.pauseStreaming();
        }
    }

    /**
     * 向云端发送自定义数据
     *
     * @param data 发送的文本
     */
    public void sendDataToCloudGame(String data) {
        Log.i(TAG, "sendDataToCloudGame: " + data);
        if (mDataChannel != null) {
            // Encodes as UTF-8, matching how onMessage decodes; a null data throws
            // NullPointerException at getBytes.
            mDataChannel.send(ByteBuffer.wrap(data.getBytes(Charset.forName("UTF-8"))));
        }
    }

    /**
     * 停止云游戏
     */
    public void stopCloudGame() {
        Log.i(TAG, "stopCloudGame: ");
        // Only asks the server to stop; the local TcrSession and data channel are left as they
        // are.
        stopGame(new IResponseListener<StopGameRequest, com.tencent.tcr.micro.sdk.data.Response>() {
            @Override
            public void onSuccess(StopGameRequest request, com.tencent.tcr.micro.sdk.data.Response response) {
                Log.i(TAG, "stop cloud game success ");
                if (mCallback != null) {
                    mCallback.onStopGameSuccess();
                }
            }

            @Override
            public void onFailed(StopGameRequest request, String errorType, String errorMsg) {
                Log.e(TAG, "unable to stop cloud game, reason=" + errorMsg);
                if (mCallback != null) {
                    mCallback.onStopGameFailed(errorType, errorMsg);
                }
            }
        });
    }

    /**
     * @return 数据通道是否连接成功
     */
    public boolean isDataChannelConnected() {
        return isDataChannelConnected;
    }
    // 提供给外部的api end


    protected void stopGame(final IResponseListener<StopGameRequest, com.tencent.tcr.micro.sdk.data.Response> listener) {
        // onStopGameStart fires before the request is queued, and the request carries only the
        // user id.
        if (mCallback != null) {
            mCallback.onStopGameStart();
        }

        // 程序主动告诉服务器停止云游戏
        // 正常结束流程
        String userId = MicroContext.getInstance().getUserId();
        final StopGameRequest request = new StopGameRequest(userId);
        addRequest(request, (JSONObject responseJSON) -> {
            Log.i(TAG, "stopGame() responseJSON=" + responseJSON);
            com.tencent.tcr.micro.sdk.data.Response response = new Gson().fromJson(
                    responseJSON.toString(), com.tencent.tcr.micro.sdk.data.Response.class);
            listener.onSuccess(request, response);
        }, (VolleyError error) -> {
            String errorType = MicroUtils.getErrorType(error);
            String errorMsg = ResponseCode.ERROR_MAP.get(errorType);
            Log.e(TAG, "stopGame() errorType=" + errorType + ", errorMsg=" + errorMsg);
            listener.onFailed(request, errorType, errorMsg);
        });
    }

    /**
     * Runs on the main looper, so retries and polls are sent from the main thread. Both use
     * mClientSession and GAME_ID as they stand when the message fires.
     */
    private class EventHandler extends Handler {

        public EventHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage() what=" + msg.what);
            switch (msg.what) {
                case START_GAME_REQUEST:
                    startCloudGame(mClientSession, MicroConstant.GAME_ID);
                    break;
                case QUEUE:
                    doEnqueue();
                    break;
            }
        }
    }


    /**
     * Pairs each answer with the request that produced it, so failure reports can include
     * request.requestId.
     */
    public interface IResponseListener<T, P> {
        void onSuccess(final T request, final P response);

        void onFailed(final T request, final String errorType, final String errorMsg);
    }

    /**
     * Some callbacks are posted to the main looper through runInMainThread. The SDK init failure,
     * session init, close and idle callbacks are called directly on the thread that raised them.
     */
    public interface MicroCloudGameListener {

        /**
         * sdk init Start
         */
        void onInitSdkStart();

        /**
         * sdk init success
         */
        void onSdkInitSuccess();

        /**
         * sdk init failure
         */
        void onSdkInitFailure(int code);

        /**
         * enqueue result, you will get queuing index
         *
         * @param index queuing index
         */
        void onQueuing(int index);

        /**
         * enqueue success
         */
        void onEnqueueSuccess();

        /**
         * enqueue failed
         */
        void onEnqueueFailed(String errorType);

        /**
         * startGame success callback
         */
        void onStartGameSuccess();

        /**
         * startGame failed callback
         */
        void onStartGameFailed(String errorType);

        /**
         * sdk connection success callback
         */
        void onSdkConnectionSuccess();

        /**
         * 首帧绘制通知
         */
        void onDrawFirstFrame();

        /**
         * 屏幕方向和分辨率更改通知
         *
         * @param orientation 方向
         * @param width       宽
         * @param height      高
         */
        void onConfigurationChanged(final String orientation, final int width, final int height);

        /**
         * 云端设备状态通知
         *
         * @param rtt rtt
         */
        void onCloudGameStatusChange(final long rtt);


        /**
         * 数据通到通道建立
         */
        void onDataChannelConnectSuccess();

        /**
         * 云端数据通知
         *
         * @param message 云端透传消息
         */
        void onReceiveCloudGameMessage(final String message);

        /**
         * 云游戏退出通知
         *
         * @param reason 退出原因
         */
        void onCloudGameStopped(String reason);

        /**
         * cloudGame stop start
         */
        void onStopGameStart();

        /**
         * stopGame success
         */
        void onStopGameSuccess();

        /**
         * stopGame failure
         *
         * @param errorType type
         * @param errorMsg errorMsg
         */
        void onStopGameFailed(String errorType, String errorMsg);

        /**
         * 客户端空闲通知
         */
        void onClientIdle();

    }
}
