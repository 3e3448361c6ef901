/*
 * Connects a cloud-rendering session to an XR headset app through a process-wide singleton.
 * initBasic starts the underlying TcrSdk, and init stores the observer, widens the FOVs,
 * configures the shared render pipeline and creates a TcrSession with an "xr" business channel and
 * this object as its renderer. Once the session reports STATE_CONNECTED, a single-thread scheduler
 * raises REQUEST_VR_INFO every 5 ms; the app answers with sendVrInfo, whose pose is stamped with
 * the current millisecond, cached and sent. Each decoded frame carries that stamp back in SEI
 * JSON, and onFrame matches it to the cached pose, renders the frame into a texture and emits
 * ON_FRAME. The scheduler thread, the frame thread and the app threads share state through
 * volatile fields and a concurrent map.
 */
package com.tencent.tcr.xr.api;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.api.data.StatsInfo;
import com.tencent.tcr.xr.api.bean.BaseInput;
import com.tencent.tcr.xr.api.bean.VrInfo;
import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;
import com.tencent.tcr.xr.hide.bean.AugmentedData;
import com.tencent.tcr.xr.hide.bean.CtrlEvent;
import com.tencent.tcr.xr.hide.bean.EyeEvent;
import com.tencent.tcr.xr.hide.bean.HmdEvent;
import com.tencent.tcr.xr.hide.bean.InitEvent;
import com.tencent.tcr.xr.hide.bean.SEIData;
import com.tencent.tcr.xr.hide.graphics.FixedFoveatedRenderPass;
import com.tencent.tcr.xr.hide.graphics.Framebuffer;
import com.tencent.tcr.xr.hide.graphics.RenderPassList;
import com.tencent.tcr.xr.hide.graphics.RenderPipelineManager;
import com.tencent.tcr.xr.hide.graphics.RenderTarget;
import com.tencent.tcr.xr.hide.graphics.Texture;
import com.tencent.tcr.xr.hide.utils.GsonHolder;
import com.tencent.tcr.xr.hide.utils.Utf8Charset;
import com.tencent.tcr.xr.hide.utils.XrLog;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.twebrtc.GlShader;
import org.twebrtc.VideoSink;

/**
 * 对接XR三方sdk（Oculus|PICO）的中间层
 * <ol>
 * <li> 调用{@link TcrXrSdk#initBasic(Context)}进行基础初始化
 * <li> {@link TcrXrConfig#builder}构造{@link TcrXrConfig}后调用{@link TcrXrSdk#init(TcrXrConfig)}
 * <li> 监听{@link TcrXrObserver.Event#STATE_INITED}，获取到远端会话ID，{@link TcrXrSdk#start(String)}开始拉流
 * <li> 监听{@link TcrXrObserver.Event#REQUEST_VR_INFO}：请求头戴状态（位姿）和手柄输入数据，并分别调用{@link TcrXrSdk#sendVrInfo(VrInfo)}和{@link TcrXrSdk#sendControllerEvent(List)}发送
 * <li> 监听{@link TcrXrObserver.Event#ON_FRAME}得到新帧并渲染
 * <li> APP退出浸入式、APP进入Home、APP进入后台时调用{@link TcrXrSdk#pauseStreaming()}
 * <li> APP进入浸入式、APP返回应用程序、APP返回前台时{@link TcrXrSdk#resumeStreaming()}
 * <li> APP销毁调用{@link TcrXrSdk#stop()}
 * </ol>
 */
public class TcrXrSdk implements VideoSink, TcrSession.Observer {

    private static final String TAG = "TcrXrSdk";
    /**
     * Six degrees expressed in radians (π/30); when wide FOV is enabled, plusAngle adds it to
     * every edge of each eye's FOV.
     */
    public static final float FOV_6_DEGREES = 0.10471976F;

