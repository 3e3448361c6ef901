// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * The library's log: lines at or above the injected severity go to the injected Loggable; without
 * one they are dropped.
 */
public class Logging {
    public enum Severity {
        LS_VERBOSE,
        LS_INFO,
        LS_WARNING,
        LS_ERROR,
        LS_NONE
    }

    private static volatile Loggable loggable;
    private static volatile Severity minSeverity = Severity.LS_NONE;

    private Logging() {
    }

    static void inject(Loggable injected, Severity severity) {
        minSeverity = severity != null ? severity : Severity.LS_INFO;
        loggable = injected;
    }

    static void log(Severity severity, String tag, String message) {
        Loggable target = loggable;
        // Dropped without a Loggable; the library instead writes such lines to its native or
        // java.util.logging output.
        if (target == null || minSeverity == Severity.LS_NONE || severity.ordinal() < minSeverity.ordinal()) {
            return;
        }
        target.onLogMessage(message, severity, tag);
    }
}
