package com.tencent.tcr.sdk.api.config;

import com.tencent.tcr.sdk.api.AudioSampleCallback;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable snapshot of session settings, created only through Builder.build(). Every field is
 * final. The two callbacks are kept by reference, so the config shares the callback objects with
 * the caller.
 */
public class TcrSessionConfig {

    private final long connectTimeout;
    private final long idleThreshold;
    private final boolean enableAudioTrack;
    private final boolean enableVideoTrack;
    private final int localVideoWidth;
    private final int localVideoHeight;
    private final int localVideoFps;
    private final int localVideoBitrate;
    private final boolean localVideoFrontCamera;
    private final int lowFpsThresholdCount;
    private final int lowFpsThresholdDuration;

    private final VideoFrameBufferCallback mVideoFrameBufferCallback;
    private final AudioSampleCallback mAudioSampleCallback;
    private final boolean mEnableLowLegacyRendering; // low legacy mode for framebuffer
    private final TcrSession.Observer mObserver;
    private final Map<String, String> mClientSessionExtra;
    private final List<String> mBizChannels;

    /**
     * Copies each builder field once. A field added to Builder must also be copied here, or the
     * built config keeps the Java default (0, false or null). Later builder changes do not reach
     * an already built config.
     */
    private TcrSessionConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        idleThreshold = builder.idleThreshold;
        enableAudioTrack = builder.enableAudioTrack;
        lowFpsThresholdCount = builder.lowFpsThresholdCount;
        lowFpsThresholdDuration = builder.lowFpsThresholdDuration;
        enableVideoTrack = builder.enableVideoTrack;
        localVideoWidth = builder.localVideoWidth;
        localVideoHeight = builder.localVideoHeight;
        localVideoFps = builder.localVideoFps;
        localVideoBitrate = builder.localVideoBitrate;
        localVideoFrontCamera = builder.localVideoFrontCamera;
        mVideoFrameBufferCallback = builder.mVideoFrameBufferCallback;
        mAudioSampleCallback = builder.mAudioSampleCallback;
        mEnableLowLegacyRendering = builder.mEnableLowLegacyRendering;
        mObserver = builder.mObserver;
        mClientSessionExtra = Collections.unmodifiableMap(new HashMap<>(builder.mClientSessionExtra));
        mBizChannels = Collections.unmodifiableList(new ArrayList<>(builder.mBizChannels));
    }

    /**
     * Get builder
     *
     * @return {@code Builder}
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Config builder
     */
    public static class Builder {

        /**
         * The default connect timeout is 15000. The idle threshold default evaluates to 5 x 60 x
         * 1000 = 300000.
         */
        private long connectTimeout = 15000;
        private long idleThreshold = 5 * 60 * 1000;
        /**
         * Audio and local video default to off. Local video width, height, fps and bitrate stay 0
         * until enableLocalVideo is called.
         */
        private boolean enableAudioTrack;
        /**
         * Both low fps values stay -1 unless lowFpsThreshold is called, and that call always sets
         * the pair together.
         */
        private int lowFpsThresholdCount = -1;
        private int lowFpsThresholdDuration = -1;
        private boolean enableVideoTrack;
        private int localVideoWidth;
        private int localVideoHeight;
        private int localVideoFps;
        private int localVideoBitrate;
        private boolean localVideoFrontCamera;
        private VideoFrameBufferCallback mVideoFrameBufferCallback;
        private AudioSampleCallback mAudioSampleCallback;
        /**
         * Unlike the other fields this one is public, so it can be assigned directly as well as
         * through enableLowLegacyRendering.
         */
        public boolean mEnableLowLegacyRendering = false;
        private TcrSession.Observer mObserver;
        private final Map<String, String> mClientSessionExtra = new HashMap<>();
        private final List<String> mBizChannels = new ArrayList<>();

        /**
         * Set connect timeout.
         *
         * @param connectTimeout connect timeout value
         * @return {@link Builder}
         */
        public Builder connectTimeout(long connectTimeout) {
            // Stored as given, with no range check. Zero or negative values pass through to the
            // built config.
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Set idle threshold.
         *
         * @param idleThreshold idle threshold
         * @return {@link Builder}
         */
        public Builder idleThreshold(long idleThreshold) {
            this.idleThreshold = idleThreshold;
            return this;
        }

        /**
         * Enable audio track.
         *
         * @param enableAudioTrack audio track enable flag.
         * @return {@link Builder}
         */
        public Builder enableAudioTrack(boolean enableAudioTrack) {
            this.enableAudioTrack = enableAudioTrack;
            return this;
        }

        /**
         * Set video frame callback.
         *
         * @param videoFrameBufferCallback video frame buffer callback
         * @return {@link Builder}
         */
        public Builder setVideoFrameCallback(VideoFrameBufferCallback videoFrameBufferCallback) {
            mVideoFrameBufferCallback = videoFrameBufferCallback;
            return this;
        }

        /**
         * Set audio data callback.
         *
         * @param audioSampleCallback audio sample callback
         * @return {@link Builder}
         */
        public Builder setAudioSampleCallback(AudioSampleCallback audioSampleCallback) {
            mAudioSampleCallback = audioSampleCallback;
            return this;
        }

        /**
         * set low fps  threshold.
         *
         * @param lowFpsThresholdCount    low fps threshold count
         * @param lowFpsThresholdDuration low fps threshold duration
         * @return {@link Builder}
         */
        public Builder lowFpsThreshold(int lowFpsThresholdCount, int lowFpsThresholdDuration) {
            // Replaces both values at once with no validation. Passing -1 restores the default
            // state.
            this.lowFpsThresholdCount = lowFpsThresholdCount;
            this.lowFpsThresholdDuration = lowFpsThresholdDuration;
            return this;
        }

        /**
         * Set transmit local video regulations.
         *
         * @param enableVideoTrack  video track enable
         * @param localVideoWidth   video track width
         * @param localVideoHeight  video track height
         * @param localVideoFps     video track fps
         * @param localVideoBitrate video track bitrate
         * @param localVideoFrontCamera use front camera
         * @return {@link Builder}
         */
        public Builder enableLocalVideo(boolean enableVideoTrack, int localVideoWidth,
                int localVideoHeight, int localVideoFps, int localVideoBitrate,
                boolean localVideoFrontCamera) {
            // All six local video settings are overwritten together. Passing false for
            // enableVideoTrack still replaces the stored size, fps, bitrate and camera choice.
            this.enableVideoTrack = enableVideoTrack;
            this.localVideoWidth = localVideoWidth;
            this.localVideoHeight = localVideoHeight;
            this.localVideoFps = localVideoFps;
            this.localVideoBitrate = localVideoBitrate;
            this.localVideoFrontCamera = localVideoFrontCamera;
            return this;
        }

        /**
         * Enable low compatibility mode
         *
         * @param enableLowLegacyRendering low legacy rendering enable flag
         * @return {@link Builder}
         */
        public Builder enableLowLegacyRendering(boolean enableLowLegacyRendering) {
            mEnableLowLegacyRendering = enableLowLegacyRendering;
            return this;
        }

        /**
         * Set the session observer. A session created with an observer starts its init by itself
         * and reports TcrSession.Event.STATE_INITED with the client session.
         *
         * @param observer session event observer
         * @return {@link Builder}
         */
        public Builder observer(TcrSession.Observer observer) {
            mObserver = observer;
            return this;
        }

        /**
         * Add key/values to the client session JSON. A key the SDK writes itself (such as "sdp")
         * keeps the SDK's value.
         *
         * @param extra extra key/values
         * @return {@link Builder}
         */
        public Builder setClientSessionExtra(Map<String, String> extra) {
            mClientSessionExtra.clear();
            if (extra != null) {
                mClientSessionExtra.putAll(extra);
            }
            return this;
        }

        /**
         * Declare data channels, opened with the session's own channels, that
         * TcrSession.sendBizData() sends on.
         *
         * @param labels channel labels
         * @return {@link Builder}
         */
        public Builder setBizChannels(List<String> labels) {
            mBizChannels.clear();
            if (labels != null) {
                mBizChannels.addAll(labels);
            }
            return this;
        }

        /**
         * Build.
         *
         * @return {@link TcrSessionConfig}
         */
        public TcrSessionConfig build() {
            // May be called repeatedly. Each call snapshots the builder's current state, so one
            // builder can produce several configs.
            return new TcrSessionConfig(this);
        }
    }

    /**
     * Get connect timeout.
     *
     * @return connect timeout value
     */
    public long getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Get idle threshold.
     *
     * @return idle threshold
     */
    public long getIdleThreshold() {
        return idleThreshold;
    }

    /**
     * Get audio track enable flag.
     *
     * @return audio track enable flag.
     */
    public boolean isEnableAudioTrack() {
        return enableAudioTrack;
    }

    /**
     * @return low fps threshold count
     */
    public int getLowFpsThresholdCount() {
        return lowFpsThresholdCount;
    }

    /**
     * Returns -1 when lowFpsThreshold was never called on the builder.
     */
    public int getLowFpsThresholdDuration() {
        return lowFpsThresholdDuration;
    }

    /**
     * Get video track enable flag.
     *
     * @return video track enable flag.
     */
    public boolean isEnableVideoTrack() {
        return enableVideoTrack;
    }

    /**
     * Get local video width.
     *
     * @return local video width
     */
    public int getLocalVideoWidth() {
        return localVideoWidth;
    }

    /**
     * Get local video height.
     *
     * @return local video height
     */
    public int getLocalVideoHeight() {
        return localVideoHeight;
    }

    /**
     * Get local video fps.
     *
     * @return local video fps
     */
    public int getLocalVideoFps() {
        return localVideoFps;
    }

    /**
     * Whether to use the front camera.
     *
     * @return use front camera
     */
    public boolean isLocalVideoFrontCamera() {
        return localVideoFrontCamera;
    }

    /**
     * Get local bitrate.
     *
     * @return local bitrate
     */
    public int getLocalBitrate() {
        // Returns localVideoBitrate, even though the getter name drops "Video".
        return localVideoBitrate;
    }

    /**
     * get video frame buffer callback
     *
     * @return video frame buffer callback
     */
    public VideoFrameBufferCallback getVideoFrameBufferCallback() {
        return mVideoFrameBufferCallback;
    }

    public AudioSampleCallback getAudioSampleCallback() {
        return mAudioSampleCallback;
    }

    public boolean getEnableLowLegacyRendering() {
        return mEnableLowLegacyRendering;
    }

    public TcrSession.Observer getObserver() {
        return mObserver;
    }

    /**
     * Never null; empty when setClientSessionExtra was not called.
     */
    public Map<String, String> getClientSessionExtra() {
        return mClientSessionExtra;
    }

    /**
     * Never null; empty when setBizChannels was not called.
     */
    public List<String> getBizChannels() {
        return mBizChannels;
    }

    @Override
    public String toString() {
        // The callbacks are printed through their own toString, so the output depends on their
        // implementation.
        return "TcrSessionConfig{"
                + "connectTimeout=" + connectTimeout
                + ", idleThreshold=" + idleThreshold
                + ", enableAudioTrack=" + enableAudioTrack
                + ", enableVideoTrack=" + enableVideoTrack
                + ", localVideoWidth=" + localVideoWidth
                + ", localVideoHeight=" + localVideoHeight
                + ", localVideoFps=" + localVideoFps
                + ", localVideoBitrate=" + localVideoBitrate
                + ", localVideoFrontCamera=" + localVideoFrontCamera
                + ", lowFpsThresholdCount=" + lowFpsThresholdCount
                + ", lowFpsThresholdDuration=" + lowFpsThresholdDuration
                + ", mVideoFrameBufferCallback=" + mVideoFrameBufferCallback
                + ", mAudioSampleCallback=" + mAudioSampleCallback
                + ", mEnableLowLegacyRendering=" + mEnableLowLegacyRendering
                + ", mClientSessionExtra=" + mClientSessionExtra
                + ", mBizChannels=" + mBizChannels
                + '}';
    }
}
