// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Receives the report asked for with PeerConnection.getStats(RTCStatsCollectorCallback).
 */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