    /**
     * The instance is created the first time getInstance() reads this holder, and JVM class
     * initialization makes sure it is created only once.
     */
    public static class SingletonHolder {
        public static final TcrXrSdk INSTANCE = new TcrXrSdk();
    }

    public static TcrXrSdk getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The scheduler lasts as long as the singleton; stop() only cancels the periodic task, so the
     * same executor is reused after a later init().
     */
    private TcrXrSdk() {
        mExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    private static final String XR_DATA_CHANNEL = "xr";
    /**
     * A 5 ms period means up to 200 REQUEST_VR_INFO callbacks per second on the scheduler thread.
     */
    private static final long TRACKING_INFO_REQUEST_INTERVAL_MS = 5;

    /**
     * mHasInit blocks a second init() until stop() clears it; mHasInitBasic is set as soon as
     * initBasic issues its asynchronous request, before any result comes back.
     */
    private volatile boolean mHasInit = false;
    private volatile boolean mHasInitBasic = false;

    /**
     * mSession is null before init() and after stop(), and every public send, start, pause and
     * resume method checks it first.
     */
    @Nullable
    private TcrSession mSession;
    @Nullable
    private TcrXrObserver mObserver;

    @NonNull
    private final ScheduledExecutorService mExecutor;
    /**
     * mScheduledFuture is the handle of the periodic REQUEST_VR_INFO task; it is null whenever no
     * task is scheduled.
     */
    private ScheduledFuture<?> mScheduledFuture;

    /**
     * Keyed by the millisecond time at which the pose was sent, in time order. A frame's SEI
     * display_time carries that same value back, and onFrame uses it to find the pose. Two poses
     * sent in the same millisecond share a key, so the later one replaces the earlier.
     */
    private final ConcurrentSkipListMap<Long, Pair<Pose, Object>> mPoseDataMap = new ConcurrentSkipListMap<>();
    /**
     * The time of the last accepted controller send; starting at 0, the first call passes the 15
     * ms check.
     */
    private long mLastSendControllerEventTimeMs = 0;
    /**
     * These are the FOVs after widening, computed once in init(); they go to the server in
     * EyeEvent and are attached to every ON_FRAME VideoFrame.
     */
    private volatile Fov mLeftFov;
    private volatile Fov mRightFov;
    // 上一次发送的ipd，用于判断ipd是否变化
    private double mLastIpd = 0.0;
    /**
     * Limits the status line in the periodic task to about once per second; the following timing
     * and stats fields are written on other threads and only read for that log line.
     */
    private long mLastLogNotifyRequestVrInfoTime;
    private volatile long mSendVrInfoTime;
    private volatile long mOnFrameTime;
    private volatile StatsInfo mStatsInfo;

    /**
     * 返回pose缓存中时间戳最新的pose
     */
    private Pair<Pose, Object> getLatestPose() {
        // The map iterates in time order, so the last entry visited has the newest timestamp.
        // Returns null when the map is empty.
        Pair<Pose, Object> lastEntry = null;
        for (Pair<Pose, Object> poseEntry : mPoseDataMap.values()) {
            lastEntry = poseEntry;
        }
        return lastEntry;
    }

    /**
     * Falls back to any cached pose when the exact timestamp is missing, so a frame can still be
     * delivered with an approximate pose. Frames come in pose order, so once a pose is found the
     * poses sent before it are dropped.
     */
    private Pair<Pose, Object> getPose(long poseTimestamp) {
        Pair<Pose, Object> pose = mPoseDataMap.get(poseTimestamp);
        if (pose == null) {
            XrLog.warn(TAG, "get latest Pose for " + poseTimestamp);
            pose = getLatestPose();
        } else {
            // headMap excludes its key, so only older poses are removed and the matched one stays;
            // with keys 100, 105 and 110, a frame for 105 leaves 105 and 110.
            mPoseDataMap.headMap(poseTimestamp).clear();
        }
        return pose;
    }

    private void notifyEvent(TcrXrObserver.Event event, Object extra) {
        // The field is read once, so the null check and the callback use the same observer.
        TcrXrObserver observer = mObserver;
        if (observer == null) {
            XrLog.error(TAG, "notifyEvent() observer=null event=" + event);
            return;
        }
        observer.onEvent(event, extra);
    }

    private void startVrInfoRequesting() {
        // Any existing task is cancelled first, so a repeated STATE_CONNECTED does not stack two
        // periodic tasks.
        stopVrInfoRequesting();
        XrLog.info(TAG, "startVrInfoRequesting()");
        // The first run has no delay. The observer's REQUEST_VR_INFO callback runs on the executor
        // thread, and a slow run delays later runs instead of overlapping them.
        mScheduledFuture = mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                if (nowTime - mLastLogNotifyRequestVrInfoTime > 1000) {
                    String stats = "";
                    if (mStatsInfo != null) {
                        // The received bitrate is divided by 1024 × 1024 to match the Mbit/s
                        // label; for example, 20971520 prints as 20.00.
                        stats = String.format(Locale.ENGLISH, "[Bitrate:%.2fMbit/s FrameRate(%d,%d,%d) Frames(%d,%d) pktLost:%d rtt:%d]",
                                mStatsInfo.videoRecvBitrate / 1024.0 / 1024, mStatsInfo.frameRateReceived, mStatsInfo.frameRateDecoded,
                                mStatsInfo.frameRateOutput, mStatsInfo.framesReceived, mStatsInfo.framesDecoded, mStatsInfo.packetLost,
                                mStatsInfo.rtt);
                    }
                    XrLog.info(TAG, String.format(Locale.ENGLISH, "REQUEST_VR_INFO now:%d sendVrInfo:%d onFrame:%d stats:%s",
                            nowTime, mSendVrInfoTime, mOnFrameTime, stats));
                    mLastLogNotifyRequestVrInfoTime = nowTime;
                }
                notifyEvent(TcrXrObserver.Event.REQUEST_VR_INFO, null);
            }
        }, 0, TRACKING_INFO_REQUEST_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopVrInfoRequesting() {
        if (mScheduledFuture == null) {
            XrLog.warn(TAG, "stopVrInfoRequesting() mScheduledFuture=null");
            return;
        }
        XrLog.info(TAG, "stopVrInfoRequesting()");
        // cancel(true) also interrupts a run that is in progress.
        mScheduledFuture.cancel(true);
        mScheduledFuture = null;
    }

