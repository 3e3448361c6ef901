/*
 * Two cursor sizes, each overriding toString with a lower-case wire value, so LARGE gives "large".
 */
package com.tencent.tcr.sdk.api.config;

import androidx.annotation.NonNull;

/**
 * Style of the remote cursor. toString() is the style value sent on the "ack" channel.
 */
public enum CursorStyle {
    NORMAL {@Override public @NonNull String toString() { return "normal"; } },
    LARGE {@Override public @NonNull String toString() { return "large"; } },
}
