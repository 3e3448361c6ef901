/*
 * Quarter-turn rotations carrying their degree value; getValue returns the int, so ROTATION_270
 * gives 270, and toString its decimal text.
 */
package com.tencent.tcr.sdk.api;

import androidx.annotation.NonNull;

/**
 * toString gives the degrees as text, for example "90".
 */
public enum VideoRotation {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);
    private final int value;

    VideoRotation(int value) {
        this.value = value;
    }

    @Override
    @NonNull
    public String toString() {
        return Integer.toString(value);
    }

    public int getValue() {
        return value;
    }
}