    /**
     * 将fov的上下左右四个方向各扩大angle弧度
     */
    private static Fov plusAngle(Fov fov, float angle) {
        // The Fov arguments are left, right, top and bottom; left and bottom decrease while right
        // and top increase. For example, ±0.8 with angle 0.1047 becomes left -0.9047, right
        // 0.9047, top 0.9047 and bottom -0.9047, and angle 0 yields a new Fov with the same
        // values.
        return new Fov(fov.getLeft() - angle, fov.getRight() + angle, fov.getTop() + angle, fov.getBottom() - angle);
    }

    private void sendPose(@NonNull TcrSession session, @NonNull Pose pose, @Nullable Object extra) {
        // One timestamp serves as the cache key and as the value sent in HmdEvent; onFrame later
        // reads it back from the frame's SEI display_time.
        long poseTimestamp = System.currentTimeMillis();
        // The pose is cached before it is sent, so it is already present when a frame carrying its
        // timestamp arrives.
        mPoseDataMap.put(poseTimestamp, new Pair<>(pose, extra));
        session.sendBizData(XR_DATA_CHANNEL, GsonHolder.gson.toJson(new HmdEvent(pose.position, pose.orientation, poseTimestamp)));
    }

    private boolean shouldUpdateIpd(double ipd) {
        // 与上一次的差值超过0.001才认为ipd有变化
        boolean isChanged = Math.abs(ipd - mLastIpd) > 0.001;
        // Only a changed IPD is stored, as it is then sent, so the 0.001 threshold is measured
        // against the last value sent. The first call compares against 0.0, so any real IPD counts
        // as a change.
        if (isChanged) {
            mLastIpd = ipd;
        }
        return isChanged;
    }

