// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * An audio track. The volume set here is kept with the track (0 = muted, 1 = unchanged); the
 * stand-in plays no sound, so nothing else uses it.
 */
public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    /**
     * Only stored here; WebRTC's setVolume applies it to the native track.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        return super.toString() + "{volume=" + volume + "}";
    }
}
