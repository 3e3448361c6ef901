// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Lists the codecs the local video can be sent with.
 */
public interface VideoEncoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
