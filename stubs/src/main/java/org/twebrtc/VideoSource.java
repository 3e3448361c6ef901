// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Source of a local video track; its capturer observer records whether capturing runs.
 */
public class VideoSource {
    private final boolean isScreencast;
    private volatile boolean capturing;
    private volatile boolean disposed;
    /**
     * Only records start and stop; org.webrtc's observer also passes each captured frame on to the
     * native source.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success && !disposed;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
        capturing = false;
    }

    @Override
    public String toString() {
        return "VideoSource{screencast=" + isScreencast + ", capturing=" + capturing + "}";
    }
}
