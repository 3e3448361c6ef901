/*
 * Three mouse buttons whose toString values are the wire event types; name() still returns LEFT,
 * RIGHT or MIDDLE, so toString is the one to send.
 */
package com.tencent.tcr.sdk.api.config;

import androidx.annotation.NonNull;

/**
 * Remote mouse buttons. toString() is the event type sent on the "km" channel, named like the
 * "mousescroll" type the wheel uses.
 */
public enum MouseKey {
    LEFT {@Override public @NonNull String toString() { return "mouseleft"; } },
    RIGHT {@Override public @NonNull String toString() { return "mouseright"; } },
    MIDDLE {@Override public @NonNull String toString() { return "mousemiddle"; } },
}
