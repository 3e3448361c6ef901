/*
 * Sends PCM data meant for playback to an AudioSampleCallback instead of the speaker. The
 * constructor builds a streaming-mode track with the source track's format and reports that format
 * to the callback once. Both write overloads feed the callback, and release frees both tracks.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.media.AudioTrack;

import androidx.annotation.NonNull;

import com.tencent.tcr.sdk.api.AudioSampleCallback;

import java.nio.ByteBuffer;

/**
 * AudioTrack包裹层，收集音频数据输出
 */
public class AudioTrackWrapper extends AudioTrack {
    private final AudioSampleCallback callback;
    private final AudioTrack sourceTrack;

    public AudioTrackWrapper(@NonNull final AudioTrack sourceTrack, final AudioSampleCallback callback) {
        super(sourceTrack.getStreamType(),
                sourceTrack.getSampleRate(),
                sourceTrack.getChannelConfiguration(),
                sourceTrack.getAudioFormat(),
                AudioTrack.getMinBufferSize(sourceTrack.getSampleRate(), sourceTrack.getChannelConfiguration(),
                        sourceTrack.getAudioFormat()),
                AudioTrack.MODE_STREAM
            );
        this.sourceTrack = sourceTrack;
        this.callback = callback;
        callback.onAudioFormat(sourceTrack.getAudioFormat(), sourceTrack.getChannelConfiguration(),
                sourceTrack.getSampleRate());
    }

    @Override
    public int write(@NonNull final byte[] audioData, final int offsetInBytes, final int sizeInBytes) {
        // The whole chunk is reported as written so the caller moves on; nothing is passed to the
        // superclass track.
        callback.onAudioData(audioData, offsetInBytes, sizeInBytes);
        return sizeInBytes;
    }

    @Override
    public int write(@NonNull final ByteBuffer audioData, final int sizeInBytes, final int writeMode) {
        // Reads from the backing array starting at arrayOffset and ignores writeMode, so only
        // array-backed buffers work here.
        return write(audioData.array(), audioData.arrayOffset(), sizeInBytes);
    }

    @Override
    public void release() {
        // The source track is used only for its format but is still a live AudioTrack, so it is
        // released together with this one.
        sourceTrack.release();
        super.release();
    }
}
