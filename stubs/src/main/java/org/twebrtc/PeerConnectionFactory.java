// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import android.content.Context;

import org.twebrtc.audio.JavaAudioDeviceModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes PeerConnections and local sources/tracks. initialize() must run once in the process
 * before the first factory is built; it may run again (each reconnect does), and then its
 * options replace the earlier ones.
 */
public class PeerConnectionFactory {
    /**
     * Network options of a factory (none in the stand-in).
     */
    public static class Options {
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;
        final NativeLibraryLoader nativeLibraryLoader;
        final Loggable injectableLogger;
        final Logging.Severity injectableLoggerSeverity;

        private InitializationOptions(Builder builder) {
            this.applicationContext = builder.applicationContext;
            this.fieldTrials = builder.fieldTrials;
            this.enableInternalTracer = builder.enableInternalTracer;
            this.nativeLibraryLoader = builder.nativeLibraryLoader;
            this.injectableLogger = builder.injectableLogger;
            this.injectableLoggerSeverity = builder.injectableLoggerSeverity;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;
            private NativeLibraryLoader nativeLibraryLoader;
            private Loggable injectableLogger;
            private Logging.Severity injectableLoggerSeverity;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            /**
             * "Name/Value/" pairs, e.g. "WebRTC-SEI-Callback/Enabled/".
             */
            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public Builder setNativeLibraryLoader(NativeLibraryLoader nativeLibraryLoader) {
                this.nativeLibraryLoader = nativeLibraryLoader;
                return this;
            }

            public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity severity) {
                this.injectableLogger = injectableLogger;
                this.injectableLoggerSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Builder {
        private Options options;
        private JavaAudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a "
                        + "PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(this);
        }
    }

    private static volatile InitializationOptions initializationOptions;
    private static volatile Map<String, String> fieldTrials = new HashMap<>();

    final Options options;
    final JavaAudioDeviceModule audioDeviceModule;
    final VideoEncoderFactory videoEncoderFactory;
    final VideoDecoderFactory videoDecoderFactory;
    private volatile boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        this.options = builder.options;
        this.audioDeviceModule = builder.audioDeviceModule;
        this.videoEncoderFactory = builder.videoEncoderFactory != null ? builder.videoEncoderFactory
                : new DefaultVideoEncoderFactory(null, false, false);
        this.videoDecoderFactory = builder.videoDecoderFactory != null ? builder.videoDecoderFactory
                : new SoftwareVideoDecoderFactory();
    }

    public static void initialize(InitializationOptions options) {
        Map<String, String> trials = new HashMap<>();
        String[] parts = options.fieldTrials == null ? new String[0] : options.fieldTrials.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            trials.put(parts[i], parts[i + 1]);
        }
        fieldTrials = trials;
        Logging.inject(options.injectableLogger, options.injectableLoggerSeverity);
        initializationOptions = options;
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "initialized, field trials: " + trials);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Ends the internal trace capture; the stand-in records no trace.
     */
    public static void stopInternalTracingCapture() {
    }

    /**
     * Shuts the internal tracer down; the stand-in records no trace.
     */
    public static void shutdownInternalTracer() {
    }

    /**
     * The value of a field trial given to initialize(), or null.
     */
    static String fieldTrial(String name) {
        return fieldTrials.get(name);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkNotDisposed();
        return new PeerConnection(this, rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    /**
     * The source argument is ignored and the track is built from its id alone, unlike WebRTC,
     * whose track is bound to that source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    /**
     * The source argument is ignored here too, unlike WebRTC, which creates the video track on the
     * given source.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id);
    }

    /**
     * Stops an AEC dump; the stand-in never writes one.
     */
    public void stopAecDump() {
    }

    /**
     * Only sets the flag that makes later create calls throw, whereas WebRTC also frees the native
     * factory here.
     */
    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
