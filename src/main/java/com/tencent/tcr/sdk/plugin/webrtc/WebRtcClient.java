/*
 * Owns one WebRTC session. The constructor prepares a Looper-bound signaling handler, an optional
 * AudioManager and a remote AudioTrackManager. start() then builds a PeerConnectionClient from the
 * shared WebRtcParams and schedules a stats task that runs once a second. Connection events pass
 * through the signaling handler into the PeerConnectionEvents methods, which forward them to the
 * WebRtcListener; the restarting flag tells the listener whether an event belongs to a connection
 * rebuilt by recreatePeerConnection. The video track and the renderer sink are held together, so
 * whichever arrives second attaches the other. stop() takes effect once: it cancels the stats
 * task, drops the listener and closes the connection.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.manager.AudioManager;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.twebrtc.AudioTrack;
import org.twebrtc.EglBase;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.PeerConnection;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.RtpReceiver;
import org.twebrtc.SessionDescription;
import org.twebrtc.StatsObserver;
import org.twebrtc.StatsReport;
import org.twebrtc.VideoSink;
import org.twebrtc.VideoTrack;

/**
 * WebRtc实现类
 * 用来建立/关闭 WebRtc连接
 * 管理 WebRtc 上传流和下载流实例
 */
public class WebRtcClient implements
        PeerConnectionClient.PeerConnectionEvents {

    public static final String TAG = "[WebRtcClient]";
    private static final int DEFAULT_CODE = 1;

    // WebRtc参数
    private final WebRtcParams params;

    /**
     * Set only when local audio was enabled at construction time. stop() nulls it, and
     * selectAudioDevice does nothing while it is null.
     */
    @Nullable
    private AudioManager audioManager;
    // PeerConnection实例
    @Nullable
    private PeerConnectionClient peerConnectionClient;
    /**
     * Written by setWebRtcListener, cleared by stop() and read on the stats timer thread, hence
     * volatile. The timer copies it to a local before the null check.
     */
    private volatile WebRtcListener webRtcListener;
    /**
     * The same EGL context is handed to every PeerConnectionClient this object creates, including
     * each one made by recreatePeerConnection.
     */
    @NonNull
    private final EglBase eglBase;
    // 信令事件处理类
    @NonNull
    private final WebRtcEventHandler signalingHandler;
    // 远端音轨管理类
    @NonNull
    private final AudioTrackManager audioTrackManager;
    // 视频渲染接口类
    private VideoSink videoSink;

    // 视频Track
    private VideoTrack videoTrack;
    // 统计任务
    @Nullable
    private ScheduledFuture<?> statsFuture;
    // 是否在重建PeerConnection
    private boolean restarting = false;
    // 是否已经释放了WebRtc资源
    private boolean stopped = false;

    /**
     * Runs one stats collection on the given client. It is the scheduled task's first step, but it
     * does not notify the listener.
     */
    public static void collectStatsOf(WebRtcClient webRtcClient) {
        webRtcClient.collectStats();
    }

    /**
     * Returns whatever listener is set at call time. It is null before setWebRtcListener and after
     * stop().
     */
    public static WebRtcListener getWebRtcListener(WebRtcClient webRtcClient) {
        return webRtcClient.webRtcListener;
    }

    /**
     * The calling thread must be able to own a Looper, because the signaling handler binds to that
     * thread's Looper. Codec logging and the AudioManager start happen here, before start()
     * creates any connection.
     */
    public WebRtcClient(@NonNull EglBase eglBase, WebRtcParams webRtcParams) {
        LogUtils.d(TAG, "init WebRtcClient");

        this.eglBase = eglBase;
        this.params = webRtcParams;

        // 打印音视频编解码器的信息
        logCodecs();
        // 启动AudioManager
        startAudioManager(TcrSdk.getInstance().getContext());
        // 实例化WebRTC事件处理类
        this.signalingHandler = createSignalingHandler();
        // The handler is bound back to this object, so events it receives arrive at the
        // PeerConnectionEvents methods below.
        this.signalingHandler.setObserver(this);
        // 实例化AudioTrackManager
        audioTrackManager = new AudioTrackManager();
    }

    // TCR SDK接口使用

    public AudioTrackManager getAudioTrackManager() {
        return audioTrackManager;
    }

    // WebRtcClient创建后 内部函数

    /**
     * 创建WebRtc事件处理类，在当前线程的Looper上运行
     */
    private WebRtcEventHandler createSignalingHandler() {
        // Looper.prepare fails if the thread already has a Looper, hence the check. A thread
        // without one gets a fresh Looper here.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        return new WebRtcEventHandler(Looper.myLooper());
    }

    /**
     * 创建PeerConnection实例
     */
    private void createPeerConnection() {

        // Every call builds a new PeerConnectionClient from the current params. Changes written
        // back by enableMic, enableLocalVideo and the bitrate/fps setters therefore carry into a
        // recreated connection.
        LogUtils.d(TAG, "WebRtcParams:" + this.params);

        // 创建PeerConnection实例封装类
        peerConnectionClient = new PeerConnectionClient(TcrSdk.getInstance().getContext(), eglBase,
                this.params.isEnableHwDecoded(), this.params.isEnableDataChannel(),
                this.params.isEnableLocalAudio(), this.params.isEnableWebRtcLog(),
                this.params.isEnablePlanB(), this.params.getSoPath(),
                this.params.getVideoFrameBufferCallback(),
                this.params.getAudioSampleCallback(),
                this.params.isEnableLowLegacyRendering());
        // 设置软解线程数量
        peerConnectionClient.setSoftDecodingThread(params.getSoftDecodingThreadNum());
        // 设置本地音视频参数
        peerConnectionClient.setLocalVideoConfig(params.isEnableLocalVideo(),
                params.getLocalVideoWidth(), params.getLocalVideoHeight(),
                params.getLocalVideoFps(), params.getLocalVideoBitrate(),
                params.isLocalVideoFrontCamera());
        // 设置RTP包dump目录
        peerConnectionClient.setDumpDirectory(this.params.getDumpStreamDir());
        // 设置信令事件接口
        peerConnectionClient.setObserver(signalingHandler);
        // 启动PeerConnection客户端
        peerConnectionClient.start();
    }

    /**
     * Tears down the current connection and the remote audio manager, but not the stats task or
     * the listener. It clears restarting, so a caller that rebuilds must set the flag again after
     * this returns.
     */
    private void closePeerConnection() {
        LogUtils.i(TAG, "close PeerConnection");

        restarting = false;

        // close音轨管理类
        audioTrackManager.stop();

        // close PeerConnection
        if (peerConnectionClient != null) {
            // The observer is detached before stop, so late events from the old connection do not
            // reach the signaling handler or this client.
            peerConnectionClient.setObserver(null);
            peerConnectionClient.stop();
            // With the field null, every public method that checks it logs and returns until
            // createPeerConnection runs again.
            peerConnectionClient = null;
        }
    }

    /**
     * Registers a device-change listener that only logs, then routes output to the speaker.
     */
    private void startAudioManager(Context context) {
        if (!params.isEnableLocalAudio()) {
            return;
        }

        audioManager = AudioManager.getInstance(context);
        LogUtils.i(TAG, "Starting the audio manager...");
        audioManager.setDeviceListener((device, availableDevices) -> onAudioDevicesChanged(device, availableDevices));
        selectAudioDevice("speaker");
    }

    /**
     * 打印音视频的硬编解码能力
     */
    private void logCodecs() {
        // Walks every codec the device reports and logs one verbose line per supported MIME type;
        // for example, a codec listing two types gives two lines.
        int numberOfCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numberOfCodecs; ++i) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                LogUtils.v("MediaCodecList, name:", codecInfo + " " + codecInfo.getName() + ", type:" + type);
            }
        }
    }

    // 统计信息收集相关

    /**
     * 使用2种不同的方法获取现在的统计信息
     */
    private void collectStats() {
        // 判断PeerConnection是否生成好
        // Read once: recreatePeerConnection and stop clear the field on other threads.
        PeerConnectionClient client = peerConnectionClient;
        // Returning here does not stop the scheduled task: it still hands PerfValueCollector's
        // current stats to the listener.
        if (client == null) {
            LogUtils.w(TAG, "getStatsInternal() mPeerConnection=null");
            return;
        }

        // webrtc新接口
        client.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                // This callback can arrive after collectStats returns, so the stats the timer
                // passes on right after the call may still hold the previous round's values.
                PerfValueCollector.getInstance().onStatsReport(report);
            }
        });

        // webrtc老接口
        client.getStatsWithObserver(new StatsObserver() {
            @Override
            public void onComplete(@NonNull StatsReport[] reports) {
                // Legacy reports go to the same singleton collector as the new-style report above.
                PerfValueCollector.getInstance().onStatsReports(reports);
            }
        });
    }

    /**
     * 启动一个定时任务
     * 每1秒执行一次统计信息收集工作
     */
    private void startStatsScheduler() {
        // The first run comes one second after start(), then one every second on the shared CPU
        // executor. The future is kept so stopStatsScheduler can cancel it.
        statsFuture = ThreadManager.getCpuExecutor().scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        // 获取统计信息
                        collectStats();

                        // 回调
                        WebRtcListener observer = getWebRtcListener(WebRtcClient.this);
                        if (observer != null) {
                            observer.onStatsDelivered(PerfValueCollector.getInstance().stats);
                        }
                    }
                },
                1,
                1,
                TimeUnit.SECONDS
        );
    }

    /**
     * Cancels with interruption and clears the field. It does nothing when no task was scheduled,
     * and any exception is only logged.
     */
    private void stopStatsScheduler() {
        try {
            LogUtils.i(TAG, "cancel all scheduler.");
            ScheduledFuture<?> future = statsFuture;
            if (future != null) {
                future.cancel(true);
                statsFuture = null;
            }
        } catch (Exception e) {
            LogUtils.i(TAG, "Failed to stop stats scheduler");
        }
    }

    /**
     * 处理PeerConnection连接信息
     */
    private void handleConnectionState(PeerConnection.PeerConnectionState newState) {
        // CONNECTED reports whether this connection came from recreatePeerConnection, then starts
        // the remote audio track manager. FAILED reports a disconnection. Every other state is
        // ignored.
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
            webRtcListener.onPeerConnected(restarting);
            // 启动远端音轨管理类
            audioTrackManager.start();
        }

        if (newState == PeerConnection.PeerConnectionState.FAILED) {
            webRtcListener.onDisconnection();
        }
    }

    // TCR SDK 接口相关

    public void start() {
        // 创建PeerConnection
        createPeerConnection();
        // 启动定时器进行统计信息收集
        startStatsScheduler();
    }

    public void setWebRtcListener(WebRtcListener webRtcListener) {
        this.webRtcListener = webRtcListener;
    }

    /**
     * 关闭现在的PeerConnection，新建一个PeerConnection，开始重连机制
     */
    public void recreatePeerConnection() {
        // close PeerConnection
        LogUtils.i(TAG, "recreate PeerConnection");
        // closePeerConnection resets restarting to false, so the flag is set only after it
        // returns. Callbacks from the new connection then carry restart=true until the next close.
        closePeerConnection();

        // 标注restarting = true;创建PeerConnection
        restarting = true;
        createPeerConnection();
    }

    /**
     * 开启/关闭 mic
     */
    public void enableMic(boolean enable) {
        // Needs a live connection. Without one nothing changes, not even the params flag.
        if (peerConnectionClient == null) {
            LogUtils.w(TAG, "enableMic() mPeerConnection=null");
            return;
        }

        // 如果enable标志位为true，需要加入音频sender
        if (enable) {
            // 如果Peerconnection中还没有音频sender，需要加入一个音频sender
            if (peerConnectionClient.getAudioSender() == null) {
                // Adding an audio sender changes the session, so a new offer is created. Its
                // outcome arrives through onLocalOfferSet or onLocalOfferFailure with the current
                // restarting flag.
                peerConnectionClient.createLocalStream(true, false);
                peerConnectionClient.createOffer(false);
            }
            // Recorded even when a sender already existed. Repeated enable calls create at most
            // one sender and one offer.
            params.setEnableLocalAudio(true);
        } else {
            // 如果设置enable标志位false，直接删除已存在的音频sender
            peerConnectionClient.removeLocalStream(true, false);
            params.setEnableLocalAudio(false);
        }
    }
    
    /**
     * The volume is passed through without a range check. It is not stored in params, so a
     * recreated connection does not inherit it.
     */
    public void setMicVolume(float volume) {
        if (peerConnectionClient == null) {
            LogUtils.w(TAG, "setMicVolume() mPeerConnection=null");
            return;
        }
        peerConnectionClient.setMicVolume(volume);
    }
    
    /**
     * 开启/关闭 本地视频
     */
    public void enableLocalVideo(boolean enable) {
        if (peerConnectionClient == null) {
            LogUtils.w(TAG, "enableLocalVideo() mPeerConnection=null");
            return;
        }

        // 如果enable标志位为true，需要加入视频sender
        if (enable) {
            // 如果Peerconnection中还没有视频sender，需要加入一个视频sender
            if (peerConnectionClient.getVideoSender() == null) {
                peerConnectionClient.createLocalStream(false, true);
                peerConnectionClient.createOffer(false);
                // Unlike enableMic, the params flag is set here only when a new sender is added.
                params.setEnableLocalVideo(true);
            }
        } else {
            // 如果设置enable标志位false，直接删除已存在的视频sender
            peerConnectionClient.removeLocalStream(false, true);
            params.setEnableLocalVideo(false);
        }
    }

    /**
     * 设置本地视频码率
     */
    public void setLocalVideoBitrate(int bitrate) {
        if (peerConnectionClient == null) {
            LogUtils.w(TAG, "setLocalVideoBitrate() mPeerConnection=null");
            return;
        }
        peerConnectionClient.setLocalVideoBitrate(bitrate);
        params.setLocalVideoBitrate(bitrate);
    }

    /**
     * 设置本地视频帧率
     */
    public void setLocalVideoFps(int fps) {
        // Same order as the bitrate setter: the live frame rate changes first, then params keeps
        // the value for later rebuilds.
        if (peerConnectionClient == null) {
            LogUtils.w(TAG, "setLocalVideoFps() mPeerConnection=null");
            return;
        }
        peerConnectionClient.setLocalVideoFrameRate(fps);
        params.setLocalVideoFps(fps);
    }

    /**
     * Device listener registered in startAudioManager. It only logs the selected device and the
     * available set.
     */
    public void onAudioDevicesChanged(AudioManager.AudioDevice device, Set<AudioManager.AudioDevice> availableDevices) {
        LogUtils.i(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", selected: " + device);
    }

    /**
     * Ignored when local audio was off at construction or after stop(), because audioManager is
     * null then.
     */
    public void selectAudioDevice(@NonNull String device) {
        if (audioManager != null) {
            audioManager.selectDevice(device);
        }
    }

    /**
     * The old sink is removed before the new one is added, so frames never go to both. With no
     * track yet, the sink is only stored and onAddTrack attaches it later. Passing null detaches
     * the current sink.
     */
    public void setRenderer(VideoSink videoSink) {
        if (videoTrack != null) {
            if (this.videoSink != null) {
                LogUtils.i(TAG, "setRenderer() removeSink");
                videoTrack.removeSink(this.videoSink);
            }
            if (videoSink != null) {
                LogUtils.i(TAG, "setRenderer() addSink");
                videoTrack.addSink(videoSink);
            }
        }
        this.videoSink = videoSink;
    }

    /**
     * Returns null while no connection exists, that is before start() and after stop().
     */
    public SessionDescription getLocalSessionDescription() {
        if (peerConnectionClient == null) {
            return null;
        }
        return peerConnectionClient.getLocalDescription();
    }

    public void setRemoteSdp(SessionDescription.Type type, String description) {
        if (peerConnectionClient == null) {
            LogUtils.w(TAG, "setRemoteSdp() mPeerConnection=null");
            return;
        }
        // 设置对端SDP前重置统计数据
        PerfValueCollector.getInstance().reset();
        peerConnectionClient.setRemoteDescription(type, description);
    }

    /**
     * Data channel calls need a live connection. Without one, addDataChannel and closeDataChannel
     * return false and sendData drops the message with a warning.
     */
    public boolean addDataChannel(String label, PeerConnectionClient.DataChannelStateObserver observer) {
        if (peerConnectionClient == null) {
            LogUtils.i(TAG, "PeerConnection is not ready.");
            return false;
        }

        return peerConnectionClient.addDataChannel(label, observer);
    }

    public boolean closeDataChannel(String label) {
        if (peerConnectionClient == null) {
            LogUtils.i(TAG, "PeerConnection is not init.");
            return false;
        }

        return peerConnectionClient.closeDataChannel(label);
    }

    public void sendData(@NonNull String label, @NonNull ByteBuffer message) {
        if (peerConnectionClient == null) {
            LogUtils.w(TAG, "mPeerConnection==null, label:" + label);
            return;
        }
        peerConnectionClient.sendData(message, label);
    }

    /**
     * 释放WebRtc所有资源
     */
    public void stop() {
        // The stats task is cancelled before the listener is cleared and the connection closed, so
        // no new tick starts once the connection is gone. A second call only logs.
        LogUtils.i(TAG, "stop WebRtcClient.");

        // 判断是否已经stop
        if (stopped) {
            LogUtils.w(TAG, "stop() mStopped=true");
            return;
        }
        stopped = true;

        // close audio manager
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        stopStatsScheduler();

        // close peerConnection
        webRtcListener = null;
        closePeerConnection();

        // Detaches this object from the signaling handler it was bound to at construction.
        signalingHandler.setObserver(null);

        // With the track reference dropped, a later setRenderer only stores the sink.
        videoTrack = null;
    }

    @Override
    public void onRemoveStream(@NonNull MediaStream remoteStream) {
        // Each audio track of the removed stream is dropped from the audio track manager by its
        // track id. Video tracks are not handled here, so videoTrack keeps its reference.
        for (int i = 0; i < remoteStream.audioTracks.size(); i++) {
            LogUtils.i(TAG, String.format(Locale.ENGLISH, "onRemoveStream audioTracks[%d]:%s, kind:%s", i, remoteStream.audioTracks.get(i).id(), remoteStream.audioTracks.get(i).kind()));
            audioTrackManager.removeTrack(remoteStream.audioTracks.get(i).id());
        }
    }

    // PeerConnectionClient.PeerConnectionEvents implement.

    @Override
    public void onAddTrack(@NonNull RtpReceiver receiver, @Nullable MediaStream[] mediaStreams) {

        // Fires per receiver on its first RTP packet. The listener is read at that moment, so the
        // event is dropped after stop().
        receiver.SetObserver(new RtpReceiver.Observer() {
            @Override
            public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {

                WebRtcListener listener = getWebRtcListener(WebRtcClient.this);
                if (listener == null) {
                    LogUtils.w(TAG, "mObserver is null, ignore first packet received.");
                    return;
                }

                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                    listener.onFirstAudioPacketReceived();
                }

                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    listener.onFirstVideoPacketReceived();
                }
            }
        });

        org.twebrtc.MediaStreamTrack track = receiver.track();
        if (track instanceof VideoTrack) {
            // The newest video track replaces the previous one. A sink set earlier through
            // setRenderer is attached now.
            videoTrack = (VideoTrack) track;

            if (videoSink != null) {
                videoTrack.addSink(videoSink);
            }
        }

        if (track instanceof AudioTrack) {
            // A track that arrives without any stream is not registered with the audio track
            // manager.
            if (mediaStreams != null && mediaStreams.length > 0) {
                audioTrackManager.addTrack((AudioTrack) track, mediaStreams[0].getId());
            }
        }
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        handleConnectionState(newState);
    }

    @Override
    public void onCreateLocalAnswerDescriptionFailure(String error) {
        webRtcListener.onCreateLocalAnswerDescriptionFailure(error);
    }

    @Override
    public void onLocalAnswerSet(String description) {
        webRtcListener.onSetLocalAnswerDescriptionSuccess(description);

    }

    @Override
    public void onSetLocalAnswerDescriptionFailure(String error) {
        webRtcListener.onSetLocalAnswerDescriptionFailure(error);

    }

    @Override
    public void onSEIReceived(@NonNull ByteBuffer message) {
        // The copy covers position 0 up to the source's limit, in a buffer of the same capacity,
        // then is flipped for reading. For example, capacity 32 with limit 20 gives a 20-byte
        // readable copy. The source is rewound again afterwards, leaving its position at 0.
        ByteBuffer seiMessage = ByteBuffer.allocate(message.capacity());
        message.rewind();
        seiMessage.put(message);
        message.rewind();
        seiMessage.flip();

        webRtcListener.onSEIReceived(seiMessage);
    }

    @Override
    public void onSetRemoteDescriptionFailure(String reason) {
        // Negotiation results carry the restarting flag, so the listener can tell a first
        // connection from one rebuilt by recreatePeerConnection.
        webRtcListener.onSetRemoteDescriptionFailed(restarting, reason);
    }

    @Override
    public void onLocalOfferFailure() {
        webRtcListener.onSetLocalOfferFailure(restarting);
    }

    @Override
    public void onLocalOfferSet(boolean isDataChannelSdp, String description) {
        webRtcListener.onSetLocalOfferSuccess(isDataChannelSdp, description, restarting);
    }

    @Override
    public void onDataChannelMessage(@NonNull String label, @NonNull ByteBuffer message) {
        webRtcListener.onReceive(label, message);
    }
}
