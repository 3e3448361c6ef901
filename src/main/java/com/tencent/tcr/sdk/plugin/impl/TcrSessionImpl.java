/*
 * Runs one streaming session on top of a WebRTC client. The session is built from its config,
 * init() produces a Base64 client session from the local offer, and start() applies the server's
 * Base64 session as the answer to that offer. Incoming data channel traffic enters through
 * onReceive() and goes to a handler for each label. Outgoing traffic goes through the hbSend(),
 * kmSend(), cgSend(), cdSend() and ackSend() helpers, which can park a callback in
 * mSendDataCallbackHandler under a generated request id. Results reach the app through
 * mTcrSessionListenerWrapper, as string events to one listener and typed events to observers. A
 * dropped connection is retried once a disconnect is pending, the app is in the foreground and the
 * network is up; the reconnect request depends on the plan in the server session, and doStop()
 * tears everything down once, guarded by mHasStopped.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.NetworkUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.network.RedirectableRequest;
import com.tencent.tcr.sdk.BuildConfig;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.CustomDataChannel;
import com.tencent.tcr.sdk.api.Gamepad;
import com.tencent.tcr.sdk.api.Keyboard;
import com.tencent.tcr.sdk.api.Mouse;
import com.tencent.tcr.sdk.api.MouseInfoListener;
import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.api.TcrCode;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionListener;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.api.constants.DeviceMode;
import com.tencent.tcr.sdk.api.data.CursorImageInfo;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.sdk.api.multiplayer.MultiUserManager;
import com.tencent.tcr.sdk.hide.CursorWindowState;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.hide.bridge.TcrSessionBridge;
import com.tencent.tcr.sdk.hide.bridge.TouchScreen;
import com.tencent.tcr.sdk.plugin.IdleDetector;
import com.tencent.tcr.sdk.plugin.LowFpsDetector;
import com.tencent.tcr.sdk.plugin.SessionStateTracker;
import com.tencent.tcr.sdk.plugin.bean.AckRequest;
import com.tencent.tcr.sdk.plugin.bean.AckResponse;
import com.tencent.tcr.sdk.plugin.bean.CursorAck;
import com.tencent.tcr.sdk.plugin.bean.CursorData;
import com.tencent.tcr.sdk.plugin.bean.DesktopRes;
import com.tencent.tcr.sdk.plugin.bean.DisconnectResponse;
import com.tencent.tcr.sdk.plugin.bean.EventScreenConfig;
import com.tencent.tcr.sdk.plugin.bean.HeartBeatRequest;
import com.tencent.tcr.sdk.plugin.bean.HeartBeatResponse;
import com.tencent.tcr.sdk.plugin.bean.KmPcEnv;
import com.tencent.tcr.sdk.plugin.bean.MediaAck;
import com.tencent.tcr.sdk.plugin.bean.MediaAckResponse;
import com.tencent.tcr.sdk.plugin.bean.MetricSigKey;
import com.tencent.tcr.sdk.plugin.bean.MobilePointerCmd;
import com.tencent.tcr.sdk.plugin.bean.PasteTextConfig;
import com.tencent.tcr.sdk.plugin.bean.ReconnectResp;
import com.tencent.tcr.sdk.plugin.bean.ReconnectRespJetson;
import com.tencent.tcr.sdk.plugin.bean.RttDetection;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.bean.StatsEvent;
import com.tencent.tcr.sdk.plugin.bean.StreamProfileConfig;
import com.tencent.tcr.sdk.plugin.bean.SvEvent;
import com.tencent.tcr.sdk.plugin.bean.VideoTransConfig;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.constant.ReportKeys;
import com.tencent.tcr.sdk.plugin.manager.DebugViewManager;
import com.tencent.tcr.sdk.plugin.manager.PrefManager;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;
import com.tencent.tcr.sdk.plugin.utils.ActivityMonitor;
import com.tencent.tcr.sdk.plugin.utils.DumpUtils;
import com.tencent.tcr.sdk.plugin.utils.IdGenerator;
import com.tencent.tcr.sdk.plugin.utils.NetworkMonitor;
import com.tencent.tcr.sdk.plugin.utils.SdpParser;
import com.tencent.tcr.sdk.plugin.utils.SeiParser;
import com.tencent.tcr.sdk.plugin.utils.SoftDecodingConfig;
import com.tencent.tcr.sdk.plugin.webrtc.PeerConnectionClient;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.sdk.plugin.webrtc.RendererCore;
import com.tencent.tcr.sdk.plugin.webrtc.WebRtcClient;
import com.tencent.tcr.sdk.plugin.webrtc.WebRtcListener;
import com.tencent.tcr.sdk.plugin.webrtc.WebRtcParams;
import com.tencent.tcr.utils.BitmapUtil;
import com.tencent.tcr.utils.GsonUtils;
import com.tencent.tcr.utils.NetUtils;
import com.tencent.tcr.utils.StandardCharsets;
import com.tencent.tcr.utils.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.twebrtc.EglBase;
import org.twebrtc.SessionDescription;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * Plays three roles. As a java.util.Observer it watches ActivityMonitor for foreground changes. As
 * a TcrSessionBridge it is passed as this to the mouse, keyboard, gamepad, touch screen,
 * multi-user and data channel helpers. As a WebRtcListener it gets connection, SDP, stats and
 * channel callbacks from the WebRtcClient.
 */
