/*
 * Holds a head position and orientation as two float arrays; the references are kept as given, so
 * later changes to the caller's arrays show through.
 */
package com.tencent.tcr.xr.api.bean.math;

/**
 * Head pose reported by the headset.
 */
public class Pose {

    /**
     * Position {x, y, z} in meters.
     */
    public final float[] position;

    /**
     * Orientation as a unit quaternion {x, y, z, w}.
     */
    public final float[] orientation;

    public Pose(float[] position, float[] orientation) {
        this.position = position;
        this.orientation = orientation;
    }
}
