/*
 * Formats a duration in seconds as unpadded hours, minutes and seconds.
 */
package com.tencent.tcr.sdk.plugin.utils;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DurationFormatter {
    @NonNull
    public static String format(long duration) {
        long hours = TimeUnit.SECONDS.toHours(duration);
        long minutes =
                TimeUnit.SECONDS.toMinutes(duration) - TimeUnit.SECONDS.toHours(duration) * 60;
        long seconds =
                TimeUnit.SECONDS.toSeconds(duration) - TimeUnit.SECONDS.toMinutes(duration) * 60;
        // For 3725 seconds: hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, giving "1:2:5".
        // Hours are not capped at 24.
        return String.format(Locale.ENGLISH, "%d:%d:%d", hours, minutes, seconds);
    }
}
