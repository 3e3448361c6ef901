// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc.audio;

import android.content.Context;

/**
 * The audio device module of a PeerConnectionFactory. Its playout side (audioOutput) receives the
 * audio the far end sends: the first audio packet starts playout (an android AudioTrack that is
 * written but never played, and AudioTrackStateCallback.onWebRtcAudioTrackStart), later packets
 * are written to that AudioTrack, and the end of the connection stops it.
 */
public class JavaAudioDeviceModule {
    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static class Builder {
        private final Context context;
        private boolean useStereoOutput;
        private AudioTrackStateCallback audioTrackStateCallback;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback audioTrackStateCallback) {
            this.audioTrackStateCallback = audioTrackStateCallback;
            return this;
        }

        /**
         * Builds only a playout side; org.webrtc's builder also creates the recording side
         * (WebRtcAudioRecord) and the native module.
         */
        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(
                    new WebRtcAudioTrack(context, useStereoOutput, audioTrackStateCallback));
        }
    }

    private final WebRtcAudioTrack audioOutput;

    private JavaAudioDeviceModule(WebRtcAudioTrack audioOutput) {
        this.audioOutput = audioOutput;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Plays one received audio payload (PCM16 at 48 kHz), starting playout on the first one. For
     * the stand-in's PeerConnection.
     */
    public void playout(byte[] payload) {
        audioOutput.write(payload);
    }

    /**
     * Ends playout, if it started. For the stand-in's PeerConnection.
     */
    public void stopPlayout() {
        audioOutput.stop();
    }
}
