// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Receives the frames of a video track (see VideoTrack.addSink).
 */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
