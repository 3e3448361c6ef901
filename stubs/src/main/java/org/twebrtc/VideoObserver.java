// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.nio.ByteBuffer;

/**
 * Receives the SEI payloads of the remote video, with the id of the frame that carried them.
 * Delivered only while the field trial WebRTC-SEI-Callback is Enabled.
 */
public interface VideoObserver {
    void onSEIReceived(ByteBuffer sei, long historyFrameId);
}
