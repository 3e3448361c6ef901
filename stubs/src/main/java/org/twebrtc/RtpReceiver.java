// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Receives one remote track. Its observer hears once about the first media packet of the track:
 * right away when SetObserver comes after that packet, else when the packet arrives.
 */
public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType media_type);
    }

    private final MediaStreamTrack track;
    private final MediaStreamTrack.MediaType mediaType;
    private Observer observer;
    private boolean firstPacketReceived;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
        this.mediaType = track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void SetObserver(Observer observer) {
        boolean tell;
        synchronized (this) {
            this.observer = observer;
            tell = firstPacketReceived && observer != null;
        }
        if (tell) {
            observer.onFirstPacketReceived(mediaType);
        }
    }

    void onPacketReceived() {
        Observer target;
        synchronized (this) {
            if (firstPacketReceived) {
                return;
            }
            firstPacketReceived = true;
            target = observer;
        }
        if (target != null) {
            target.onFirstPacketReceived(mediaType);
        }
    }

    @Override
    public String toString() {
        return "RtpReceiver[" + track + "]";
    }
}
