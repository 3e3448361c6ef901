// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.Random;

/**
 * Sends one local track (added with PeerConnection.addTrack). getParameters returns a copy that
 * takes effect through setParameters.
 */
public class RtpSender {
    private final MediaStreamTrack track;
    private final long ssrc;
    private RtpParameters parameters = new RtpParameters();
    private volatile boolean disposed;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        this.ssrc = 1 + (new Random().nextInt() & 0x7ffffffe);
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (disposed || parameters == null || parameters.encodings.size() != this.parameters.encodings.size()) {
            return false;
        }
        this.parameters = parameters.copy();
        return true;
    }

    /**
     * Only sets the flag that makes setParameters fail; WebRTC's sender also frees its native
     * sender.
     */
    public void dispose() {
        disposed = true;
    }

    MediaStreamTrack track() {
        return track;
    }

    long ssrc() {
        return ssrc;
    }
}
