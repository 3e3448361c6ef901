/*
 * Holds the settings a session starts with. Callers get a Builder from builder(), chain setters
 * that each store one value and return the same Builder, then call build(), which copies every
 * builder field into final fields of a new config. Any value not set keeps the builder default.
 * Each build() captures the Builder's state at that moment, so later setter calls do not change a
 * config already built.
 */
package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;

/**
 * 会话启动配置
 * <p>
 * 构造时使用默认值，{@link Builder#build()}后该类属性将不可变。
 */
public class TcrSessionConfig {
    /**
     * Set only from the Builder, and 15000 when connectTimeout(long) is never called.
     */
    public final long connectTimeout;
    /**
     * 300000 when idleThreshold(long) is never called.
     */
    public final long idleThreshold;
    /**
     * Both low-fps values default to -1, and the only way to set them is together, through
     * Builder.lowFpsThreshold(int, int).
     */
    public final int lowFpsThresholdCount;
    public final int lowFpsThresholdDuration;

    /**
     * Null unless Builder.observer(...) was called.
     */
    public final TcrSession.Observer observer;

    /**
     * 视频帧数据回调
     */
    public final VideoFrameBufferCallback videoFrameBufferCallback;

    /**
     * 声音数据回调
     */
    public final AudioSampleCallback audioSampleCallback;

    /**
     * 是否优先启用低延时本地渲染
     */
    public final boolean enableLowLegacyRendering;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Private, so build() is the only way to get an instance; each line is a plain copy, so their
     * order does not matter.
     */
    private TcrSessionConfig(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.idleThreshold = builder.idleThreshold;
        this.lowFpsThresholdCount = builder.lowFpsThresholdCount;
        this.lowFpsThresholdDuration = builder.lowFpsThresholdDuration;

        this.videoFrameBufferCallback = builder.videoFrameBufferCallback;
        this.audioSampleCallback = builder.audioSampleCallback;

        this.enableLowLegacyRendering = builder.enableLowLegacyRendering;

        this.observer = builder.observer;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints every field except the observer; an unset callback prints as null through string
        // concatenation.
        return "TcrSessionConfig{" +
                "connectTimeout=" + connectTimeout +
                ", idleThreshold=" + idleThreshold +
                ", lowFpsThresholdCount=" + lowFpsThresholdCount +
                ", lowFpsThresholdDuration=" + lowFpsThresholdDuration +
                ", mVideoFrameBufferCallback=" + videoFrameBufferCallback +
                ", mAudioSampleCallback=" + audioSampleCallback +
                ",enableLowLegacyRendering=" + enableLowLegacyRendering +
                '}';
    }

    /**
     * Holds mutable state that build() does not reset, so one Builder can produce several configs,
     * each carrying whatever values were set before that call.
     */
    public static class Builder {
        /**
         * 默认连接超时 15s
         */
        private long connectTimeout = 15000L;
        /**
         * 默认无操作阈值 5min
         */
        private long idleThreshold = 300000L;
        /**
         * 低帧率阈值，默认 -1
         */
        private int lowFpsThresholdCount = -1;
        /**
         * Has no setter of its own: lowFpsThreshold writes it in the same call as the count, so
         * neither value can change alone.
         */
        private int lowFpsThresholdDuration = -1;

        private VideoFrameBufferCallback videoFrameBufferCallback;
        private AudioSampleCallback audioSampleCallback;
        private boolean enableLowLegacyRendering;

        private TcrSession.Observer observer;

        public Builder connectTimeout(long connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder idleThreshold(long idleThreshold) {
            this.idleThreshold = idleThreshold;
            return this;
        }

        /**
         * Example: lowFpsThreshold(3, 10) stores count 3 and duration 10; without this call both
         * stay at -1.
         */
        public Builder lowFpsThreshold(int lowFpsThresholdCount, int lowFpsThresholdDuration) {
            this.lowFpsThresholdCount = lowFpsThresholdCount;
            this.lowFpsThresholdDuration = lowFpsThresholdDuration;
            return this;
        }

        /**
         * 监听会话事件
         *
         * @see TcrSession.Observer
         *
         * @param observer 会话事件监听者
         * @return Builder
         */
        public Builder observer(TcrSession.Observer observer) {
            this.observer = observer;
            return this;
        }

        /**
         * 视频帧数据回调
         *
         * @see VideoFrameBufferCallback
         *
         * @param videoFrameBufferCallback 视频帧回调
         * @return Builder
         */
        public Builder videoFrameCallback(VideoFrameBufferCallback videoFrameBufferCallback) {
            this.videoFrameBufferCallback = videoFrameBufferCallback;
            return this;
        }

        /**
         * 音频数据回调
         *
         * @param audioSampleCallback 音频数据回调
         * @return Builder
         */
        public Builder audioSampleCallback(AudioSampleCallback audioSampleCallback) {
            this.audioSampleCallback = audioSampleCallback;
            return this;
        }

        /**
         * 是否优先启用低延时本地渲染
         *
         * @see TcrSessionConfig#enableLowLegacyRendering
         *
         * @param enableLowLegacyRendering 是否优先启用低延时本地渲染
         * @return Builder
         */
        public Builder enableLowLegacyRendering(boolean enableLowLegacyRendering) {
            this.enableLowLegacyRendering = enableLowLegacyRendering;
            return this;
        }

        /**
         * Creates a new object on every call and leaves the Builder unchanged, so calling build()
         * twice gives two distinct configs with the same values.
         */
        public TcrSessionConfig build() {
            return new TcrSessionConfig(this);
        }
    }
}
