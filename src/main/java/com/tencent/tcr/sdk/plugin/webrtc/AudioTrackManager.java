/*
 * Every path that changes a track or a volume ends in applyVolume. It uses the stream's own value
 * when streamVolumes has one and the common volume otherwise. addTrack applies it at once, so a
 * track added after setVolume already plays at the chosen level, and start() applies it to all
 * tracks again. All state is guarded by the instance lock.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.twebrtc.AudioTrack;

/**
 * 远端音轨管理类
 * Keeps the remote audio tracks of one connection, keyed by the id of the stream each arrived in,
 * and applies the volumes the app sets. Volumes are kept across stop(), so the tracks of a
 * recreated connection get the same ones. Every method may be called from any thread.
 */
public class AudioTrackManager {
    private static final String TAG = "[AudioTrackManager]";

    private final Map<String, AudioTrack> tracks = new HashMap<>();
    // Volumes set for single streams, by stream id. They take the place of the common volume.
    private final Map<String, Float> streamVolumes = new HashMap<>();
    // Volume of every stream without its own, 1 = unchanged.
    private float volume = 1.0f;

    /**
     * Applies the volumes to every track added so far.
     */
    public synchronized void start() {
        LogUtils.i(TAG, "start, tracks:" + tracks.keySet());
        for (Map.Entry<String, AudioTrack> entry : tracks.entrySet()) {
            applyVolume(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Forgets the tracks, which belong to the closed connection. The volumes stay.
     */
    public synchronized void stop() {
        LogUtils.i(TAG, "stop, tracks:" + tracks.keySet());
        // Only the map is cleared; the tracks themselves are not disposed here.
        tracks.clear();
    }

    /**
     * A track added again under the same stream id replaces the earlier one.
     */
    public synchronized void addTrack(@NonNull AudioTrack track, @NonNull String streamId) {
        LogUtils.i(TAG, "addTrack stream:" + streamId + " track:" + track.id());
        tracks.put(streamId, track);
        applyVolume(streamId, track);
    }

    /**
     * Removes the track kept under this stream id, or else the track that has this track id.
     */
    public synchronized void removeTrack(String id) {
        if (tracks.remove(id) != null) {
            LogUtils.i(TAG, "removeTrack stream:" + id);
            return;
        }
        Iterator<Map.Entry<String, AudioTrack>> iterator = tracks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AudioTrack> entry = iterator.next();
            // The null check avoids calling equals on null. A null id that misses the map falls
            // through to the warning.
            if (id != null && id.equals(entry.getValue().id())) {
                LogUtils.i(TAG, "removeTrack stream:" + entry.getKey() + " track:" + id);
                // Removing through the iterator avoids a ConcurrentModificationException, and
                // return stops at the first match.
                iterator.remove();
                return;
            }
        }
        LogUtils.w(TAG, "removeTrack unknown id:" + id);
    }

    /**
     * Sets the volume of every stream that has no volume of its own.
     */
    public synchronized void setVolume(float volume) {
        LogUtils.i(TAG, "setVolume:" + volume);
        // Per-stream values stay in place, so setVolume(0.5f) after setVolume("a", 1f) still
        // leaves stream a at 1.
        this.volume = volume;
        for (Map.Entry<String, AudioTrack> entry : tracks.entrySet()) {
            applyVolume(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets the volume of one stream. Returns false, and keeps nothing, when no track of that stream
     * is known.
     */
    public synchronized boolean setVolume(String streamId, float volume) {
        AudioTrack track = tracks.get(streamId);
        if (track == null) {
            LogUtils.w(TAG, "setVolume unknown stream:" + streamId);
            return false;
        }
        LogUtils.i(TAG, "setVolume stream:" + streamId + " volume:" + volume);
        // A per-stream volume is recorded only for a known stream. It stays after that track is
        // removed, so a later track with the same stream id inherits it.
        streamVolumes.put(streamId, volume);
        applyVolume(streamId, track);
        return true;
    }

    private void applyVolume(String streamId, AudioTrack track) {
        Float streamVolume = streamVolumes.get(streamId);
        // Example: with a common volume of 0.5 and stream "a" set to 0.8, stream a plays at 0.8
        // and every other stream at 0.5.
        track.setVolume(streamVolume != null ? streamVolume : volume);
    }
}
