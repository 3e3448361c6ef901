// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * A capturer that reads a camera.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Camera events (opening, errors); the stand-in's camera raises none.
     */
    interface CameraEventsHandler {
    }
}
