// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * One audio or video media section (mid) of the connection and its receiver.
 */
public class RtpTransceiver {
    private final String mid;
    private final RtpReceiver receiver;

    RtpTransceiver(String mid, RtpReceiver receiver) {
        this.mid = mid;
        this.receiver = receiver;
    }

    public String getMid() {
        return mid;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    String kind() {
        return receiver.track().kind();
    }

    @Override
    public String toString() {
        return "RtpTransceiver[mid=" + mid + ", " + receiver + "]";
    }
}