    // 只在ipd有变化时才发送
    private void sendIpd(@NonNull TcrSession session, float ipd) {
        if (shouldUpdateIpd(ipd)) {
            XrLog.debug(TAG, "sendVrInfo() change Ipd=" + ipd);
            // The current FOVs are sent along with the new IPD, so each EyeEvent describes both
            // eyes in full.
            session.sendBizData(XR_DATA_CHANNEL, GsonHolder.gson.toJson(new EyeEvent(this.mLeftFov, this.mRightFov, ipd)));
        }
    }

    private boolean checkCallFrequency(long nowTime, long lastEventTime) {
        // Returns true when a send is too soon; with the last send at 1000, a call at 1010 is
        // rejected (10 < 15) and a call at 1015 is accepted.
        return nowTime - lastEventTime < 15;
    }

    private void sendControllerEvent(@NonNull TcrSession session, @NonNull List<BaseInput> inputs) {
        // An empty list is dropped without touching the timestamp, so it does not delay the next
        // real send.
        if (inputs.isEmpty()) {
            XrLog.warn(TAG, "sendControllerEvent() inputs.isEmpty");
            return;
        }
        long nowTime = System.currentTimeMillis();
        boolean isBadFrequency = checkCallFrequency(nowTime, mLastSendControllerEventTimeMs);
        if (isBadFrequency) {
            XrLog.warn(TAG, "Sending too frequently. The call frequency cannot exceed 15ms.");
            return;
        }
        // The timestamp changes only on an accepted send, so rejected calls do not push the next
        // allowed time further out.
        mLastSendControllerEventTimeMs = nowTime;
        session.sendBizData(XR_DATA_CHANNEL, GsonHolder.gson.toJson(new CtrlEvent(inputs)));
    }

    //-------------------------------------------------------------------------------------------------
    //SDK渲染模块调用
    //-------------------------------------------------------------------------------------------------
    @Override
    public void onFrame(org.twebrtc.VideoFrame frame) {
        mOnFrameTime = System.currentTimeMillis();
        // 从帧附带的SEI数据中解析出该帧对应的pose时间戳
        long targetPoseTimestamp = 0;
        if (frame != null) {
            ByteBuffer[] augmentedBuffers = frame.getAugmentedData();
            if (augmentedBuffers == null) {
                XrLog.warn("VideoFrameHelper", "No Augmented data with Video frame!!");
            } else {
                for (ByteBuffer byteBuffer : augmentedBuffers) {
                    // The bytes are copied into a heap buffer so that its backing array can be
                    // decoded; rewinding before and after the copy leaves the frame's own buffer
                    // at position 0.
                    ByteBuffer backupBuffer = ByteBuffer.allocate(byteBuffer.capacity());
                    byteBuffer.rewind();
                    backupBuffer.put(byteBuffer);
                    byteBuffer.rewind();
                    backupBuffer.flip();
                    String seiText = new String(backupBuffer.array(), Utf8Charset.utf8);

                    AugmentedData targetAugmentedData = null;
                    // Only the text from the first '{' to the last '}' is parsed, so bytes around
                    // the JSON, such as unused buffer space, do not break Gson.
                    int start = seiText.indexOf("{");
                    int last = seiText.lastIndexOf("}");
                    if (start != -1 && last != -1 && start <= last) {
                        seiText = seiText.substring(start, last + 1);
                        try {
                            SEIData seiData = GsonHolder.gson.fromJson(seiText, SEIData.class);
                            if (seiData != null) {
                                targetAugmentedData = seiData.xr;
                            }
                        } catch (JsonSyntaxException e) {
                            XrLog.error("VideoFrameHelper", "parse:" + seiText + " failed:" + e.getMessage() + " cause:" + e.getCause());
                        }
                    } else {
                        seiText = "augmentedData(no '{' neither '}'):" + seiText;
                        XrLog.warn("VideoFrameHelper", seiText);
                    }
                    // A display_time of 0 or 1 counts as missing; the first buffer with a larger
                    // value decides the pose, and the remaining buffers are skipped.
                    if ((targetAugmentedData != null) && (targetAugmentedData.display_time > 1)) {
                        targetPoseTimestamp = targetAugmentedData.display_time;
                        break;
                    }
                }
            }
        }
        // A frame without a usable timestamp is dropped, and no ON_FRAME is raised for it.
        if (targetPoseTimestamp == 0) {
            XrLog.error(TAG, "onFrame() getTargetTimestamp=0");
            return;
        }
        Pair<Pose, Object> pose = getPose(targetPoseTimestamp);
        // getPose returns null only when no pose is cached at all.
        if (pose == null) {
            XrLog.warn(TAG, "onFrame() pose=null");
            return;
        }
        // The time from sending the pose to receiving the frame, both read from
        // System.currentTimeMillis; a pose sent at 1000 and a frame received at 1042 give 42.
        long timeCostMs = System.currentTimeMillis() - targetPoseTimestamp;
        // The frame is drawn, and with FFR uncompressed, on the thread that delivers it.
        Texture texture = RenderPipelineManager.SingletonHolder.INSTANCE.renderFrame(frame);
        // The observer gets the raw frame, the rendered texture, the matched pose with its
        // associated data, both FOVs and the latency.
        notifyEvent(TcrXrObserver.Event.ON_FRAME, new VideoFrame(frame, texture, pose.first, pose.second, mLeftFov, mRightFov, timeCostMs));
    }

