// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Receives the library's log lines once injected through
 * PeerConnectionFactory.InitializationOptions.Builder.setInjectableLogger.
 */
public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
