// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * The playout side of JavaAudioDeviceModule. audioTrack is read on every write, so an AudioTrack
 * put into that field (the project swaps in a wrapper by reflection) receives the later writes.
 */
class WebRtcAudioTrack {
    private static final int SAMPLE_RATE = 48000;

    private final Context context;
    private final boolean stereo;
    private final JavaAudioDeviceModule.AudioTrackStateCallback stateCallback;
    private volatile AudioTrack audioTrack;
    private boolean started;
    private boolean unavailable;

    WebRtcAudioTrack(Context context, boolean stereo, JavaAudioDeviceModule.AudioTrackStateCallback stateCallback) {
        this.context = context;
        this.stereo = stereo;
        this.stateCallback = stateCallback;
    }

    synchronized void write(byte[] payload) {
        // Playout starts on the first write; in org.webrtc native code starts it through
        // initPlayout and startPlayout.
        if (!started && (unavailable || !start())) {
            return;
        }
        AudioTrack track = audioTrack;
        if (track != null && payload.length > 0) {
            try {
                // Non-blocking write to a track that is never played; org.webrtc's playout thread
                // calls play() and writes each 10 ms chunk with WRITE_BLOCKING.
                track.write(ByteBuffer.wrap(payload), payload.length, AudioTrack.WRITE_NON_BLOCKING);
            } catch (RuntimeException e) {
                // a failing AudioTrack drops this payload only
            }
        }
    }

    synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        if (stateCallback != null) {
            stateCallback.onWebRtcAudioTrackStop();
        }
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track != null) {
            try {
                track.release();
            } catch (RuntimeException e) {
                // already released
            }
        }
    }

    @SuppressWarnings("deprecation")
    private boolean start() {
        int channelConfig = stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int tenMsBytes = SAMPLE_RATE / 100 * 2 * (stereo ? 2 : 1);
        try {
            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4 * tenMsBytes), AudioTrack.MODE_STREAM);
        } catch (Throwable e) {
            // no audio output on this host: playout never starts
            audioTrack = null;
            unavailable = true;
            return false;
        }
        started = true;
        if (stateCallback != null) {
            stateCallback.onWebRtcAudioTrackStart();
        }
        return true;
    }

    @Override
    public String toString() {
        return "WebRtcAudioTrack{stereo=" + stereo + ", started=" + started + ", context=" + context + "}";
    }
}
