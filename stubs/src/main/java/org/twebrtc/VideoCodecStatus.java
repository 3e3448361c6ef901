// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Result of a video decoder call.
 */
public enum VideoCodecStatus {
    OK,
    ERROR,
    FALLBACK_SOFTWARE
}