    //-------------------------------------------------------------------------------------------------
    //TcrSession回调
    //-------------------------------------------------------------------------------------------------

    @Override
    public void onEvent(TcrSession.Event event, Object extra) {
        // Session events are forwarded to the XR observer; CLIENT_STATS is only cached for the
        // periodic log.
        switch (event) {
            case STATE_INITED:
                String serverSession = (String) extra;
                XrLog.info(TAG, "init session success:" + serverSession);
                notifyEvent(TcrXrObserver.Event.STATE_INITED, serverSession);
                break;
            case STATE_CONNECTED:
                XrLog.info(TAG, "connected");
                notifyEvent(TcrXrObserver.Event.STATE_CONNECTED, null);
                // Pose requests start only once the connection is up, and the observer learns
                // about the connection before the first request.
                startVrInfoRequesting();
                break;
            case STATE_CLOSED:
                XrLog.warn(TAG, "connection closed.");
                notifyEvent(TcrXrObserver.Event.STATE_CLOSED, null);
                // Polling stops on close and on reconnecting; only a later STATE_CONNECTED starts
                // it again.
                stopVrInfoRequesting();
                break;
            case STATE_RECONNECTING:
                XrLog.warn(TAG, "reconnecting.");
                notifyEvent(TcrXrObserver.Event.STATE_RECONNECTING, null);
                stopVrInfoRequesting();
                break;
            case CLIENT_STATS:
                mStatsInfo = (StatsInfo) extra;
                break;
            default:
                break;
        }
    }

    //-------------------------------------------------------------------------------------------------
    //APP调用
    //-------------------------------------------------------------------------------------------------

    /**
     * 基础初始化，使用应用的全局context异步初始化SDK，失败时通知{@link TcrXrObserver.Event#STATE_INIT_FAILURE}。
     *
     * @param context 应用的context
     */
    public void initBasic(@NonNull Context context) {
        // The SDK is given the application context, not the caller's context.
        context = context.getApplicationContext();
        XrLog.info(TAG, "initBasic context:" + context);
        TcrSdk.getInstance().init(context, null, new AsyncCallback<Void>() {

            @Override
            public void onFailure(int code, String msg) {
                XrLog.error(TAG, "initBasic failed:" + code + " msg:" + msg);
                notifyEvent(TcrXrObserver.Event.STATE_INIT_FAILURE, null);
            }

            @Override
            public void onSuccess(Void result) {
                XrLog.info(TAG, "initBasic success");
            }

        });
        // This flag is set right after the request is issued, so init() can run before the
        // asynchronous result arrives; a failure is reported only through STATE_INIT_FAILURE.
        mHasInitBasic = true;
    }