public class TcrSessionImpl implements Observer, TcrSessionBridge, WebRtcListener {
    public static final String TAG = "TcrSessionImpl";
    /**
     * Fans out every session event: onEvent() strings go to the app listener, and
     * notifyObservers() typed events go to the observer list. doStop() sends on_session_stopped
     * and then clears both, so that is the last event delivered.
     */
    public final TcrSessionListenerWrapper mTcrSessionListenerWrapper;
    /**
     * Receives first-frame and size events from renderers, including FrameEventSink. start()
     * schedules the connect timeout on it. The constructor disposes it when the config supplies a
     * video frame buffer callback.
     */
    public final RendererEventHandler mRendererEventHandler = new RendererEventHandler(this);
    @NonNull
    public final EglBase mEglBase;
    @NonNull
    public final TcrSessionConfig mTcrSessionConfig;
    @NonNull
    private final HashMap<String, DataChannelImpl> mDataChannels = new HashMap<>();
    @NonNull
    private final IdleDetector mIdleDetector = new IdleDetector();
    /**
     * Keeps the last cursor bitmap and hotspot from handleCursorData(). addSessionObserver() and
     * setMouseInfoListener() replay them to listeners that arrive late.
     */
    private final MouseImpl mMouseImpl;
    /**
     * Cursor bitmaps cached by image key, so the remote can send only a key for a cursor it
     * already sent. Cleared in doStop().
     */
    private final HashMap<String, Bitmap> mCursors = new HashMap<>();
    /**
     * Acts only on changes. A broadcast whose connectivity equals mIsNetworkConnected is ignored.
     * The field starts false, so the first broadcast that reports a connected network counts as a
     * change and runs checkReconnect().
     */
    private final BroadcastReceiver mNetTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                boolean isNetworkConnected = NetworkUtils.isNetworkConnected(context);
                if (isNetworkConnected != mIsNetworkConnected) {
                    onNetChanged(isNetworkConnected);
                    mIsNetworkConnected = isNetworkConnected;
                }
            }
        }
    };
    @Nullable
    private WebRtcClient mWebRTC;
    /**
     * Parsed by start() and null before it. Most plan checks test it first, and getWebRtcPlan()
     * reports plan 2 while it is null.
     */
    private ServerSession mServerSession;
    /**
     * Orientation from the latest screen config, either at start() or from a server event. It
     * stays null until one arrives, and onFrameResolutionChanged() sends no event without it.
     */
    private String mRemoteMobileOrientation;
    /**
     * Window state from the latest valid km message, exposed through getRemoteDesktopInfo().
     */
    private CursorWindowState mRemoteDesktopInfo;
    private MouseInfoListener mMouseInfoListener;
    /**
     * Set by start() just before the answer is applied. The connect, first-frame and first-packet
     * costs, and the played time in doStop(), are measured from it.
     */
    private long mLaunchTime = 0;
    /**
     * Set by doStop() and never cleared. Callbacks that arrive late check it so they do not act on
     * a torn-down session.
     */
    private volatile boolean mHasStopped = false;
    /**
     * The latest non-empty token from a heartbeat response. It is put into the plan 2 reconnect
     * URL.
     */
    private String mToken;
    private DeviceMode mRemoteDeviceMode = DeviceMode.UNKNOWN;
    private KeyboardImpl mKeyBoardImpl;
    private GamePadImpl mGamePadImpl;
    /**
     * Non-null means init() has been called. A second init() fails at once, and the constructor's
     * automatic init is skipped. doStop() clears it.
     */
    @Nullable
    private AsyncCallback<String> mInitSessionCallback;
    /**
     * Succeeded by the first km message on plan 2, or by the first rendered frame on plan 1.
     */
    private AsyncCallback<Void> mStartSessionCallback;
    @Nullable
    private WeakReference<TcrRenderView> mCurrentRenderViewRef;
    @Nullable
    private IdleDetector mKmIdleDetector;
    /**
     * One-shot guard for notifyDataChannelReady(). Nothing resets it, so STATE_CONNECTED and the
     * start callback fire once per session, even across reconnects.
     */
    private boolean mReceivedFirstKmMsg = false;
    @NonNull
    private final DataChannelRequests mSendDataCallbackHandler = new DataChannelRequests();
    /**
     * Set by a reconnect in onPeerConnected(). The next km message runs it and clears it, so
     * custom channels restart only once data flows again.
     */
    private Runnable mRestartDataChannelRunnable;
    private MultiUserManagerImpl mMultiUserManagerImpl;
    private TouchScreenImpl mTouchScreen;
    private volatile boolean mIsForeground = true;
    /**
     * Set by onDisconnection(). It is cleared when checkReconnect() starts a reconnect or when a
     * peer connects.
     */
    private volatile boolean mPendingReconnect;
    private boolean mIsNetworkConnected;
    /**
     * Keeps the network monitor to one start per session; doStop() stops it and clears the flag.
     */
    private boolean mNetworkMonitorStarted;
    /**
     * Init started by the session itself when the config has an observer. The result reaches the
     * observers as STATE_INITED in onSetLocalOfferSuccess(); a failure stops the session, which
     * reports STATE_CLOSED with the failure message.
     */
    private final AsyncCallback<String> mObserverInitCallback = new AsyncCallback<String>() {
        @Override
        public void onSuccess(String clientSession) {
            LogUtils.i(TAG, "observer init success");
        }

        @Override
        public void onFailure(int errCode, String errMsg) {
            LogUtils.e(TAG, "observer init failed:" + errMsg);
            // Skipped after stop so a failure that arrives late does not report an error for a
            // session that has already ended.
            if (!mHasStopped) {
                mTcrSessionListenerWrapper.onError(errCode, errMsg);
                doStop();
            }
        }
    };

    /**
     * The order matters. mMouseImpl must exist before addSessionObserver() reads its cursor, and
     * the WebRtcClient must exist before init() can run. The receiver registered here is
     * unregistered in doStop() through the same context.
     */
    public TcrSessionImpl(@NonNull TcrSessionConfig config, String soPath) {
        mTcrSessionListenerWrapper = new TcrSessionListenerWrapper();
        // The session's EGL context shares the SDK's one (TcrSdk.getEGLContext()).
        mEglBase = EglBase.create(TcrSdk.getInstance().getEGLContext(), EglBase.CONFIG_RGBA);
        LogUtils.d(TAG, "TcrSessionConfig:" + config);
        mTcrSessionConfig = config;
        // Adds this session to ActivityMonitor's observers so update() sees foreground changes;
        // doStop() removes it.
        ActivityMonitor.getInstance().addObserver(this);

        mMouseImpl = new MouseImpl(this);
        createWebRtcClient(config, soPath);
        initLowFpsDetector(config);
        initIdleDetector(config.getIdleThreshold());
        // When the app takes decoded frames through the buffer callback, the renderer event
        // handler is disposed at once.
        if (config.getVideoFrameBufferCallback() != null) {
            mRendererEventHandler.dispose();
        }
        TcrSdk.getInstance().getContext().registerReceiver(mNetTypeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // A session built with an observer inits itself. It is posted so that createTcrSession()
        // returns the session before STATE_INITED can arrive, and skipped if the app called init().
        if (config.getObserver() != null) {
            addSessionObserver(config.getObserver());
            // Posting with a delay of 0 runs the check on a later turn of the handler, after the
            // caller has the session object.
            ThreadUtils.postDelayed(() -> {
                if (mInitSessionCallback == null && !mHasStopped) {
                    init(mObserverInitCallback);
                }
            }, 0);
        }
    }

    /**
     * Builds the client with fixed options: WebRTC logging on, Plan B off (so Unified Plan SDP),
     * and data channels on. Local media and decoding come from the config and stored preferences.
     */
    private void createWebRtcClient(TcrSessionConfig config, String soPath) {
        WebRtcParams webRtcParams = new WebRtcParams();
        webRtcParams.setEnableWebRtcLog(true);
        webRtcParams.setEnablePlanB(false);
        webRtcParams.setEnableDataChannel(true);

        // region 本地音视频流设置
        webRtcParams.setEnableLocalAudio(config.isEnableAudioTrack());
        webRtcParams.setEnableLocalVideo(config.isEnableVideoTrack());

        webRtcParams.setLocalVideoWidth(config.getLocalVideoWidth());
        webRtcParams.setLocalVideoHeight(config.getLocalVideoHeight());
        webRtcParams.setLocalVideoFps(config.getLocalVideoFps());
        webRtcParams.setLocalVideoBitrate(config.getLocalBitrate());
        webRtcParams.setLocalVideoFrontCamera(config.isLocalVideoFrontCamera());
        // endregion

        webRtcParams.setSoPath(soPath);
        // Hardware decoding is the inverse of the stored soft-decoding flag, which
        // storeDecodingInfo() writes from a server session. So a server choice takes effect for
        // the next session created. Example: softwareDecoding.enabled true in one session gives
        // enableHwDecoded false in the next.
        boolean enableHwDecoded = !PrefManager.getInstance().getBoolean(SoftDecodingConfig.SOFT_DECODING_ENABLED, SoftDecodingConfig.SOFT_DECODING_DEFAULT);
        webRtcParams.setEnableHwDecoded(enableHwDecoded);
        // -1 is passed when no thread count has been stored yet.
        int num = PrefManager.getInstance().getInt(SoftDecodingConfig.SOFT_DECODING_THREADS_NUM, -1);
        webRtcParams.setSoftDecodingThreadNum(num);
        webRtcParams.setVideoFrameBufferCallback(config.getVideoFrameBufferCallback());
        webRtcParams.setAudioSampleCallback(config.getAudioSampleCallback());
        webRtcParams.setEnableLowLegacyRendering(config.getEnableLowLegacyRendering());

        // When dumping is enabled, the received stream is written into the dump directory in the
        // app's context.
        if (DumpUtils.isDumpEnabled()) {
            String dumpDir = DumpUtils.getDumpDirectory(TcrSdk.getInstance().getContext());
            webRtcParams.setDumpStreamDir(dumpDir);
        }
        mWebRTC = new WebRtcClient(mEglBase, webRtcParams);
        mWebRTC.setWebRtcListener(this);
    }

    /**
     * Adds a watcher only when both thresholds are 0 or more. Example: count 5 with duration -1
     * adds none. onPeerConnected() calls this again after each reconnect, and doStop() clears the
     * watchers.
     */
    private void initLowFpsDetector(TcrSessionConfig config) {
        int count = config.getLowFpsThresholdCount();
        int time = config.getLowFpsThresholdDuration();
        if (count > -1 && time > -1) {
            LowFpsDetector.getInstance().addWatcher(count, time, () -> {
                LogUtils.d(TAG, "LowFps");
                mTcrSessionListenerWrapper.onEvent("on_event_low_fps", "");
            });
        }
    }

    /**
     * The timeout comes from the config's idle threshold. Its listener reports on_event_idle when
     * the timer runs out without being reset.
     */
    private void initIdleDetector(long idleTimeout) {
        mIdleDetector.setTimeout(idleTimeout);
        mIdleDetector.addListener(() -> {
            LogUtils.d(TAG, "IDle detector:Not operated for a long time");
            mTcrSessionListenerWrapper.onEvent("on_event_idle", "");
        });
        // The same detector doubles as the km idle detector. The countdown starts when the session
        // connects; only kmSend() and cgSend() traffic resets it, heartbeat, cd and ack sends do not.
        // doStop() cancels it.
        setKmIdleDetector(mIdleDetector);
    }

    /**
     * On reconnect the operator and network type are recorded again and a pending reconnect is
     * retried. On loss, disconnection is recorded as 2, while onDisconnection() records 1 for the
     * same key.
     */
    private void onNetChanged(boolean isConnected) {
        if (isConnected) {
            LogUtils.d(TAG, "onNetConnected()");
            Map<String, String> map = new HashMap<>(4);
            map.put(ReportKeys.networkOperator, NetUtils.getOperator(TcrSdk.getInstance().getContext()));
            map.put(ReportKeys.networkType, NetUtils.getNetworkState(TcrSdk.getInstance().getContext()));
            ReportManager.getInstance().addMapRecord(map);
            checkReconnect();
        } else {
            LogUtils.d(TAG, "onNetDisconnected()");
            ReportManager.getInstance().addKeyValueRecord(ReportKeys.disconnection, 2L);
        }
    }

    /**
     * Handles ack or cg replies that matched no pending request. user_sdk_update carries the
     * answer to an offer this side sent as MediaAck. Every other type needs a multi-user manager,
     * created by getMultiUserManager(); without one they are dropped silently. user_update carries
     * a remote offer, and its answer goes back from onSetLocalAnswerDescriptionSuccess().
     */
    private void onDataResponse(JsonObject json) {
        if (json == null) {
            LogUtils.w(TAG, "onDataResponse() null");
            return;
        }
        JsonPrimitive type = json.getAsJsonPrimitive("type");
        if (type == null) {
            LogUtils.d(TAG, "onDataResponse() type=null");
            return;
        }
        String typeStr = type.getAsString();
        if (typeStr.equals("user_sdk_update")) {
            MediaAck result = GsonUtils.fromJson(json, MediaAck.class);
            if (result == null) {
                LogUtils.e(TAG, "onDataResponse() fromJson fail. MediaAck result=" + json);
            } else {
                doStart(SessionDescription.Type.ANSWER, result.sdp);
            }
        } else if (mMultiUserManagerImpl != null) {
            switch (typeStr) {
                case "sync_seats":
                    mMultiUserManagerImpl.onSyncSeatInfo(json.toString());
                    break;
                case "user_update":
                    MediaAckResponse result = GsonUtils.fromJson(json, MediaAckResponse.class);
                    if (result == null) {
                        LogUtils.e(TAG, "onDataResponse() fromJson fail. MediaAckResponse result=" + json);
                    } else {
                        // Escapes CR and LF so the whole SDP logs as one line.
                        String formatted = String.format("_SDP set remote offer:%s",
                                result.sdp.replace("\n", "\\n").replace("\r", "\\r"));
                        LogUtils.i(TAG, formatted);
                        doStart(SessionDescription.Type.OFFER, result.sdp);
                    }
                    break;
                case "submit_seat_change":
                    mMultiUserManagerImpl.onSubmitSeatChange(json.toString());
                    break;
                default:
                    LogUtils.d(TAG, "ack message type:" + typeStr + " not handled!!");
                    break;
            }
        }
    }

    /**
     * Server channel messages are JSON with a type and a data object. metric_sig_key is used
     * inside the session to sign reports, and every other type goes to notifySvMessage() with data
     * as its JSON text.
     */
    private void onSvrMessage(@NonNull String msg) {
        SvEvent event = GsonUtils.fromJson(msg, SvEvent.class);
        if (event == null || event.data == null || TextUtils.isEmpty(event.type)) {
            LogUtils.e(TAG, "onSvMessage() SvEvent fromJson fail.");
        } else {
            String data = event.data.toString();
            if (TextUtils.equals("metric_sig_key", event.type)) {
                MetricSigKey metricSigKey = GsonUtils.fromJson(data, MetricSigKey.class);
                if (metricSigKey == null) {
                    LogUtils.e(TAG, "onSvMessage() MetricSigKey fromJson fail.");
                } else {
                    updateMetric(metricSigKey.sigKey);
                }
            } else {
                notifySvMessage(event.type, data);
            }
        }
    }

    private void updateMetric(String key) {
        ReportManager.getInstance().setSignatureKey(key);
    }

    /**
     * Four types pass through to the listener unchanged. screen_config_change also stores the
     * orientation and swaps in the video size from mServerSession, so it relies on start() having
     * set the session. Unknown types are only logged.
     */
    private void notifySvMessage(String type, String data) {
        switch (type) {
            case "client_input_status_changed":
            case "archive_load_status":
            case "archive_save_status":
            case "game_start_complete":
                mTcrSessionListenerWrapper.onEvent(type, data);
                break;
            case "screen_config_change":
                EventScreenConfig screenConfig = GsonUtils.fromJson(data, EventScreenConfig.class);
                if (screenConfig == null) {
                    LogUtils.w(TAG, "notifySvMessage() fromJson fail.");
                    return;
                }
                mRemoteMobileOrientation = screenConfig.orientation;
                screenConfig.videoHeight = mServerSession.videoResolution.height;
                screenConfig.videoWidth = mServerSession.videoResolution.width;
                String value = "screen config:" + screenConfig;
                LogUtils.i(TAG, value);
                ReportManager.getInstance().reportLog(value);
                mTcrSessionListenerWrapper.onEvent(type, screenConfig.toString());
                break;
            default:
                LogUtils.w(TAG, "notifySvMessage warning: type =" + type);
                break;
        }
    }

    /**
     * On plan 2 the first km message shows the data channels work. It completes start, arms the
     * idle timer and emits STATE_CONNECTED, once.
     */
    private void notifyDataChannelReady() {
        if (!mReceivedFirstKmMsg) {
            if (mStartSessionCallback != null) {
                mStartSessionCallback.onSuccess(null);
            }
            mReceivedFirstKmMsg = true;
            mIdleDetector.resetTimer();
            mTcrSessionListenerWrapper.notifyObservers(TcrSession.Event.STATE_CONNECTED, null);
        }
    }

    /**
     * An empty image means a cache lookup by key. A non-empty image is decoded, cached under its
     * key and acknowledged. When the result is still no bitmap, a NACK is sent for the key;
     * otherwise the mouse state, the mouse listener and the observers all get the cursor.
     */
    private void handleCursorData(String imgBase64, int hotSpotX, int hotSpotY, String imgKey) {
        Bitmap cursor = null;
        boolean hit = true;
        if (TextUtils.isEmpty(imgBase64)) {
            cursor = mCursors.get(imgKey);
        } else {
            cursor = BitmapUtil.string2bitmap(imgBase64);
            mCursors.put(imgKey, cursor);
            hit = false;
            cdSend(GsonUtils.getGson().toJson(new CursorAck(imgKey, CursorAck.Type.ACK)));
        }
        LogUtils.v(TAG, "on cursor img(" + hotSpotX + "," + hotSpotY + ") " + (hit ? "hit" : "miss") + " cache imgKey:" + imgKey + " img " + (cursor == null ? "is null" : "exists"));
        if (cursor == null) {
            cdSend(GsonUtils.getGson().toJson(new CursorAck(imgKey, CursorAck.Type.NACK)));
        } else {
            mMouseImpl.cursorBitmap = cursor;
            mMouseImpl.hotspotX = hotSpotX;
            mMouseImpl.hotspotY = hotSpotY;
            if (mMouseInfoListener != null) {
                mMouseInfoListener.onCursorBitmap(cursor, hotSpotX, hotSpotY);
            }
            mTcrSessionListenerWrapper.notifyObservers(TcrSession.Event.CURSOR_IMAGE_INFO,
                    new CursorImageInfo(cursor, hotSpotX, hotSpotY));
        }
    }

    private void handleHeartBeatResponse(String json) {
        HeartBeatResponse response = GsonUtils.fromJson(json, HeartBeatResponse.class);
        if (response != null && response.isValid()) {
            // Stores the elapsed milliseconds since response.timestamp in heartbeatRtt, and
            // sendHeartBeat() sends that value as rtt. Example: a timestamp 1000 ms before now
            // gives 1000. The token is kept only when non-empty; requestReconnectServerSession()
            // uses it later.
            PerfValueCollector.getInstance().stats.heartbeatRtt = System.currentTimeMillis() - response.timestamp;
            if (!TextUtils.isEmpty(response.token)) {
                mToken = response.token;
            }
        }
    }

    /**
     * The heartbeat channel also carries disconnect notices, so onHbMessage() tries each message
     * as both types and only a valid parse acts. Codes 0, 1 and 2 each report error 5 and stop the
     * session; other codes are only logged.
     */
    private void handleDisconnectResponse(String json) {
        DisconnectResponse response = GsonUtils.fromJson(json, DisconnectResponse.class);
        if (response == null || !response.isValid()) {
            return;
        }
        switch (response.code) {
            case 0:
                onDisconnectedByStopGame();
                break;
            case 1:
                onDupConnect();
                break;
            case 2:
                onDisconnectedByServer();
                break;
            default:
                LogUtils.w(TAG, "handleDisconnectResponse:" + json);
                break;
        }
    }

    /**
     * Code 0. The tracker records a user logout before the stop.
     */
    private void onDisconnectedByStopGame() {
        LogUtils.i(TAG, "disconnect by user.");
        SessionStateTracker.getInstance().onUserLogout();
        mTcrSessionListenerWrapper.onError(5, "disconnect by cloud api stop game.");
        doStop();
    }

    private void onDupConnect() {
        String msg = "disconnect by duplicate connect.";
        LogUtils.i(TAG, msg);
        SessionStateTracker.getInstance().onDuplicateConnect();
        mTcrSessionListenerWrapper.onError(5, msg);
        doStop();
    }

    private void onDisconnectedByServer() {
        String msg = "disconnect by remote peer.";
        LogUtils.i(TAG, msg);
        SessionStateTracker.getInstance().onRemoteClose();
        mTcrSessionListenerWrapper.onError(5, msg);
        doStop();
    }

    /**
     * Called for each stats delivery on plan 2. The rtt field is the round trip measured from the
     * previous heartbeat reply. The bitrate is formatted with two decimals in English locale; for
     * example 1234 gives "1234.00", so the decimal point does not depend on the device locale.
     */
    private void sendHeartBeat(@NonNull PerfValue stats) {
        HeartBeatRequest request = new HeartBeatRequest();
        request.timestamp = System.currentTimeMillis();
        request.fps = String.valueOf(stats.getFps());
        request.rtt = stats.heartbeatRtt;
        request.delay = stats.googCurrentDelayMs;
        request.cpu = stats.cpu;
        request.loadCostTime = stats.loadCostTime;
        request.bitrate = String.format(Locale.ENGLISH, "%.2f", stats.bitrate * 1.0);
        request.packetLost = String.valueOf(stats.packetsLost);
        request.packetReceived = String.valueOf(stats.packetsReceived);
        request.nack = String.valueOf(stats.nackCount);
        request.gpu = stats.gpu;
        request.inputDelay = stats.responseCost;
        request.rttDetect = new RttDetection();
        hbSend(GsonUtils.getGson().toJson(request));
    }

    /**
     * Used when the remote SDP of the first connection cannot be set. It records a local SDP
     * failure and stops the session.
     */
    private void connectionFailure() {
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.localSdpFailed, 1L);
        doStop();
    }

    /**
     * A missing setting writes the defaults rather than leaving the old value, so a server that
     * drops the setting brings the next session back to the default decoding.
     */
    private void storeDecodingInfo(ServerSession session) {
        if (session.sdkConfig == null || session.sdkConfig.softwareDecoding == null) {
            PrefManager.getInstance().putBoolean(SoftDecodingConfig.SOFT_DECODING_ENABLED, SoftDecodingConfig.SOFT_DECODING_DEFAULT);
            PrefManager.getInstance().putInt(SoftDecodingConfig.SOFT_DECODING_THREADS_NUM, SoftDecodingConfig.DEFAULT_THREADS_NUM);
        } else {
            PrefManager.getInstance().putBoolean(SoftDecodingConfig.SOFT_DECODING_ENABLED, session.sdkConfig.softwareDecoding.enabled);
            PrefManager.getInstance().putInt(SoftDecodingConfig.SOFT_DECODING_THREADS_NUM, session.sdkConfig.softwareDecoding.decodingThreadsNum);
        }
    }

    /**
     * Does nothing after stop. Otherwise it logs and reports the SDP before handing it to the
     * client as an offer or an answer.
     */
    private void doStart(SessionDescription.Type type, @NonNull String sdp) {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "doStart() mWebRTC=null");
            return;
        }
        String message = String.format("_SDP set remote(%s):%s", type, sdp);
        LogUtils.i(TAG, message);
        ReportManager.getInstance().reportLog(message);
        mWebRTC.setRemoteSdp(type, sdp);
    }

    /**
     * Ties the view's activity to ActivityMonitor so foreground changes can gate reconnects. A
     * view without an activity is ignored.
     */
    private void attachActivityForReconnectionMgr(View contentView) {
        if (contentView == null) {
            return;
        }
        Activity activity = SystemUtil.getActivityFor(contentView);
        if (activity != null) {
            ActivityMonitor.getInstance().attach(activity);
        }
    }

    /**
     * Platform "pc" gives PC; anything else, null included, gives ANDROID.
     */
    private void handleServerSession(ServerSession session) {
        mRemoteDeviceMode = TextUtils.equals("pc", session.platform) ? DeviceMode.PC : DeviceMode.ANDROID;
        notifyScreenConfigChange(session);
    }

    /**
     * Only remote Android devices report orientation. The initial event uses the session's video
     * resolution, and later frame sizes go through onFrameResolutionChanged().
     */
    private void notifyScreenConfigChange(ServerSession session) {
        if (mRemoteDeviceMode != DeviceMode.ANDROID) {
            return;
        }
        if (session.screenConfig != null) {
            String orientation = session.screenConfig.orientation;
            int width = session.videoResolution.width;
            int height = session.videoResolution.height;
            EventScreenConfig config = new EventScreenConfig(orientation, width, height);
            mRemoteMobileOrientation = session.screenConfig.orientation;
            mTcrSessionListenerWrapper.onEvent("screen_config_change", config.toString());
        }
    }

    /**
     * Sends the same stats twice: as an on_event_stats string to the listener and as a
     * CLIENT_STATS StatsInfo to observers. The frame rate strings are read through
     * parseIntOrZero().
     */
    private void notifyPerfStats(PerfValue stats) {
        String stateStr = new StatsEvent(stats.cpu, stats.gpu, stats.getFps(), stats.rtt, stats.bitrate,
                stats.packetsLost).toString();
        mTcrSessionListenerWrapper.onEvent("on_event_stats", stateStr);
        mTcrSessionListenerWrapper.notifyObservers(TcrSession.Event.CLIENT_STATS, new StatsInfo(stats.rtt,
                stats.packetsLost, stats.videoBitrate, parseIntOrZero(stats.googFrameRateReceived),
                parseIntOrZero(stats.googFrameRateDecoded), stats.getFps(), stats.framesReceived,
                stats.framesDecoded));
    }

    /**
     * Example: "30" gives 30, while "29.5", an empty string and null all throw
     * NumberFormatException and give 0.
     */
    private static int parseIntOrZero(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs from disconnection, network recovery and return to the foreground; only when all three
     * conditions hold does it act. Clearing the flag first means the next trigger does not start a
     * second reconnect. The biz channels are added again because a new peer connection starts
     * without them.
     */
    private void checkReconnect() {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "checkReconnect() mWebRTC=null");
            return;
        }
        boolean isNetworkConnected = NetworkUtils.isNetworkConnected(TcrSdk.getInstance().getContext());
        if (mPendingReconnect && mIsForeground && isNetworkConnected) {
            LogUtils.i(TAG, "checkReconnect() do");
            mPendingReconnect = false;
            mTcrSessionListenerWrapper.onEvent("on_event_reconnecting", "");
            mWebRTC.recreatePeerConnection();
            openBizChannels();
        }
    }

    /**
     * The plan 1 reconnect posts the current local offer to the server's pull stream endpoint. The
     * Volley policy gives a 12500 ms timeout, 3 retries and backoff 1.0. A JSON error is only
     * logged, with no event.
     */
    private void requestReconnectJetson() {
        LogUtils.i(TAG, "jetson reconnecting");
        String serverIp = mServerSession.serverIp;
        String sessionId = mServerSession.planMeta.sessionId;
        String requestId = mServerSession.requestID;
        // A fresh request id replaces the old one inside streamUrl, so the new pull is distinct.
        // Example: "...&rid=A" becomes "...&rid=B". The shared session keeps the new id even if
        // the request fails.
        String newRequestId = UUID.randomUUID().toString();
        mServerSession.requestID = newRequestId;
        mServerSession.planMeta.streamUrl = mServerSession.planMeta.streamUrl.replace(requestId, newRequestId);
        JSONObject jsonRequest = new JSONObject();
        try {
            JSONObject localSdp = new JSONObject();
            localSdp.put("type", "offer");
            JSONObject rtcSessionJson = new JSONObject(getClientSession());
            localSdp.put("sdp", rtcSessionJson.get("sdp"));
            jsonRequest.put("streamurl", "webrtc://gs.liveplay.myqcloud.com/cloudgame?" + mServerSession.planMeta.streamUrl);
            jsonRequest.put("sessionid", sessionId);
            jsonRequest.put("localsdp", localSdp);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, serverIp + "/webrtc/v1/pullstream", jsonRequest,
                    response -> {
                        ReconnectRespJetson resp = GsonUtils.fromJson(response.toString(), ReconnectRespJetson.class);
                        if (resp == null) {
                            LogUtils.e(TAG, "requestReconnectJetson() fromJson fail.");
                        } else if (resp.errCode == 0) {
                            LogUtils.i(TAG, "reconnect success: " + response);
                            mServerSession.sdp = resp.remoteSdp.sdp;
                            doStart(SessionDescription.Type.ANSWER, mServerSession.sdp);
                        } else {
                            mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
                            LogUtils.i(TAG, "reconnect failed: " + response);
                        }
                    }, error -> {
                mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
                LogUtils.e(TAG, "reconnect error: " + error);
            });
            request.setRetryPolicy(new DefaultRetryPolicy(12500, 3, 1.0F));
            TcrSdkPlugin.getRequestQueue().add(request);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * The plan 2 reconnect posts the current client session JSON, without Base64, to a proxy with
     * server address, port, heartbeat token and URL-encoded user id. If encoding fails the raw id
     * is used. The policy gives a 5000 ms timeout and 3 retries.
     */
    private void requestReconnectServerSession() {
        String userID = mServerSession.userID;
        try {
            userID = URLEncoder.encode(userID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "encode:" + userID + " failed:" + e.getMessage());
        }
        // The proxy address is the setting "tcrsdk.reconnect.url" (see PropertyUtils).
        String url = String.format(PropertyUtils.getQuickly("tcrsdk.reconnect.url",
                "https://cgproxy.cloud-gaming.myqcloud.com/reconnect") + "?host=%s&port=%s&token=%s&uid=%s",
                mServerSession.serverIp, mServerSession.serverPort, mToken, userID);
        LogUtils.d(TAG, "reconnect:" + url);
        Response.Listener<String> listener = response -> {
            // An empty body is reported as a failure even when the session has already stopped,
            // because this check runs before the stop check.
            if (TextUtils.isEmpty(response)) {
                mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
                LogUtils.e(TAG, "token is empty.");
                return;
            }
            if (mHasStopped) {
                LogUtils.w(TAG, "requestReconnectServerSession mHasStopped=true");
                return;
            }
            String value = "Got Remote _SDP for reconnection:" + response;
            LogUtils.i(TAG, value);
            ReportManager.getInstance().reportLog(value);
            ReconnectResp resp = GsonUtils.fromJson(response, ReconnectResp.class);
            if (resp == null) {
                LogUtils.w(TAG, "requestReconnectServerSession() fromJson fail.");
                return;
            }
            if (resp.code != 0) {
                mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
                LogUtils.w(TAG, "reconnect failed, resp.code:" + resp.code);
                return;
            }
            String serverSessionJson = resp.serverSession;
            LogUtils.v(TAG, "serverSession:" + serverSessionJson);
            // The reply holds a server session in the same JSON form start() decodes. Only its sdp
            // is used; mServerSession is left unchanged.
            final ServerSession session = ServerSession.parse(serverSessionJson);
            if (session == null) {
                mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
                LogUtils.w(TAG, "session is invalid!");
                return;
            }
            LogUtils.i(TAG, "reconnectSdp = " + session.sdp);
            doStart(SessionDescription.Type.ANSWER, session.sdp);
        };
        Response.ErrorListener errorListener = error -> {
            LogUtils.i(TAG, "get session error:" + error);
            mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
        };
        // The subclass supplies the client session JSON as the POST body, built when Volley asks
        // for the body.
        RedirectableRequest request = new RedirectableRequest(TcrSdkPlugin.getRequestQueue(), Request.Method.POST, url, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return getClientSession().getBytes(StandardCharsets.UTF_8);
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        TcrSdkPlugin.getRequestQueue().add(request);
    }

    /**
     * Returns "" for a null description. JSON failures are swallowed, for example a parsed SDP
     * without payloadType or profile, so the returned object may lack the keys after the failing
     * one. The config's client session extra goes in first, so the SDK's own keys win over it.
     */
    private static String getClientSession(SessionDescription sdp, Map<String, String> extra) {
        if (sdp == null)
            return "";

        String sdpDescription = sdp.description;
        JSONObject jsonInfo = SdpParser.parseSdp(sdpDescription);
        JSONObject jsonDeviceInfo = new JSONObject();
        JSONObject clientSession = new JSONObject();
        // Reads the board platform system property, falling back to Build.BOARD, for the device
        // info sent to the server.
        String boardPlatform = PropertyUtils.getQuickly("ro.board.platform", Build.BOARD);
        try {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                clientSession.put(entry.getKey(), entry.getValue());
            }
            clientSession.put("sdkType", "Android");
            clientSession.put("type", sdp.type);
            clientSession.put("sdp", sdpDescription);
            clientSession.put("isPlanB", SdpParser.hasMediaSection(sdpDescription));
            clientSession.put("payloadType", jsonInfo.getInt("payloadType"));
            clientSession.put("profile", jsonInfo.getString("profile"));
            clientSession.put("sdkVersion", BuildConfig.VERSION);
            jsonDeviceInfo.put("client_cpu", boardPlatform);
            clientSession.put("deviceInfo", jsonDeviceInfo);
        } catch (Exception ignored) {

        }
        return clientSession.toString();
    }

    /**
     * Returns "" when stopped or before a local description exists. Otherwise the JSON is logged
     * and reported before it is returned.
     */
    private String getClientSession() {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "TcgSdkInternal is stopped.");
            return "";
        }
        SessionDescription sdp = mWebRTC.getLocalSessionDescription();
        if (sdp == null) {
            return "";
        }
        String clientSession = getClientSession(sdp, mTcrSessionConfig.getClientSessionExtra());
        String value = "_SDP local:" + clientSession;
        LogUtils.i(TAG, value);
        ReportManager.getInstance().reportLog(value);
        return clientSession;
    }

    /**
     * One call per session. mWebRTC.start() begins the local offer, and the result arrives later
     * through onSetLocalOfferSuccess() or onSetLocalOfferFailure(), which use the stored callback.
     * Because doStop() clears mInitSessionCallback, an init() after stop fails with "sdk has
     * stopped." rather than as a repeat.
     */
    @Override
    public void init(@NonNull AsyncCallback<String> callback) {
        if (mInitSessionCallback != null) {
            LogUtils.w(TAG, "init() has called before.");
            callback.onFailure(0, "init() has called before.");
            return;
        }

        if (mWebRTC == null) {
            LogUtils.e(TAG, "init() mWebRTC=null");
            callback.onFailure(0, "sdk has stopped.");
            return;
        }

        mInitSessionCallback = callback;
        mWebRTC.start();
        openBizChannels();
    }

    /**
     * Adds the channels declared with setBizChannels() to the peer connection, as the fixed
     * channels are added with each new connection (init and reconnect).
     */
    private void openBizChannels() {
        if (mWebRTC == null) {
            return;
        }
        for (String label : mTcrSessionConfig.getBizChannels()) {
            // openChannel() logs the state changes.
            boolean added = openChannel(label, new ChannelStateListener() {
                @Override
                public void onOpen() {
                }

                @Override
                public void onClosed() {
                }
            });
            LogUtils.i(TAG, "open biz channel " + label + " result:" + added);
        }
    }

    public ServerSession getServerSession() {
        return mServerSession;
    }

    /**
     * Sends screen_config_change only for a remote Android device whose orientation is known. The
     * ViewPort video size is always updated.
     */
    public void onFrameResolutionChanged(int width, int height) {
        LogUtils.i(TAG, "videoWidth = " + width + ", videoHeight = " + height);
        if (mRemoteDeviceMode == DeviceMode.ANDROID && mRemoteMobileOrientation != null) {
            EventScreenConfig config = new EventScreenConfig(mRemoteMobileOrientation, width, height);
            mTcrSessionListenerWrapper.onEvent("screen_config_change", config.toString());
        }
        ViewPort.getInstance().setVideoSize(width, height);
    }

    /**
     * Sends on any channel label. After stop the data is dropped with a warning.
     */
    public void send(@NonNull String label, @NonNull ByteBuffer data) {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "send() mWebRTC=null label:" + label);
            return;
        }

        mWebRTC.sendData(label, data);
    }

    public boolean closeChannel(String label) {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "closeDataChannel() mWebRTC=null label:" + label);
            return false;
        }

        return mWebRTC.closeDataChannel(label);
    }

    /**
     * Every km message passes through notifyDataChannelReady(), which acts only once, and runs any
     * pending channel restart. Only a valid KmPcEnv updates cpu, gpu and the remote desktop window
     * state.
     */
    public void onKmMessage(@NonNull String data) {
        notifyDataChannelReady();
        if (mRestartDataChannelRunnable != null) {
            mRestartDataChannelRunnable.run();
            mRestartDataChannelRunnable = null;
        }
        KmPcEnv pcEnv = GsonUtils.fromJson(data, KmPcEnv.class);
        if (pcEnv == null || !pcEnv.isValid()) {
            LogUtils.w(TAG, "km message not handled:" + data);
        } else {
            PerfValueCollector.getInstance().stats.cpu = pcEnv.cpu;
            PerfValueCollector.getInstance().stats.gpu = pcEnv.gpu;
            mRemoteDesktopInfo = new CursorWindowState(pcEnv.cursorShowing, pcEnv.left, pcEnv.top, pcEnv.width,
                    pcEnv.height);
            mTcrSessionListenerWrapper.onEvent("remote_desktop_info", mRemoteDesktopInfo.toString());
        }
    }

    /**
     * Only the "mouse" data type is handled; other cursor data is ignored.
     */
    public void onCdMessage(@NonNull String data) {
        CursorData result = GsonUtils.fromJson(data, CursorData.class);
        if (result == null) {
            LogUtils.e(TAG, "onCdMessage() cursorData fromJson fail.");
            return;
        }
        if (TextUtils.equals(result.dataType, "mouse")) {
            handleCursorData(result.imgData, result.hotSpotX, result.hotSpotY, result.imgKey);
        }
    }

    public void onHbMessage(@NonNull String message) {
        handleHeartBeatResponse(message);
        handleDisconnectResponse(message);
    }

    /**
     * Idempotent through mHasStopped. The WebRTC client is stopped first so no further channel or
     * peer callbacks use torn-down state, and mEglBase is released after it. on_session_stopped is
     * sent before the listener and observers are cleared, so it reaches them.
     */
    public void doStop() {
        if (mHasStopped) {
            LogUtils.i(TAG, "doStop() mHasStopped=true");
            return;
        }
        // Time since start(). Example: a stop 60000 ms after start() reports 60000 as played.
        long played = System.currentTimeMillis() - mLaunchTime;
        LogUtils.i(TAG, "doStop() played=" + played);
        ActivityMonitor.getInstance().deleteObserver(this);
        if (mWebRTC != null) {
            mWebRTC.stop();
            mWebRTC = null;
        }
        TcrSdk.getInstance().getContext().unregisterReceiver(mNetTypeReceiver);
        SessionStateTracker.getInstance().reportPlayedTime(played);
        ActivityMonitor.getInstance().detach();
        if (mNetworkMonitorStarted) {
            NetworkMonitor.getInstance().stop();
            mNetworkMonitorStarted = false;
        }
        LowFpsDetector.getInstance().clearWatchers();
        mIdleDetector.handler.removeCallbacksAndMessages(null);
        mHasStopped = true;
        mInitSessionCallback = null;
        if (mMultiUserManagerImpl != null) {
            mMultiUserManagerImpl = null;
        }
        if (mStartSessionCallback != null) {
            mStartSessionCallback = null;
        }
        mCursors.clear();
        mEglBase.release();
        mTcrSessionListenerWrapper.onEvent("on_session_stopped", "");
        mTcrSessionListenerWrapper.listener = null;
        mTcrSessionListenerWrapper.observers.clear();
        ReportManager.getInstance().stop();
        ReportManager.getInstance().clearLogs();
        ViewPort.getInstance().deleteObservers();
        LogUtils.flush();
    }

    @Override
    public void setListener(TcrSessionListener listener) {
        mTcrSessionListenerWrapper.listener = listener;
    }

    @Override
    public DeviceMode getRemoteDeviceMode() {
        return mRemoteDeviceMode;
    }

    @Override
    public void start(String serverSession, @NonNull AsyncCallback<Void> callback) {
        LogUtils.d(TAG, "start:" + serverSession);
        if (mHasStopped) {
            LogUtils.w(TAG, "start() mHasStopped");
            callback.onFailure(0, "session has stopped.");
            return;
        }
        // Accepts only standard Base64: groups of four characters from A–Z, a–z, 0–9, + and /,
        // with one or two = of padding allowed only at the end. Example: a five-character string
        // fails.
        final String pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$";
        if (TextUtils.isEmpty(serverSession) || !serverSession.matches(pattern)) {
            callback.onFailure(0, "serverSession is valid.");
            return;
        }
        String sessionJson = new String(Base64.decode(serverSession, Base64.NO_WRAP), StandardCharsets.UTF_8);
        LogUtils.v(TAG, "serverSession:" + sessionJson);
        final ServerSession session = ServerSession.parse(sessionJson);
        if (session == null) {
            LogUtils.e(TAG, "start() session=null");
            callback.onFailure(0, "session not valid");
        } else {
            mServerSession = session;
            mStartSessionCallback = callback;
            SessionStateTracker.getInstance().markConnected();
            handleServerSession(session);
            updateMetric(session.metricKey);
            SessionReporter.reportServerInfo(session);
            SessionReporter.reportUserIp(session.userIp);
            storeDecodingInfo(session);
            SessionReporter.logSessionInfo(session);
            ReportManager.getInstance().start(TcrSdkPlugin.getRequestQueue());
            ReportManager.getInstance().flushLogs();
            if (!mNetworkMonitorStarted) {
                mNetworkMonitorStarted = true;
                NetworkMonitor.getInstance().start(NetUtils.getNetworkState(TcrSdk.getInstance().getContext()));
                NetworkMonitor.getInstance().startMonitoring();
            }
            // Set right before the answer is applied, so connect and first-frame costs are counted
            // from here.
            mLaunchTime = System.currentTimeMillis();
            doStart(SessionDescription.Type.ANSWER, session.sdp);
            mRendererEventHandler.scheduleConnectTimeout();
        }
    }

    /**
     * Delegates to start(serverSession, callback). The session's start result reaches the observers
     * as STATE_CONNECTED.
     */
    @Override
    public boolean start(String serverSession) {
        // The array lets the anonymous callback report back. It works because every refusal in
        // start() is reported synchronously, so the return value covers only those checks, not the
        // later connection.
        final boolean[] refused = {false};
        start(serverSession, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                LogUtils.i(TAG, "start success");
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                LogUtils.e(TAG, "start failed:" + errMsg);
                refused[0] = true;
            }
        });
        return !refused[0];
    }

    @Override
    public void release() {
        LogUtils.i(TAG, "release");
        SessionStateTracker.getInstance().markStopSdk();
        doStop();
    }

    @Override
    public void mobileCmdPointer(boolean visible) {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "mobileCmdPointer() is not supported.");
            return;
        }
        ackSend(new MobilePointerCmd(visible), null);
    }

    @Override
    public void setRenderView(@Nullable TcrRenderView renderView) {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "setRenderView() mWebRTC=null");
            return;
        }
        // Null detaches the sink but keeps mCurrentRenderViewRef, so getCurrentRenderView() still
        // returns the old view. Setting a view, the same one too, attaches its sink.
        if (renderView == null) {
            mWebRTC.setRenderer(null);
        } else {
            mCurrentRenderViewRef = new WeakReference<>(renderView);
            VideoSink videoSink = ((TcrRenderViewImpl) renderView).getVideoSink();
            mWebRTC.setRenderer(videoSink);

            attachActivityForReconnectionMgr(renderView);
        }
    }

    /**
     * The sink gets the frames instead of a render view. Its first frame and size changes go to
     * mRendererEventHandler, as a render view reports them.
     */
    @Override
    public void setRenderer(@Nullable VideoSink sink) {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "setRenderer() mWebRTC=null");
            return;
        }
        mWebRTC.setRenderer(sink == null ? null : new FrameEventSink(sink));
    }

    @Override
    public void sendBizData(String label, String data) {
        // Sends the text as UTF-8 on the given label, such as a channel opened from
        // setBizChannels().
        send(label, ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Like setMouseInfoListener(), an observer added after a cursor arrived gets the last cursor
     * right away.
     */
    @Override
    public void addSessionObserver(TcrSession.Observer observer) {
        // Null and duplicate observers are ignored.
        if (observer == null || mTcrSessionListenerWrapper.observers.contains(observer)) {
            return;
        }
        mTcrSessionListenerWrapper.observers.add(observer);
        if (mMouseImpl.cursorBitmap != null) {
            observer.onEvent(TcrSession.Event.CURSOR_IMAGE_INFO,
                    new CursorImageInfo(mMouseImpl.cursorBitmap, mMouseImpl.hotspotX, mMouseImpl.hotspotY));
        }
    }

    @Override
    public void deleteSessionObserver(TcrSession.Observer observer) {
        mTcrSessionListenerWrapper.observers.remove(observer);
    }

    @Override
    public void pauseStreaming() {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "pauseStreaming() is not supported.");
            return;
        }
        LowFpsDetector.getInstance().pause();
        ReportManager.getInstance().setDetailEnabled(false);
        LogUtils.i(TAG, "pause game");
        ackSend(new VideoTransConfig("game_op", "pause"), null);
    }

    @Override
    public void resumeStreaming() {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "resumeStreaming() is not supported.");
            return;
        }
        LogUtils.i(TAG, "resume game");
        LowFpsDetector.getInstance().resume();
        ReportManager.getInstance().setDetailEnabled(true);
        ackSend(new VideoTransConfig("game_op", "resume"), null);
    }

    @Override
    public void setStreamProfile(int fps, int minBitrate, int maxBitrate, @Nullable final AsyncCallback<Void> callback) {
        int fpsLimit = Math.min(Math.max(10, fps), 60);
        int bitrateLimit = Math.min(Math.max(maxBitrate, 1000), 15000);
        LogUtils.i(TAG, "set profile fps:" + fpsLimit + " bitrate[" + minBitrate + "," + bitrateLimit + "]");
        if (mServerSession != null && getWebRtcPlan() == 1) {
            // Plan 1 takes a binary command with 16-bit little-endian values. Example:
            // bitrateLimit 15000 = 0x3A98 gives bytes 0x98, 0x3A. minBitrate keeps only its low 16
            // bits. Plan 1 sends no reply, so the callback succeeds once the command is sent.
            byte[] buff = new byte[8];
            buff[0] = 0x58;
            buff[1] = 0x01;
            buff[2] = (byte) (minBitrate & 0xff);
            buff[3] = (byte) ((minBitrate >> 8) & 0xff);
            buff[4] = (byte) (bitrateLimit & 0xff);
            buff[5] = (byte) ((bitrateLimit >> 8) & 0xff);
            buff[6] = (byte) (fpsLimit & 0xff);
            buff[7] = 0x00;
            cgSend(ByteBuffer.wrap(buff));
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        SendCallback sendCallback = new SendCallback() {
            @Override
            public void onResponse(String body, String request) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
                LogUtils.d(TAG, "setStreamProfile:" + body);
            }

            @Override
            public void onTimeout() {
                if (callback != null) {
                    callback.onFailure(TcrCode.ERR_TIMEOUT, "setStreamProfile timeout.");
                }
                LogUtils.w(TAG, "setStreamProfile timeout.");
            }
        };
        ackSend(new StreamProfileConfig("res_mode", "", bitrateLimit, minBitrate, "Kbps", fpsLimit),
                sendCallback);
    }

    @Override
    public void setVolume(float volume) {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "setVolume() mWebRTC=null");
            return;
        }
        mWebRTC.getAudioTrackManager().setVolume(volume);
    }

    /**
     * Sets one track's volume by id. It returns false after stop, or whatever the audio track
     * manager reports.
     */
    public boolean setVolume(String trackId, float volume) {
        if (mWebRTC == null) {
            LogUtils.w(TAG, "setVolume() mWebRTC=null");
            return false;
        }
        return mWebRTC.getAudioTrackManager().setVolume(trackId, volume);
    }

    @Override
    public void enableMic(boolean enable) {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "enableMic() is not supported.");
            return;
        }
        if (mWebRTC == null) {
            LogUtils.w(TAG, "enableMic() mWebRTC=null");
            return;
        }
        mWebRTC.enableMic(enable);
    }

    @Override
    public void enableLocalVideo(boolean enable) {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "enableLocalVideo() is not supported.");
            return;
        }
        if (mWebRTC == null) {
            LogUtils.w(TAG, "enableLocalVideo() mWebRTC=null");
            return;
        }
        mWebRTC.enableLocalVideo(enable);
    }

    @Override
    public void setLocalVideoBitrate(int bitrate) {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "setLocalVideoBitrate() is not supported.");
            return;
        }
        if (mWebRTC == null) {
            LogUtils.w(TAG, "setLocalVideoBitrate() mWebRTC=null");
            return;
        }
        mWebRTC.setLocalVideoBitrate(bitrate);
    }

    @Override
    public void setLocalVideoFps(int fps) {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "setLocalVideoFps() is not supported.");
            return;
        }
        if (mWebRTC == null) {
            LogUtils.w(TAG, "setLocalVideoFps() mWebRTC=null");
            return;
        }
        mWebRTC.setLocalVideoFps(fps);
    }

    @Override
    public void restartCloudApp() {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "restartCloudApp() is not supported.");
            return;
        }
        LogUtils.i(TAG, "restart cloud app");
        ackSend(new VideoTransConfig("game_op", "restart"), null);
    }

    @Override
    public void pasteText(String text) {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "pasteText() is not supported.");
            return;
        }
        if (TextUtils.isEmpty(text)) {
            LogUtils.w(TAG, "text is null");
            return;
        }
        ackSend(new PasteTextConfig(text), null);
    }

    @Override
    public void setRemoteDesktopResolution(int width, int height) {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            byte[] resolutionData = new byte[6];
            resolutionData[0] = 0x53;
            resolutionData[1] = 0x01;
            resolutionData[2] = (byte) (width & 0xff);
            resolutionData[3] = (byte) ((width >> 8) & 0xff);
            resolutionData[4] = (byte) (height & 0xff);
            resolutionData[5] = (byte) ((height >> 8) & 0xff);
            cgSend(ByteBuffer.wrap(resolutionData));
        } else {
            ackSend(new DesktopRes(width, height), null);
        }
    }

    @Override
    public MultiUserManager getMultiUserManager() {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "getMultiUserManager() is not supported.");
            return null;
        }
        if (mMultiUserManagerImpl == null) {
            mMultiUserManagerImpl = new MultiUserManagerImpl(this);
        }
        return mMultiUserManagerImpl;
    }

    @Override
    public Keyboard getKeyBoard() {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "getKeyBoard() is not supported.");
            return null;
        }
        if (mKeyBoardImpl == null) {
            mKeyBoardImpl = new KeyboardImpl(this);
        }
        return mKeyBoardImpl;
    }

    @Override
    public Mouse getMouse() {
        // The mouse object is created in the constructor, so outside plan 1 it is never null.
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "getMouse() is not supported.");
            return null;
        }
        return mMouseImpl;
    }

    @Override
    public Gamepad getGamePad() {
        if (mServerSession != null && getWebRtcPlan() == 1) {
            LogUtils.w(TAG, "getGamePad() is not supported.");
            return null;
        }
        if (mGamePadImpl == null) {
            mGamePadImpl = new GamePadImpl(this);
        }
        return mGamePadImpl;
    }

    /**
     * A listener set after a cursor arrived gets that cursor at once.
     */
    public void setMouseInfoListener(MouseInfoListener mouseInfoListener) {
        mMouseInfoListener = mouseInfoListener;
        if (mMouseInfoListener != null && mMouseImpl.cursorBitmap != null) {
            mMouseInfoListener.onCursorBitmap(mMouseImpl.cursorBitmap,
                    mMouseImpl.hotspotX, mMouseImpl.hotspotY);
        }
    }

    @Override
    public CustomDataChannel createDataChannel(int channelId, @Nullable CustomDataChannel.Observer listener) {
        if (listener == null) {
            LogUtils.w(TAG, "createDataChannel listener=null");
            return null;
        }
        String label = "custom_trans_" + channelId;
        DataChannelImpl channel = mDataChannels.get(label);
        if (channel != null)
            return channel;
        if (mDataChannels.size() >= 3) {
            listener.onError(channelId, TcrCode.ERR_CREATE_FAILURE,
                    "Max DataChannel count is limited to 3, now is " + mDataChannels.size());
            return null;
        }

        channel = new DataChannelImpl(this, channelId, label, new DataChannelImpl.ChannelListener() {
            @Override
            public void onConnected(int channelId) {
                listener.onConnected(channelId);
            }

            @Override
            public void onError(int channelId, int errCode, String msg) {
                listener.onError(channelId, errCode, msg);
            }

            @Override
            public void onMessage(int channelId, ByteBuffer data) {
                listener.onMessage(channelId, data);
            }

            @Override
            public void onChannelClosed(int channelId, String label) {
                LogUtils.i(TAG, "remote DataChannel " + label + " size:" + mDataChannels.size());
                mDataChannels.remove(label);
            }
        });
        if (channel.start()) {
            mDataChannels.put(channel.getLabel(), channel);
        }
        return channel;
    }

    @Override
    @NonNull
    public TouchScreen getTouchScreen() {
        // Created on first use and kept for the session.
        if (mTouchScreen == null) {
            mTouchScreen = new TouchScreenImpl(this);
        }
        return mTouchScreen;
    }

    @Override
    @Nullable
    public TcrRenderView getCurrentRenderView() {
        return mCurrentRenderViewRef != null ? mCurrentRenderViewRef.get() : null;
    }

    @Override
    @Nullable
    public CursorWindowState getRemoteDesktopInfo() {
        return mRemoteDesktopInfo;
    }

    @Override
    public int getWebRtcPlan() {
        if (mServerSession != null && TextUtils.equals(mServerSession.plan, "1")) {
            return 1;
        }
        return 2;
    }

    /**
     * Custom channel data for a label with no registered channel is dropped with a warning.
     */
    public void onCustomMessage(String label, ByteBuffer buffer) {
        DataChannelImpl channel = mDataChannels.get(label);
        if (channel == null) {
            LogUtils.w(TAG, "onCustomMessage dataChannel=null label:" + label);
            return;
        }
        channel.onReceive(buffer);
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (observable instanceof ActivityMonitor) {
            // ActivityMonitor posts 0 for foreground and 1 for background, and the argument must
            // be an Integer. Returning to the foreground retries a pending reconnect.
            switch ((int) arg) {
                case ActivityMonitor.EVENT_STARTED:
                    mIsForeground = true;
                    ReportManager.getInstance().addKeyValueRecord(ReportKeys.foregroundChange, 0L);
                    checkReconnect();
                    break;
                case ActivityMonitor.EVENT_STOPPED:
                    mIsForeground = false;
                    ReportManager.getInstance().addKeyValueRecord(ReportKeys.foregroundChange, 1L);
                    break;
                default:
                    break;
            }
        }
    }

    public void hbSend(String data) {
        hbSend(data, null);
    }

    public void hbSend(String body, SendCallback callback) {
        LogUtils.v(TAG, "[DataChannel]hbSend:" + body);
        if (callback != null) {
            long req = IdGenerator.nextId();
            mSendDataCallbackHandler.addPendingRequest(req, body, callback);
        }
        send(PeerConnectionClient.CHANNEL_HB, ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
    }

    public void kmSend(String data) {
        kmSend(data, null);
    }

    /**
     * Resets the idle timer because km traffic is user input, and records the body for the debug
     * view.
     */
    public void kmSend(String body, SendCallback callback) {
        LogUtils.v(TAG, "[DataChannel]kmSend:" + body);
        if (mKmIdleDetector != null) {
            mKmIdleDetector.resetTimer();
        }
        DebugViewManager.getInstance().setSentEvent(body);
        if (callback != null) {
            long req = IdGenerator.nextId();
            mSendDataCallbackHandler.addPendingRequest(req, body, callback);
        }
        send(PeerConnectionClient.CHANNEL_KM, ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
    }

    public void cgSend(ByteBuffer data) {
        cgSend(data, null);
    }

    /**
     * The request id is written into the caller's array, so the wrapped buffer is sent with it.
     * Example: id 0x0102 sets bytes 1 and 2 to 0x02 and 0x01. The buffer must have an accessible
     * array, with room after byte 0 for the id's bytes.
     */
    public void cgSend(ByteBuffer data, SendCallback callback) {
        LogUtils.v(TAG, "[DataChannel]cgSend:" + data);
        if (mKmIdleDetector != null) {
            mKmIdleDetector.resetTimer();
        }
        if (callback != null) {
            long requestId = IdGenerator.nextId();
            long request = requestId;
            byte[] channelData = data.array();
            int idx = 1;
            // Writes the request id little-endian into the payload after the command byte.
            while (request > 0L) {
                channelData[idx++] = (byte) (request & 0xffL);
                request = request >> 8;
            }

            mSendDataCallbackHandler.addPendingRequest(requestId, channelData, callback);
        }
        send(PeerConnectionClient.CHANNEL_CG_PUBLISHER, data);
    }

    public void setKmIdleDetector(IdleDetector detector) {
        mKmIdleDetector = detector;
    }

    public void cdSend(String data) {
        cdSend(data, null);
    }

    public void cdSend(String body, SendCallback callback) {
        LogUtils.v(TAG, "[DataChannel]cdSend:" + body);
        if (callback != null) {
            long req = IdGenerator.nextId();
            mSendDataCallbackHandler.addPendingRequest(req, body, callback);
        }
        send(PeerConnectionClient.CHANNEL_CD, ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every ack send gets a fresh id as its seq, even without a callback. A reply with the same
     * seq on the ack channel reaches the callback through mSendDataCallbackHandler, and unmatched
     * replies go to onDataResponse().
     */
    public <T> void ackSend(T body, SendCallback callback) {
        long req = IdGenerator.nextId();
        String ackBody = GsonUtils.getGson().toJson(new AckRequest<>(req, body));
        DebugViewManager.getInstance().setSentEvent(ackBody);
        LogUtils.v(TAG, "[DataChannel]ack send:" + ackBody);
        if (callback != null) {
            mSendDataCallbackHandler.addPendingRequest(req, body, callback);
        }
        send(PeerConnectionClient.CHANNEL_ACK, ByteBuffer.wrap(ackBody.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only OPEN and CLOSED reach the listener; other states are only logged.
     */
    public boolean openChannel(@NonNull String label, @NonNull ChannelStateListener listener) {
        if (mWebRTC == null) {
            LogUtils.e(TAG, "newDataChannel() mWebRTC=null label:" + label);
            return false;
        }

        return mWebRTC.addDataChannel(label, state -> {
            LogUtils.i(TAG, "Channel " + label + " status changed:" + state);
            if (state == org.twebrtc.DataChannel.State.CLOSED) {
                listener.onClosed();
            }
            if (state == org.twebrtc.DataChannel.State.OPEN) {
                listener.onOpen();
            }
        });
    }

    @Override
    public void onReceive(String label, ByteBuffer buffer) {
        if (TextUtils.isEmpty(label)) {
            LogUtils.e(TAG, "onReceive() label is empty.");
            return;
        }
        switch (label) {
            case PeerConnectionClient.CHANNEL_HB:
                String msg = StandardCharsets.UTF_8.decode(buffer).toString();
                LogUtils.v(TAG, "[HbDataChannel]" + msg);
                onHbMessage(msg);
                break;
            case PeerConnectionClient.CHANNEL_CD:
                msg = StandardCharsets.UTF_8.decode(buffer).toString();
                LogUtils.v(TAG, "[CdDataChannel]" + msg);
                onCdMessage(msg);
                break;
            case PeerConnectionClient.CHANNEL_KM:
                msg = StandardCharsets.UTF_8.decode(buffer).toString();
                LogUtils.v(TAG, "[KmDataChannel]" + msg);
                onKmMessage(msg);
                break;
            case PeerConnectionClient.CHANNEL_SVR:
                msg = StandardCharsets.UTF_8.decode(buffer).toString();
                LogUtils.v(TAG, "[SvrDataChannel]" + msg);
                onSvrMessage(msg);
                break;
            case PeerConnectionClient.CHANNEL_ACK:
                msg = StandardCharsets.UTF_8.decode(buffer).toString();
                LogUtils.v(TAG, "[AckDataChannel]" + msg);
                AckResponse response = GsonUtils.fromJson(msg, AckResponse.class);
                if (response == null) {
                    LogUtils.e(TAG, "onReceive() Ack DataChannel Response=null label:" + label);
                    return;
                }
                if (mSendDataCallbackHandler.onDataResponse(response.seq, response.data)) {
                    return;
                }
                onDataResponse(response.data);
                break;
            case PeerConnectionClient.CHANNEL_CG_PUBLISHER:
                msg = StandardCharsets.UTF_8.decode(buffer).toString();
                LogUtils.v(TAG, "[CgDataChannel]" + msg);
                if (msg.charAt(0) == '{') {
                    AckResponse cgResp = GsonUtils.fromJson(msg, AckResponse.class);
                    if (cgResp == null) {
                        LogUtils.e(TAG, "onReceive() Ack DataChannel Response=null label:" + label);
                        return;
                    }
                    if (mSendDataCallbackHandler.onDataResponse(cgResp.seq, cgResp.data)) {
                        return;
                    }
                    onDataResponse(cgResp.data);
                }
                break;
            default:
                onCustomMessage(label, buffer);
                break;
        }
    }

    @Override
    public void onStatsDelivered(PerfValue stats) {
        LogUtils.v(TAG, "onStatsDelivered:" + stats);
        LowFpsDetector.getInstance().updateFps(stats.getFps());

        if (mServerSession != null && getWebRtcPlan() != 1) {
            sendHeartBeat(stats);
        }

        ReportManager.getInstance().addPerfRecord(stats);
        notifyPerfStats(stats);
        DebugViewManager.getInstance().updateSession(stats, mServerSession);
    }

    @Override
    public void onDisconnection() {
        LogUtils.i(TAG, "onDisconnection()");
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.disconnection, 1L);
        mPendingReconnect = true;
        checkReconnect();
        LowFpsDetector.getInstance().disable();
    }

    @Override
    public void onPeerConnected(boolean isReconnected) {
        if (mHasStopped) {
            LogUtils.w(TAG, "onPeerConnected mHasStopped=true");
            return;
        }
        mPendingReconnect = false;
        long streamingCost = System.currentTimeMillis() - mLaunchTime;
        LogUtils.i(TAG, "Peer Connected cost: " + streamingCost);
        PerfValueCollector.getInstance().stats.loadCostTime = streamingCost;
        if (isReconnected) {
            mTcrSessionListenerWrapper.onEvent("on_event_reconnect_success", "");
            // onDisconnection() disabled the low-fps detection and dropped its watcher; the new
            // connection watches again.
            initLowFpsDetector(mTcrSessionConfig);
            LowFpsDetector.getInstance().enable();
            mRestartDataChannelRunnable = new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, DataChannelImpl> entry : mDataChannels.entrySet()) {
                        entry.getValue().restart();
                    }
                }
            };
        }
    }

    @Override
    public void onSetRemoteDescriptionFailed(boolean isReconnected, String failReason) {
        LogUtils.i(TAG, "Set Remote SDP failure, reconnect:" + isReconnected);
        if (isReconnected) {
            mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
        } else {
            connectionFailure();
        }
    }

    @Override
    public void onSetLocalOfferSuccess(boolean isDataChannelSdp, String localSdp, boolean reconnectFlag) {
        if (mHasStopped) {
            LogUtils.w(TAG, "onSetLocalDescriptionSuccess mHasStopped=true");
            return;
        }
        // A successful offer leads either to a plan-specific reconnect request or to the init
        // result. A false isDataChannelSdp flag instead sends the local SDP over the ack channel.
        if (isDataChannelSdp) {
            if (reconnectFlag) {
                if (mWebRTC == null) {
                    LogUtils.w(TAG, "requestReconnect failed, mWebRTC=null");
                } else {
                    if (getWebRtcPlan() == 1) {
                        requestReconnectJetson();
                    } else {
                        requestReconnectServerSession();
                    }
                }
            } else {
                if (mInitSessionCallback != null) {
                    String session = getClientSession();
                    LogUtils.d(TAG, "onSetLocalDescriptionSuccess:" + session);
                    // The JSON is Base64-encoded as UTF-8 with no line breaks. The same value goes
                    // to the init callback and to the observers.
                    String clientSession = Base64.encodeToString(session.getBytes(StandardCharsets.UTF_8),
                            Base64.NO_WRAP);
                    mInitSessionCallback.onSuccess(clientSession);
                    mTcrSessionListenerWrapper.notifyObservers(TcrSession.Event.STATE_INITED, clientSession);
                }
            }
        } else {
            // A renegotiation offer is sent as MediaAck on the ack channel. Its answer comes back
            // as user_sdk_update in onDataResponse().
            ackSend(new MediaAck(localSdp), null);
        }
    }

    @Override
    public void onSetLocalOfferFailure(boolean reconnect) {
        String value = "Set Local SDP failure, reconnect:" + reconnect;
        LogUtils.i(TAG, value);
        ReportManager.getInstance().reportLog(value);
        if (reconnect) {
            mTcrSessionListenerWrapper.onEvent("on_event_reconnect_failed", "");
        } else {
            if (mInitSessionCallback != null) {
                mInitSessionCallback.onFailure(0, "create ClientSession failure.");
            }
            ReportManager.getInstance().addKeyValueRecord(ReportKeys.localSdpFailed, 1L);
        }
    }

    /**
     * Plan 1 has no km trigger, so there the first rendered frame completes start, arms the idle
     * timer and emits STATE_CONNECTED.
     */
    public void onFirstFrameRendered() {
        long cost = System.currentTimeMillis() - mLaunchTime;
        LogUtils.i(TAG, "First Frame rendered: " + cost);
        PerfValueCollector.getInstance().stats.firstFrameRenderDelay = cost;
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.firstFrame, cost);
        if (getWebRtcPlan() == 1) {
            mStartSessionCallback.onSuccess(null);
            mIdleDetector.resetTimer();
            mTcrSessionListenerWrapper.notifyObservers(TcrSession.Event.STATE_CONNECTED, null);
        }
    }

    @Override
    public void onFirstAudioPacketReceived() {
        long cost = System.currentTimeMillis() - mLaunchTime;
        LogUtils.i(TAG, "First Audio Packet Received: " + cost);
        PerfValueCollector.getInstance().stats.firstAudioPacketReceived = cost;
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.firstAudioPacketReceived, cost);
    }

    @Override
    public void onFirstVideoPacketReceived() {
        long cost = System.currentTimeMillis() - mLaunchTime;
        LogUtils.i(TAG, "First Video Packet Received: " + cost);
        PerfValueCollector.getInstance().stats.firstVideoPacketReceived = cost;
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.firstVideoPacketReceived, cost);
    }

    @Override
    public void onCreateLocalAnswerDescriptionFailure(String error) {
        LogUtils.d(TAG, "onCreateLocalAnswerDescriptionFailure:" + error);
        mTcrSessionListenerWrapper.onError(5, "create local answer failed");
        doStop();
    }

    @Override
    public void onSetLocalAnswerDescriptionSuccess(String answer) {
        // Sends back the answer to a user_update offer received in onDataResponse().
        ackSend(new MediaAckResponse(answer), null);
        LogUtils.i(TAG, "send answer to  webrtc.");
    }

    @Override
    public void onSetLocalAnswerDescriptionFailure(String error) {
        LogUtils.d(TAG, "onSetLocalAnswerDescriptionFailure:" + error);
        mTcrSessionListenerWrapper.onError(5, "set local answer failed");
        doStop();
    }

    @Override
    public void onSEIReceived(ByteBuffer msgBuf) {
        String msg = new String(msgBuf.array(), StandardCharsets.UTF_8);
        // -1 means no offset was found, and nothing is recorded.
        int transMillSec = SeiParser.parseRttOffset(msg);
        if (transMillSec > -1) {
            ReportManager.getInstance().setTotalTrans(transMillSec);
        }
    }

    /**
     * Hands the frames on to the app's sink; a RendererCore reports the first frame and each size
     * change to mRendererEventHandler, as a render view's renderer does otherwise.
     */
    private class FrameEventSink implements VideoSink {
        private final VideoSink sink;
        private final RendererCore core = new RendererCore(TAG, TcrSdk.getInstance().getContext());

        FrameEventSink(VideoSink sink) {
            this.sink = sink;
            core.init(null, mRendererEventHandler);
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // The core sees each frame before the app's sink does.
            core.onFrame(frame);
            sink.onFrame(frame);
        }
    }

    /**
     * Gets only the OPEN and CLOSED states of a channel opened with openChannel().
     */
    public interface ChannelStateListener {
        void onOpen();

        void onClosed();
    }

    /**
     * Completes a send made with a callback: onResponse() when a reply with the matching seq
     * arrives, onTimeout() when none comes in time.
     */
    public interface SendCallback {
        void onResponse(String body, String req);

        void onTimeout();
    }
}
