// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Source of a local audio track (the microphone). The stand-in captures nothing.
 */
public class AudioSource {
    private final MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /**
     * Only sets a flag here; WebRTC's dispose frees the native source.
     */
    public void dispose() {
        disposed = true;
    }

    @Override
    public String toString() {
        return "AudioSource{" + constraints + (disposed ? ", disposed" : "") + "}";
    }
}