    /**
     * 依赖{@link #initBasic(Context)}的初始化，需在{@link #initBasic(Context)}之后调用.
     */
    public void init(@NonNull TcrXrConfig config) {
        // init() requires initBasic() first and runs only once until stop(); otherwise it logs and
        // returns with nothing changed.
        if (!mHasInitBasic) {
            XrLog.error(TAG, "init() mHasInitBasic=false");
            return;
        }

        if (mHasInit) {
            XrLog.error(TAG, "init() mHasInit=true");
            return;
        }
        XrLog.info(TAG, "init() version=1.5.0 git=f3345a8b2 buildTime=20231018_1243 config=" + config);
        mObserver = config.observer;
        mHasInit = true;
        // With wide FOV each edge grows by FOV_6_DEGREES; without it the angle is 0 and the
        // device's FOV is kept as is.
        mLeftFov = plusAngle(config.eyeInfo.leftFov, config.enableWideFov ? FOV_6_DEGREES : 0f);
        mRightFov = plusAngle(config.eyeInfo.rightFov, config.enableWideFov ? FOV_6_DEGREES : 0f);

        RenderPipelineManager renderPipelineManager = RenderPipelineManager.SingletonHolder.INSTANCE;
        // These settings go into fields of the shared RenderPipelineManager singleton, which
        // renderFrame uses for every frame.
        renderPipelineManager.foveationEnabled = config.enableFFR;
        renderPipelineManager.width = config.targetWidth;
        renderPipelineManager.height = config.targetHeight;
        XrLog.info("RenderPipeLineMgr", "init: enableFFR=" + config.enableFFR + ", ffrTargetWidth=" + config.targetWidth
                + ", ffrTargetHeight=" + config.targetHeight);

        XrLog.info(TAG, "init sdk success.");

        // The widened FOVs, the initial IPD, the controller name and the FFR flag travel with
        // session creation; mLastIpd stays unchanged, so the first sendVrInfo still sends an
        // EyeEvent.
        Map<String, String> extra = InitEvent.generateClientSessionExtra(this.mLeftFov, this.mRightFov, config.eyeInfo.ipd, config.controller, config.enableFFR);
        // The session treats 60 seconds without activity as idle and carries the single "xr"
        // business channel that every send in this class uses.
        mSession = TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder()
                .idleThreshold(60 * 1000)//空闲超时60秒
                .enableLowLegacyRendering(true)
                .setClientSessionExtra(extra)
                .setBizChannels(Collections.singletonList(XR_DATA_CHANNEL))
                .observer(this).build());
        // Setting this object as the renderer is what routes decoded frames to onFrame.
        mSession.setRenderer(this);
    }

    /**
     * 等远端画面启动好后调用{@link #start}拉取流
     *
     * @param serverSessionId 远端会话ID，由{@link TcrXrObserver.Event#STATE_INITED}事件带回
     */
    public boolean start(@NonNull String serverSessionId) {
        XrLog.info(TAG, "start() serverSession=" + serverSessionId);
        if (mSession == null) {
            XrLog.error(TAG, "start() session=null");
            return false;
        }
        // The session's own result is returned unchanged.
        return mSession.start(serverSessionId);
    }

    public void stop() {
        XrLog.info(TAG, "stop()");
        if (mSession == null) {
            XrLog.warn(TAG, "stop() session=null");
            return;
        }
        // The session is released first, then pose requests are cancelled, then the GL resources
        // of the FFR pass and the render target are freed, and each field is set to null after its
        // release.
        mSession.release();
        stopVrInfoRequesting();

        RenderPipelineManager renderPipelineManager = RenderPipelineManager.SingletonHolder.INSTANCE;
        XrLog.info("RenderPipeLineMgr", "release");
        FixedFoveatedRenderPass ffrPass = renderPipelineManager.foveatedPass;
        if (ffrPass != null) {
            XrLog.info("FixedFoveatedRenderPass", "release");
            Framebuffer framebuffer = ffrPass.framebuffer;
            if (framebuffer != null) {
                framebuffer.release();
                ffrPass.framebuffer = null;
            }
            Texture texture = ffrPass.outputTexture;
            if (texture != null) {
                texture.release();
                ffrPass.outputTexture = null;
            }
            RenderPassList renderPassList = ffrPass.passList;
            if (renderPassList != null) {
                GlShader shader = renderPassList.shader;
                if (shader != null) {
                    shader.release();
                    renderPassList.shader = null;
                }
                // The vertex buffer is deleted by its id in the GL context that is current on the
                // calling thread.
                GLES20.glDeleteBuffers(1, new int[]{renderPassList.vertexBuffer}, 0);
                // Each pair's first element is an input Texture, and each one is released before the
                // list is cleared.
                for (Pair<Texture, Integer> pair : renderPassList.inputs) {
                    pair.first.release();
                }
                renderPassList.inputs.clear();
                ffrPass.passList = null;
            }
            renderPipelineManager.foveatedPass = null;
        }
        RenderTarget renderTarget = renderPipelineManager.renderTarget;
        if (renderTarget != null) {
            XrLog.info("VideoFrameRenderPass", "release");
            renderTarget.glDrawer.release();
            renderTarget.frameDrawer.release();
            renderTarget.framebuffer.release();
            renderTarget.texture.release();
            renderPipelineManager.renderTarget = null;
        }
        // Clearing the session and mHasInit lets init() run again; mObserver is kept.
        mSession = null;
        mHasInit = false;
    }

    public void sendVrInfo(VrInfo vrInfo) {
        if (mSession == null) {
            XrLog.warn(TAG, "sendVrInfo() session=null");
            return;
        }
        mSendVrInfoTime = System.currentTimeMillis();
        // The pose is sent on every call, while the IPD is sent only when it has changed by more
        // than 0.001.
        sendPose(mSession, vrInfo.getPose(), vrInfo.getAssociateData());
        sendIpd(mSession, vrInfo.getIpd());
    }

    public void sendControllerEvent(@NonNull List<BaseInput> listInputs) {
        if (mSession == null) {
            XrLog.warn(TAG, "sendControllerEvent() session=null");
            return;
        }
        sendControllerEvent(mSession, listInputs);
    }

    public void pauseStreaming() {
        if (mSession == null) {
            XrLog.warn(TAG, "onXrPauseStreaming() session=null");
            return;
        }
        XrLog.debug(TAG, "xr pause streaming");
        // The renderer is detached before pausing, so onFrame stops receiving frames;
        // resumeStreaming resumes first and then attaches the renderer again.
        mSession.setRenderer(null);
        mSession.pauseStreaming();
    }

    public void resumeStreaming() {
        if (mSession == null) {
            XrLog.warn(TAG, "onXrPauseStreaming() session=null");
            return;
        }
        mSession.resumeStreaming();
        XrLog.debug(TAG, "xr resume streaming");
        mSession.setRenderer(this);
    }

    public long getGLSharedContext() {
        // Returns -1 before initBasic(); after that it returns the native handle of the TcrSdk EGL
        // context for the app to share.
        if (!mHasInitBasic) {
            XrLog.error(TAG, "getGLSharedContext() mHasInitBasic=false");
            return -1;
        }
        return TcrSdk.getInstance().getEGLContext().getNativeHandle();
    }
}
