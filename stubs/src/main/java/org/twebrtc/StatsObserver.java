// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Receives the legacy stats asked for with PeerConnection.getStats(StatsObserver, track).
 */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
