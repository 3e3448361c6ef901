/*
 * Wraps one WebRTC peer connection that this side opens with an offer. start() builds the factory
 * (decoders, field trials, audio device module) if none exists, then the connection and its
 * optional default data channels, then the local microphone and camera tracks, and then creates
 * the offer through OfferObserver. A remote description is applied through setRemoteDescription;
 * when it is an offer, an answer is created through AnswerObserver. Engine callbacks for
 * connection changes, added tracks, removed streams, SEI data, data channel messages and
 * set-description failures reach one PeerConnectionEvents observer, checked and called inside a
 * lock on the class object that setObserver also takes. stop() sets the closed flag, which turns
 * later sends, stats, volume and encoder changes into no-ops, and disposes the native objects.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.AudioSampleCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;
import com.tencent.tcr.sdk.hide.LogTagConfig;
import com.tencent.tcr.sdk.plugin.constant.ReportKeys;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;
import com.tencent.tcr.utils.ReflectUtils;
import com.tencent.tcr.utils.StandardCharsets;
import com.tencent.tcr.utils.SystemUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.twebrtc.AudioSource;
import org.twebrtc.AudioTrack;
import org.twebrtc.Camera1Enumerator;
import org.twebrtc.Camera2Enumerator;
import org.twebrtc.CameraEnumerator;
import org.twebrtc.CameraVideoCapturer;
import org.twebrtc.DataChannel;
import org.twebrtc.DefaultVideoDecoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.IceCandidate;
import org.twebrtc.Loggable;
import org.twebrtc.Logging;
import org.twebrtc.MediaConstraints;
import org.twebrtc.MediaStream;
import org.twebrtc.MediaStreamTrack;
import org.twebrtc.NativeLibraryLoader;
import org.twebrtc.PeerConnection;
import org.twebrtc.PeerConnectionFactory;
import org.twebrtc.RTCStatsCollectorCallback;
import org.twebrtc.RtpParameters;
import org.twebrtc.RtpReceiver;
import org.twebrtc.RtpSender;
import org.twebrtc.RtpTransceiver;
import org.twebrtc.SdpObserver;
import org.twebrtc.SessionDescription;
import org.twebrtc.SoftwareVideoDecoderFactory;
import org.twebrtc.StatsObserver;
import org.twebrtc.SurfaceTextureHelper;
import org.twebrtc.VideoCapturer;
import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoder;
import org.twebrtc.VideoDecoderFactoryBase;
import org.twebrtc.VideoObserver;
import org.twebrtc.VideoSource;
import org.twebrtc.VideoTrack;
import org.twebrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionClient implements VideoObserver {
    /**
     * Prepended to every tag the engine passes to injectableLogger, so engine messages can be told
     * apart from this class's own logs.
     */
    public static final String LOG_PREFIX_WEBRTC = "[_WebRTC]";
    public static final String TAG = "[PeerConnectionClient]";
    /**
     * Labels of the default data channels created in createPeerConnection when
     * createDefaultChannels is set; sendData looks channels up by these same labels.
     */
    public static final String CHANNEL_KM = "km";
    public static final String CHANNEL_HB = "hb";
    public static final String CHANNEL_ACK = "ack";
    public static final String CHANNEL_CD = "cd";
    public static final String CHANNEL_SVR = "svr";
    public static final String CHANNEL_CG_PUBLISHER = "cg_publisher";

    /**
     * Keys for createAudioConstraints, which turns echo cancellation, the high-pass filter and
     * noise suppression on and automatic gain control off.
     */
    private static final String ECHO_CANCELLATION_KEY = "googEchoCancellation";
    private static final String AUTO_GAIN_CONTROL_KEY = "googAutoGainControl";
    private static final String HIGHPASS_FILTER_KEY = "googHighpassFilter";
    private static final String NOISE_SUPPRESSION_KEY = "googNoiseSuppression";
    /**
     * Fixed track ids given to the local video and audio tracks in createLocalStream.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String CODEC_H264 = "H264";

    private final boolean createDefaultChannels;
    private final boolean usePlanB;
    private final Context context;
    /**
     * Label-to-channel map holding both the default channels and those added by addDataChannel.
     * closeDataChannel removes one entry and stop() clears it. A default channel that failed to be
     * created is stored as a null value.
     */
    private final HashMap<String, DataChannel> dataChannels = new HashMap<>();
    @Nullable
    private final EglBase eglBase;
    private final boolean enableAudio;
    private final boolean useDefaultDecoder;
    private final boolean enableInjectableLogger;
    /**
     * Maps engine severities onto LogUtils levels; LS_NONE is logged at debug level, like LS_INFO.
     * It is installed only when enableInjectableLogger is set.
     */
    private final Loggable injectableLogger = new Loggable() {
        @Override
        public void onLogMessage(String message, @NonNull Logging.Severity severity, String tag) {
            tag = LOG_PREFIX_WEBRTC + tag;

            switch (severity) {
                case LS_VERBOSE:
                    LogUtils.v(tag, message);
                    break;
                case LS_INFO:
                case LS_NONE:
                    LogUtils.d(tag, message);
                    break;
                case LS_ERROR:
                    LogUtils.e(tag, message);
                    break;
                case LS_WARNING:
                    LogUtils.w(tag, message);
                    break;
                default:
                    // Any severity not listed above is logged as an error under this class's own
                    // tag instead of the engine's.
                    LogUtils.e(TAG, String.format(Locale.ENGLISH, "severity:%s for onLogMessage is no exits.", severity));
            }
        }
    };
    @Nullable
    private PeerConnectionFactory peerConnectionFactory;
    @Nullable
    private PeerConnection peerConnection;
    @Nullable
    private VideoSource videoSource;
    @Nullable
    private AudioSource audioSource;
    @Nullable
    private AudioTrack audioTrack;
    private RtpSender audioSender;
    @Nullable
    private VideoTrack videoTrack;
    private RtpSender videoSender;
    @Nullable
    private VideoCapturer videoCapturer;
    @Nullable
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * The event listener for this client. setObserver writes it under the class lock and the
     * engine callbacks read it under that same lock. Because the lock is the class object, every
     * instance shares it.
     */
    private PeerConnectionEvents observer;
    /**
     * -1 means unset. Only a value above zero adds the soft-decoding thread field trial, and only
     * when the factory is built in start().
     */
    private int softDecodingThread = -1;
    /**
     * Read in createPeerConnectionFactory, which overwrites it with the slash-to-semicolon form
     * once the directory is accepted.
     */
    private String dumpDirectory;
    @NonNull
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private boolean localVideoEnabled;

    /**
     * Filled by setLocalVideoConfig. createLocalStream passes the width, height and fps to
     * startCapture.
     */
    private int localVideoWidth, localVideoHeight, localVideoFps, localVideoBitrate;
    private boolean frontFacing;
    private final String nativeLibDir;
    /**
     * Built in createPeerConnectionFactory. replaceAudioTrack reads its private output object by
     * reflection.
     */
    private JavaAudioDeviceModule audioDeviceModule;
    private final AudioSampleCallback audioSampleCallback;
    private final VideoFrameBufferCallback videoFrameBufferCallback;
    /**
     * Each time the engine starts audio playback, the Android AudioTrack inside the audio device
     * module is swapped for an AudioTrackWrapper that also feeds audioSampleCallback. Without a
     * callback, the track is left as is.
     */
    private final JavaAudioDeviceModule.AudioTrackStateCallback audioTrackStateCallback
            = new JavaAudioDeviceModule.AudioTrackStateCallback() {
        @Override
        public void onWebRtcAudioTrackStart() {
            if (null != audioSampleCallback) {
                replaceAudioTrack(audioSampleCallback);
                LogUtils.i(TAG, "replace AudioTrack for return PCM16 audio data");
            } else {
                LogUtils.i(TAG, "Do not replace AudioTrack, because mAudioSampleCallback is null");
            }
        }

        @Override
        public void onWebRtcAudioTrackStop() {

        }
    };
    /**
     * When set, adds the low playout delay field trial while the factory is built.
     */
    private final boolean lowPlayoutDelay;

    /**
     * Only stores the settings; no native object exists until start() builds the factory and
     * connection.
     */
    public PeerConnectionClient(Context context, EglBase eglBase, boolean useDefaultDecoder,
                                boolean createDefaultChannels, boolean enableAudio, boolean enableInjectableLogger, boolean usePlanB,
                                String nativeLibDir, VideoFrameBufferCallback videoFrameBufferCallback,
                                AudioSampleCallback audioSampleCallback, boolean lowPlayoutDelay) {
        this.nativeLibDir = nativeLibDir;
        this.useDefaultDecoder = useDefaultDecoder;
        this.context = context;
        this.eglBase = eglBase;
        this.enableInjectableLogger = enableInjectableLogger;
        this.createDefaultChannels = createDefaultChannels;
        this.enableAudio = enableAudio;
        this.usePlanB = usePlanB;
        this.videoFrameBufferCallback = videoFrameBufferCallback;
        this.audioSampleCallback = audioSampleCallback;
        this.lowPlayoutDelay = lowPlayoutDelay;
        LogUtils.d(TAG, "init PeerConnectionClient");
        closed.set(false);
    }

    /**
     * Must be called before start(), since start() reads localVideoEnabled to decide whether to
     * open the camera. A request to enable video is dropped when width or height is zero, or fps
     * or bitrate is below 1. For example, 1280x720 at 0 fps leaves video disabled and logs a
     * warning.
     */
    public void setLocalVideoConfig(boolean videoEnabled, int width, int height, int videoFps, int videoMaxBps, boolean frontFacing) {
        localVideoEnabled = videoEnabled;
        localVideoWidth = width;
        localVideoHeight = height;
        localVideoFps = videoFps;
        localVideoBitrate = videoMaxBps;
        this.frontFacing = frontFacing;
        if (localVideoEnabled) {
            if (localVideoWidth == 0 || localVideoHeight == 0 || localVideoFps < 1 || localVideoBitrate < 1) {
                localVideoEnabled = false;
                LogUtils.w(TAG, "cannot enable local video width:" + localVideoWidth
                        + " height:" + localVideoHeight
                        + " video fps:" + localVideoFps
                        + " video bitrate: " + localVideoBitrate);
            }
        }
    }

    /**
     * Read only when the factory is built, so it must be set before the first start() after
     * construction or stop().
     */
    public void setSoftDecodingThread(int softDecodingThread) {
        this.softDecodingThread = softDecodingThread;
    }

    /**
     * Same timing as the decoding thread setting; it is checked for existence and writability only
     * while the factory is built.
     */
    public void setDumpDirectory(String dumpDirectory) {
        this.dumpDirectory = dumpDirectory;
    }

    /**
     * Null until createLocalStream adds an audio track, and null again after removeLocalStream.
     */
    public RtpSender getAudioSender() {
        return audioSender;
    }

    public RtpSender getVideoSender() {
        return videoSender;
    }

    /**
     * The order matters: the factory must exist before the connection, and the data channels and
     * local tracks must exist before createOffer so the offer describes them. An existing factory
     * is reused; stop() nulls it, so the next start() builds a new one.
     */
    public void start() {
        LogUtils.d(TAG, "create PeerConnectionClient");
        if (peerConnectionFactory == null) {
            peerConnectionFactory = createPeerConnectionFactory();
        }
        createPeerConnection();
        createLocalStream(enableAudio, localVideoEnabled);
        // The flag is not added to the offer constraints. It is only passed back as isDataChannelSdp
        // through onLocalOfferSet.
        createOffer(true);
    }

    public void setObserver(PeerConnectionEvents observer) {
        synchronized (PeerConnectionClient.class) {
            this.observer = observer;
        }
    }

    /**
     * Returns false for a label already in the map, or when the channel cannot be created (closed
     * client or no connection). If the new channel is already OPEN, stateObserver is told at once
     * inside createDataChannelWithListener.
     */
    public boolean addDataChannel(@NonNull String label, DataChannelStateObserver stateObserver) {
        LogUtils.i(TAG, "create new DataChannel " + label);
        if (dataChannels.containsKey(label)) {
            LogUtils.i(TAG, "create data channel failed, label " + label + " is exists.");
            return false;
        }
        DataChannel dataChannel = createDataChannelWithListener(label, stateObserver);
        if (dataChannel == null) {
            LogUtils.e(TAG, "createDataChannel failed.");
            return false;
        }
        dataChannels.put(label, dataChannel);
        return true;
    }

    public SessionDescription getLocalDescription() {
        // Valid only between start() and stop(). Outside that window peerConnection is null.
        return peerConnection.getLocalDescription();
    }

    /**
     * Returns silently (with a warning) when closed or without a connection. A missing local
     * description only logs a warning and the remote description is still applied. Both create and
     * set failures reach the observer as onSetRemoteDescriptionFailure.
     */
    public void setRemoteDescription(final SessionDescription.Type type, final String sdp) {
        if (closed.get()) {
            LogUtils.w(TAG, "setRemoteDescription failed, closed!!");
            return;
        }
        if (peerConnection == null) {
            LogUtils.w(TAG, "setRemoteDescription failed, pc is null!!");
            return;
        }
        SessionDescription localDescription = peerConnection.getLocalDescription();
        if (localDescription == null) {
            LogUtils.w(TAG, "setRemoteDescription failed, local description is null!!");
        }
        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                LogUtils.i(TAG, "setRemoteDescription " + type + " success.");
            }

            @Override
            public void onSetSuccess() {
                LogUtils.i(TAG, "setRemoteDescription.onSetSuccess");
                // Only a remote offer triggers createAnswer. A remote answer to this side's own
                // offer ends negotiation here.
                if (type == SessionDescription.Type.OFFER) {
                    createAnswer();
                }
            }

            @Override
            public void onCreateFailure(String value) {
                LogUtils.e(TAG, "setRemoteDescription.onCreateFailure:" + value);
                ReportManager.getInstance().reportLog("setRemoteDescription.onCreateFailure:" + value);
                synchronized (PeerConnectionClient.class) {
                    if (observer != null) {
                        observer.onSetRemoteDescriptionFailure(value);
                    }
                }
            }

            @Override
            public void onSetFailure(String value) {
                LogUtils.e(TAG, "setRemoteDescription.onSetFailure:" + value);
                ReportManager.getInstance().reportLog("setRemoteDescription.onSetFailure:" + value);
                synchronized (PeerConnectionClient.class) {
                    if (observer != null) {
                        observer.onSetRemoteDescriptionFailure(value);
                    }
                }
            }
        }, new SessionDescription(type, sdp));
    }

    /**
     * The flag travels with OfferObserver only. The constraints ask to receive both audio and
     * video even when no local tracks exist.
     */
    public void createOffer(boolean isDataChannelSdp) {
        if (peerConnection == null) {
            LogUtils.e(TAG, "createOffers failed, peerConnection is null");
            return;
        }
        peerConnection.createOffer(new OfferObserver(this, isDataChannelSdp), createOfferConstraints());
    }

    /**
     * No-op when no local audio track exists, for example when the record permission was missing.
     */
    public void setMicVolume(float volume) {
        if (closed.get()) {
            LogUtils.w(TAG, "setMicVolume failed(closed).");
            return;
        }
        if (audioTrack != null) {
            audioTrack.setVolume(volume);
        }
    }

    /**
     * Changes only the first encoding of the video sender and applies it immediately through
     * setParameters. It is a no-op without a local video track.
     */
    public void setLocalVideoFrameRate(int videoFps) {
        if (closed.get()) {
            LogUtils.w(TAG, "setLocalVideoFrameRate failed(closed).");
            return;
        }
        if (videoTrack == null || videoSender == null) {
            return;
        }
        RtpParameters parameters = videoSender.getParameters();
        parameters.encodings.get(0).maxFramerate = videoFps;
        videoSender.setParameters(parameters);
    }

    /**
     * The argument is multiplied by 1000 before it is applied, so 2500 becomes a 2,500,000 bps cap
     * on the first encoding.
     */
    public void setLocalVideoBitrate(int videoMaxBps) {
        if (closed.get()) {
            LogUtils.w(TAG, "setLocalVideoBitrate failed(closed).");
            return;
        }
        if (videoTrack == null || videoSender == null) {
            return;
        }
        RtpParameters parameters = videoSender.getParameters();
        parameters.encodings.get(0).maxBitrateBps = videoMaxBps * 1000;
        videoSender.setParameters(parameters);
    }

    /**
     * Audio removal depends on audioSender and video removal on videoTrack. Each track is removed
     * from the connection before its sender is disposed. The sources, the capturer and its
     * texture helper are disposed too, since createLocalStream makes new ones.
     */
    public void removeLocalStream(boolean audio, boolean video) {
        if (peerConnection == null) {
            LogUtils.w(TAG, "removeLocalStream failed,peerConnection is null");
            return;
        }
        if (audio) {
            if (audioSender != null) {
                peerConnection.removeTrack(audioSender);
                audioTrack = null;
                audioSender.dispose();
                audioSender = null;
                audioSource.dispose();
                audioSource = null;
                LogUtils.i(TAG, "close local audio");
            }
        }
        if (video) {
            if (videoTrack != null) {
                peerConnection.removeTrack(videoSender);
                try {
                    // A failing stopCapture is only logged; the capturer is still disposed and the
                    // rest of the video teardown runs.
                    videoCapturer.stopCapture();
                } catch (Exception e) {
                    LogUtils.e(TAG, "stop Capture failed. " + e.getMessage());
                }
                videoCapturer.dispose();
                videoCapturer = null;
                videoTrack = null;
                videoSender.dispose();
                videoSender = null;
                videoSource.dispose();
                videoSource = null;
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
                LogUtils.i(TAG, "stop local video");
            }
        }
    }

    /**
     * Each kind is created only when its track is absent, so repeated calls do not add duplicate
     * tracks. A missing permission logs and skips that kind. The permission is checked against the
     * SDK's global context. When the audio source cannot be created the method returns, so the
     * video part is skipped as well.
     */
    public void createLocalStream(boolean audio, boolean video) {
        if (peerConnection == null || peerConnectionFactory == null) {
            LogUtils.w(TAG, "createLocalStream failed, peerConnection||factory is null");
            return;
        }
        if (audio) {
            if (audioTrack == null) {
                boolean result = SystemUtil.checkSelfPermission(TcrSdk.getInstance().getContext(),
                        Manifest.permission.RECORD_AUDIO);
                if (!result) {
                    LogUtils.e(TAG, "Do not get Record Audio Permission");
                } else {
                    audioSource = peerConnectionFactory.createAudioSource(createAudioConstraints());
                    if (audioSource == null) {
                        LogUtils.w(TAG, "create audio source failed, factory.createAudioSource is null");
                        return;
                    }
                    audioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
                    audioSender = peerConnection.addTrack(audioTrack);
                }
            }
        }
        if (video) {
            if (videoTrack == null) {
                boolean result = SystemUtil.checkSelfPermission(TcrSdk.getInstance().getContext(),
                        Manifest.permission.CAMERA);
                if (!result) {
                    LogUtils.e(TAG, "Do not get Camera Permission");
                } else {
                    videoCapturer = createVideoCapturer();
                    if (videoCapturer == null) {
                        LogUtils.w(TAG, "create local video stream failed,captureAndroid=null");
                        return;
                    }
                    LogUtils.i(TAG, "create SurfaceTextureHelper with EglBase " + eglBase);
                    // The capture thread renders into textures on the shared EGL context. The
                    // capturer must be initialized with this helper and the source's observer
                    // before startCapture, and the track is added to the connection last.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                    videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
                    videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                    videoCapturer.startCapture(localVideoWidth, localVideoHeight, localVideoFps);
                    videoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                    videoSender = peerConnection.addTrack(videoTrack);
                }
            }
        }
    }

    /**
     * Called by the video decoder factory, which registers this client through setVideoObserver.
     * Only the SEI payload is forwarded; historyFrameId is dropped.
     */
    @Override
    public void onSEIReceived(ByteBuffer sei, long historyFrameId) {
        synchronized (PeerConnectionClient.class) {
            if (observer != null) {
                observer.onSEIReceived(sei);
            }
        }
    }

    /**
     * The observer is unregistered before dispose so no state or message callbacks reach a
     * disposed channel. Returns false for an unknown label.
     */
    public boolean closeDataChannel(String label) {
        LogUtils.i(TAG, "close DataChannel " + label);
        if (dataChannels.containsKey(label)) {
            LogUtils.i(TAG, "do close DataChannel " + label);
            DataChannel dataChannel = dataChannels.get(label);
            dataChannel.unregisterObserver();
            dataChannel.dispose();
            dataChannels.remove(label);
            return true;
        }
        return false;
    }

    /**
     * closed is set first, so data channel messages and other calls that arrive during teardown
     * are dropped. Teardown then runs: capturer, data channels, connection, sources, audio track,
     * texture helper, factory, and finally the engine's internal tracer.
     */
    public void stop() {
        LogUtils.w(TAG, "stop");
        closed.set(true);
        if (videoCapturer != null) {
            // Release the videoCapturer resources.
            try {
                // If stopCapture throws, dispose and the nulling are skipped and only a warning is
                // logged.
                videoCapturer.stopCapture();
                videoCapturer.dispose();
                videoCapturer = null;
            } catch (Exception e) {
                LogUtils.w(TAG, "stop() e:" + e.getMessage());
            }
        }
        for (Map.Entry<String, DataChannel> dataChannelEntry : dataChannels.entrySet()) {
            DataChannel dataChannel = dataChannelEntry.getValue();
            if (dataChannel != null) {
                // Unbind the observers registered in createDataChannelWithListener()
                dataChannel.unregisterObserver();
                dataChannel.dispose();
            }
        }
        dataChannels.clear();

        // An IllegalStateException from dispose is logged, and peerConnection then keeps its
        // reference.
        try {
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, "dispose PeerConnection error:" + e);
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (audioTrack != null) {
            audioTrack.dispose();
            audioTrack = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (peerConnectionFactory != null) {
            // AEC dump recording is stopped before the factory that owns it is disposed.
            peerConnectionFactory.stopAecDump();
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        // Ends the internal tracing that createPeerConnectionFactory enabled with
        // setEnableInternalTracer(true).
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    /**
     * Returns false when closed, without a connection, for an unknown or null-valued label, or
     * when the channel is not OPEN. Otherwise it returns the channel's own send result. The buffer
     * is sent with the binary flag false.
     */
    public boolean sendData(@NonNull ByteBuffer dataBuffer, String label) {
        if (closed.get()) {
            LogUtils.w(TAG, label + " send failed(closed).");
            return false;
        }
        if (peerConnection == null) {
            LogUtils.w(TAG, label + " send failed(null).");
            return false;
        }
        DataChannel dc = dataChannels.get(label);
        if (dc != null) {
            if (dc.state().equals(DataChannel.State.OPEN)) {
                return dc.send(new DataChannel.Buffer(dataBuffer, false));
            } else {
                LogUtils.w(TAG, "channel " + label + " state->" + dc.state());
            }
        } else {
            LogUtils.w(TAG, "DataChannel for label:" + label + " is not exites.");
        }
        return false;
    }

    /**
     * Silently does nothing after stop() or before start(); the callback is then never invoked.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        if (closed.get() || peerConnection == null) {
            return;
        }
        peerConnection.getStats(callback);
    }

    public void getStatsWithObserver(StatsObserver observer) {
        if (closed.get() || peerConnection == null) {
            return;
        }
        peerConnection.getStats(observer, null);
    }

    /**
     * 手动创建PeerConnection
     */
    private void createPeerConnection() {
        // No ICE servers are configured. The audio jitter buffer is capped at 20 packets with fast
        // accelerate on, all media share one transport (max bundle), and usePlanB selects Plan B
        // instead of Unified Plan semantics.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration peerConnectionConfig = new PeerConnection.RTCConfiguration(iceServers);
        peerConnectionConfig.audioJitterBufferMaxPackets = 20;
        peerConnectionConfig.audioJitterBufferFastAccelerate = true;
        peerConnectionConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        peerConnectionConfig.sdpSemantics = usePlanB ? PeerConnection.SdpSemantics.PLAN_B : PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // Most callbacks only log. Removed streams, added tracks and connection state changes are
        // forwarded to the observer under the class lock, and ICE candidates are not forwarded.
        peerConnection = peerConnectionFactory.createPeerConnection(peerConnectionConfig, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                LogUtils.i(TAG, "createPeerConnection.onSignalingChange->" + signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                LogUtils.i(TAG, "createPeerConnection.onIceConnectionChange->" + iceConnectionState);
                ReportManager.getInstance().reportLog("createPeerConnection.onIceConnectionChange->" + iceConnectionState);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
                LogUtils.i(TAG, "createPeerConnection.onIceConnectionReceivingChange->" + receiving);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                LogUtils.i(TAG, "createPeerConnection.onIceGatheringChange->" + iceGatheringState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                LogUtils.i(TAG, "createPeerConnection.onIceCandidate->" + iceCandidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                LogUtils.i(TAG, "createPeerConnection.onIceCandidatesRemoved->iceCandidates.size:" + Arrays.toString(iceCandidates));
            }

            @Override
            public void onAddStream(@NonNull MediaStream mediaStream) {
                LogUtils.i(TAG, "onAddStream->" + mediaStream.videoTracks + " " + mediaStream.audioTracks);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                LogUtils.i(TAG, "createPeerConnection.onRemoveStream->" + mediaStream);
                synchronized (PeerConnectionClient.class) {
                    if (observer != null) {
                        observer.onRemoveStream(mediaStream);
                    }
                }
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                LogUtils.i(TAG, "createPeerConnection.onDataChannel->" + dataChannel);
            }

            @Override
            public void onRenegotiationNeeded() {
                LogUtils.i(TAG, "createPeerConnection.onRenegotiationNeeded");
            }

            @Override
            public void onAddTrack(@NonNull RtpReceiver rtpReceiver, @NonNull MediaStream[] mediaStreams) {
                MediaStreamTrack track = rtpReceiver.track();
                LogUtils.i(TAG, "onAddTrack->" + rtpReceiver + " kind:" + track.kind() + " id:" + track.id() + "\n" +
                        "streams size->" + mediaStreams.length);
                synchronized (PeerConnectionClient.class) {
                    if (observer != null) {
                        observer.onAddTrack(rtpReceiver, mediaStreams);
                    }
                }
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                LogUtils.i(TAG, "createPeerConnection.onConnectionChange->" + newState);
                synchronized (PeerConnectionClient.class) {
                    if (observer != null) {
                        observer.onConnectionChange(newState);
                    }
                }
            }

            @Override
            public void onTrack(@NonNull RtpTransceiver rtpTransceiver) {
                LogUtils.i(TAG, "createPeerConnection.onTrack->" + rtpTransceiver);
                // Each new transceiver's receiver gets an observer that logs the media type and
                // mid when its first packet arrives.
                rtpTransceiver.getReceiver().SetObserver(new RtpReceiver.Observer() {
                    @Override
                    public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
                        LogUtils.i(TAG, "createPeerConnection.onFirstPacketReceived->" + mediaType + " " + rtpTransceiver.getMid());
                    }
                });
            }
        });
        // The default channels are created before the offer so they appear in it. They get no
        // state observer. A null channel would be stored as is; sendData and stop() treat that
        // null as absent.
        if (createDefaultChannels) {
            dataChannels.put(CHANNEL_CG_PUBLISHER, createDataChannel(CHANNEL_CG_PUBLISHER));
            dataChannels.put(CHANNEL_HB, createDataChannel(CHANNEL_HB));
            dataChannels.put(CHANNEL_ACK, createDataChannel(CHANNEL_ACK));
            dataChannels.put(CHANNEL_KM, createDataChannel(CHANNEL_KM));
            dataChannels.put(CHANNEL_CD, createDataChannel(CHANNEL_CD));
            dataChannels.put(CHANNEL_SVR, createDataChannel(CHANNEL_SVR));
        }
    }

    /**
     * Called only from setRemoteDescription after a remote offer has been set; the answer
     * constraints request voice activity detection.
     */
    private void createAnswer() {
        peerConnection.createAnswer(new AnswerObserver(this), createAnswerConstraints());
    }

    /**
     * Splits the SDP on CRLF and appends ";stereo=1" to the first line containing "a=fmtp:111",
     * leaving later matches untouched. For example, "a=fmtp:111 minptime=10" becomes "a=fmtp:111
     * minptime=10;stereo=1". Every line, including the last, is rejoined with a trailing CRLF.
     * Other classes reach it through addStereoToSdpOf.
     */
    @NonNull
    private String addStereoToSdp(@NonNull String sdpDescription) {
        String[] lines = sdpDescription.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].contains("a=fmtp:111")) {
                lines[i] += ";stereo=1";
                break;
            }
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    @Nullable
    private VideoCapturer createVideoCapturer() {
        // Uses the Camera2 enumerator when the device supports it, otherwise the Camera1
        // enumerator.
        return isCamera2Supported() ? findCapturer(new Camera2Enumerator(context)) : findCapturer(new Camera1Enumerator(true));
    }

    @Nullable
    private VideoCapturer findCapturer(@NonNull CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        if (frontFacing) {
            // Try to find a front facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        } else {
            // Try to find a back facing camera
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
        }
        LogUtils.w(TAG, "Desire camera not found, front:" + frontFacing);
        return null;
    }

    private boolean isCamera2Supported() {
        return Camera2Enumerator.isSupported(context);
    }

    /**
     * Both receive flags are mandatory, so the offer asks for remote audio and video whether or
     * not local tracks were added.
     */
    @NonNull
    private MediaConstraints createOfferConstraints() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        List<MediaConstraints.KeyValuePair> keyValuePairs = new ArrayList<>();
        keyValuePairs.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        keyValuePairs.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mediaConstraints.mandatory.addAll(keyValuePairs);
        return mediaConstraints;
    }

    @NonNull
    private MediaConstraints createAnswerConstraints() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        List<MediaConstraints.KeyValuePair> keyValuePairs = new ArrayList<>();
        keyValuePairs.add(new MediaConstraints.KeyValuePair("voiceActivityDetection", "true"));
        mediaConstraints.mandatory.addAll(keyValuePairs);
        return mediaConstraints;
    }

    /**
     * Scans the transceivers in order and returns the first receiver track that is a video track,
     * or null when there is none.
     */
    @Nullable
    private VideoTrack findRemoteVideoTrack() {
        for (RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (track instanceof VideoTrack) {
                return (VideoTrack) track;
            }
        }
        return null;
    }

    /**
     * Called on the engine's data channel callback through the observer registered in
     * createDataChannelWithListener. The observer gets the label and the raw message buffer.
     */
    private void onDataChannelMessage(@NonNull String label, @NonNull DataChannel.Buffer message) {
        // Messages that arrive after stop() are logged and dropped.
        if (closed.get()) {
            LogUtils.w(TAG, "onDataChannelMessage tag:" + label + " data:" + StandardCharsets.UTF_8.decode(message.data).toString() + " failed, PeerConnection is closed.");
            return;
        }
        if (peerConnection == null) {
            LogUtils.w(TAG, "onDataChannelMessage tag:" + label + " data:" + StandardCharsets.UTF_8.decode(message.data).toString() + " failed, pc is null.");
            return;
        }

        synchronized (PeerConnectionClient.class) {
            if (observer == null) {
                return;
            }
            observer.onDataChannelMessage(label, message.data);
        }
    }

    @Nullable
    private DataChannel createDataChannel(@NonNull String label) {
        return createDataChannelWithListener(label, null);
    }

    @Nullable
    private DataChannel createDataChannelWithListener(@NonNull String label, @Nullable DataChannelStateObserver stateObserver) {
        if (closed.get()) {
            LogUtils.e(TAG, "createDataChannel failed, peerConnection is closed.");
            return null;
        }
        if (peerConnection == null) {
            LogUtils.e(TAG, "createDataChannel failed, peerConnection is null");
            return null;
        }
        DataChannel.Init init = new DataChannel.Init();
        final DataChannel channel = peerConnection.createDataChannel(label, init);
        if (channel != null) {
            channel.registerObserver(new DataChannel.Observer() {
                private void dispatchState(DataChannel.State state) {
                    if (stateObserver != null) {
                        stateObserver.onDataChannelStateChanged(state);
                    }
                }

                @Override
                public void onBufferedAmountChange(long previousAmount) {
                }

                @Override
                public void onStateChange() {
                    try {
                        LogUtils.i(TAG, label + ".onStateChange " + channel.state());
                        ReportManager.getInstance().reportLog(label + ".onStateChange " + channel.state());
                        dispatchState(channel.state());
                    } catch (IllegalStateException e) {
                        LogUtils.i(TAG, label + " DataChannel has been disposed.");
                        dispatchState(DataChannel.State.CLOSED);
                    }
                }

                @Override
                public void onMessage(@NonNull DataChannel.Buffer buffer) {
                    try {
                        onDataChannelMessage(label, buffer);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "exception:" + e.getMessage() + " stack trace:" + Log.getStackTraceString(e));
                    }
                }
            });
        }
        // A channel that is already OPEN by the time the observer is registered may never raise
        // onStateChange for that state, so OPEN is reported directly here.
        if (stateObserver != null && channel != null
                && channel.state() == DataChannel.State.OPEN) {
            LogUtils.i(TAG, label + " is OPEN");
            stateObserver.onDataChannelStateChanged(DataChannel.State.OPEN);
        }
        return channel;
    }

    /**
     * Reaches into the engine by reflection: first the audio device module's audioOutput object,
     * then its audioTrack field, which is replaced by an AudioTrackWrapper around the original
     * Android track. Any step that fails is logged and leaves the original track in place.
     */
    private void replaceAudioTrack(AudioSampleCallback callback) {
        String webRtcAudioTrackClass = "org.twebrtc.audio.WebRtcAudioTrack";
        Object webRtcAudioTrackObj = ReflectUtils.getFieldValue(JavaAudioDeviceModule.class, "audioOutput", audioDeviceModule, 2);
        if (null == webRtcAudioTrackObj) {
            LogUtils.e(TAG, "get webRtcAudioTrack from JavaAudioDeviceModule failed");
            return;
        }
        Object audioTrack = ReflectUtils.getFieldValue(webRtcAudioTrackClass, "audioTrack", webRtcAudioTrackObj, 2);
        if (null == audioTrack) {
            LogUtils.e(TAG, "get audioTrack from WebRtcAudioTrack failed");
            return;
        }
        AudioTrackWrapper audioTrackWrapper = new AudioTrackWrapper((android.media.AudioTrack) audioTrack, callback);
        if (ReflectUtils.setFieldValue(webRtcAudioTrackClass, "audioTrack", webRtcAudioTrackObj, audioTrackWrapper, 2)) {
            LogUtils.i(TAG, "set audioTrackExt to WebRtcAudioTrack success");
        } else {
            LogUtils.e(TAG, "set audioTrackExt to WebRtcAudioTrack failed");
        }
    }

    /**
     * 手动创建PeerConnectionFactory
     */
    private PeerConnectionFactory createPeerConnectionFactory() {
        LogUtils.d(TAG, "create PeerConnectionFactory");
        VideoEncoderFactory encoderFactory = new VideoEncoderFactory(eglBase.getEglBaseContext(), true, false);

        VideoDecoderFactoryBase videoDecoderFactory;
        if (videoFrameBufferCallback != null) {
            LogUtils.i(TAG, "create FakeVideoDecoderFactory with VideoFrameBufferCallback");
            videoDecoderFactory = new FakeVideoDecoderFactory(videoFrameBufferCallback);
        } else if (useDefaultDecoder) {
            LogUtils.i(TAG, "create DefaultVideoDecoderFactory with EglBase " + eglBase);
            videoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
        } else {
            videoDecoderFactory = new SoftwareVideoDecoderFactory();
        }
        // Registering this client as video observer is what routes SEI data to onSEIReceived.
        videoDecoderFactory.setVideoObserver(this);
        videoDecoderFactory.setDecoderObserver(new VideoDecoder.DecoderObserver() {
            @Override
            public void onCreateSuccess(boolean hwCodec) {
                LogUtils.d(TAG, "onCreateSuccess hw:" + hwCodec);
            }

            @Override
            public void onCreateFailed() {
                LogUtils.d(TAG, "onCreateFailed");
            }

            @Override
            public void onInitResult(boolean hwCodec, VideoCodecStatus videoCodecStatus) {
                LogUtils.d(TAG, "onInitResult hwCodec:" + hwCodec + " videoCodecStatus:" + videoCodecStatus);
            }

            @Override
            public void onDecodeError(boolean hwCodec, VideoCodecStatus videoCodecStatus) {
                String err = "onDecodeError hwCodec:" + hwCodec + " videoCodecStatus:" + videoCodecStatus;
                LogUtils.d(TAG, err);
                ReportManager.getInstance().reportLog(err);
                // Decode failures are recorded as 1 for a hardware ERROR and 2 for a software
                // ERROR; a FALLBACK_SOFTWARE status records 3.
                if (videoCodecStatus == VideoCodecStatus.ERROR) {
                    ReportManager.getInstance().addKeyValueRecord(ReportKeys.decodeFailed,
                            hwCodec ? 1L : 2L);
                } else if (videoCodecStatus == VideoCodecStatus.FALLBACK_SOFTWARE) {
                    ReportManager.getInstance().addKeyValueRecord(ReportKeys.decodeFailed,
                            3L);
                }
            }
        });
        LogUtils.d(TAG, videoDecoderFactory.toString());
        String fieldTrials = "WebRTC-VideoJitterBufferMaxDelayMs/1000/" +
                "WebRTC-ForceFastRender/Enabled/" +
                "WebRTC-SEI-Callback/Enabled/";
        // 配置软件解码线程数
        if (softDecodingThread > 0) {
            fieldTrials += "WebRTC-SoftDecodingThread/" + softDecodingThread + "/";
        }
        // The decoder dump directory is only passed on when it exists and is writable
        if (!TextUtils.isEmpty(dumpDirectory)) {
            File dumpDir = new File(dumpDirectory);
            if (dumpDir.exists()) {
                if (dumpDir.canWrite()) {
                    // Slashes would split the field trial into extra parts, so "/sdcard/dump" is
                    // passed as ";sdcard;dump".
                    dumpDirectory = dumpDirectory.replace("/", ";");
                    fieldTrials += "WebRTC-DecoderDataDumpDirectory/" + dumpDirectory + "/";
                } else {
                    LogUtils.d(TAG, "dump stream path:" + dumpDirectory + " is cannot write.");
                }
            } else {
                LogUtils.d(TAG, "dump stream path:" + dumpDirectory + " is not exists.");
            }
        }
        // Enable low playout delay
        if (lowPlayoutDelay) {
            fieldTrials += "WebRTC-Video-Low-Playout-Delay/Enabled/";
        }
        LogUtils.i(TAG, "Initialize PeerConnectionFactory:" + fieldTrials);
        PeerConnectionFactory.InitializationOptions.Builder optionsBuilder = PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(fieldTrials)
                .setEnableInternalTracer(true);
        if (enableInjectableLogger) {
            Logging.Severity severity;
            // Verbose engine logging is enabled only when the SDK's Android log tag is loggable at
            // VERBOSE; otherwise the engine logs from INFO up.
            if (Log.isLoggable(LogTagConfig.getTagName(), Log.VERBOSE)) {
                severity = Logging.Severity.LS_VERBOSE;
            } else {
                severity = Logging.Severity.LS_INFO;
            }
            optionsBuilder.setInjectableLogger(injectableLogger, severity);
        }
        if (!TextUtils.isEmpty(nativeLibDir)) {
            optionsBuilder.setNativeLibraryLoader(new NativeLibraryLoader() {
                @Override
                public boolean load(String name) {
                    // Loads lib<name>.so from nativeLibDir, so name "foo" loads
                    // "<nativeLibDir>/libfoo.so". A link error returns false instead of throwing.
                    final String libPath = nativeLibDir + "/lib" + name + ".so";
                    LogUtils.d(TAG, "Loading lib: " + libPath);
                    try {
                        System.load(libPath);
                        return true;
                    } catch (UnsatisfiedLinkError e) {
                        LogUtils.e(TAG, "Failed to load native library: " + name + " " + e);
                        return false;
                    }
                }
            });
        }
        PeerConnectionFactory.initialize(optionsBuilder.createInitializationOptions());
        // Stereo output is on, and the track state callback is what triggers replaceAudioTrack
        // when playback starts.
        audioDeviceModule = (JavaAudioDeviceModule) JavaAudioDeviceModule.builder(context)
                // 配置AudioTrack是否使用立体声声音输出，如果设置为false，则为单声道
                .setUseStereoOutput(true)
                // 配置AudioTrack回调
                .setAudioTrackStateCallback(audioTrackStateCallback)
                .createAudioDeviceModule();
        return PeerConnectionFactory.builder()
                .setOptions(null)
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(videoDecoderFactory)
                .createPeerConnectionFactory();
    }

    @NonNull
    private MediaConstraints createAudioConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(ECHO_CANCELLATION_KEY, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUTO_GAIN_CONTROL_KEY, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(HIGHPASS_FILTER_KEY, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(NOISE_SUPPRESSION_KEY, "true"));
        return audioConstraints;
    }

    /**
     * The static accessors give package classes such as AnswerObserver access to private state.
     * getObserver takes no lock itself, so callers hold the class lock around the check and the
     * call.
     */
    public static PeerConnectionEvents getObserver(PeerConnectionClient client) {
        return client.observer;
    }

    public static PeerConnection getPeerConnection(PeerConnectionClient client) {
        return client.peerConnection;
    }

    /**
     * Exposes addStereoToSdp to other classes in the package.
     */
    public static String addStereoToSdpOf(PeerConnectionClient client, String sdpDescription) {
        return client.addStereoToSdp(sdpDescription);
    }

    /**
     * Receives connection and track changes, the outcome of local offer and answer handling, SEI
     * data and data channel messages. Methods invoked from this package's callbacks run while the
     * class-wide lock is held.
     */
    public interface PeerConnectionEvents {
        void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams);

        void onRemoveStream(final MediaStream stream);

        void onConnectionChange(PeerConnection.PeerConnectionState newState);

        void onSetRemoteDescriptionFailure(final String error);

        void onLocalOfferSet(boolean isDataChannelSdp, final String sdp);

        void onLocalOfferFailure();

        void onCreateLocalAnswerDescriptionFailure(final String error);

        void onSetLocalAnswerDescriptionFailure(final String error);

        void onLocalAnswerSet(final String sdp);

        void onSEIReceived(ByteBuffer sei);

        void onDataChannelMessage(@NonNull String label, @NonNull ByteBuffer buffer);
    }

    /**
     * Receives the state changes of a channel added through addDataChannel. A disposed channel is
     * reported as CLOSED.
     */
    public interface DataChannelStateObserver {
        void onDataChannelStateChanged(DataChannel.State state);
    }
}
