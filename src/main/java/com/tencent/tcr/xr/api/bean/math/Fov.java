/*
 * Field of view of one eye with four edges that can't change after construction; EyeInfo,
 * VideoFrame and the JSON events EyeEvent and InitEvent hold it.
 */
package com.tencent.tcr.xr.api.bean.math;

/**
 * Field of view of one eye: the angle of each of its four edges from the view direction, in
 * radians. Left and bottom are negative, right and top positive (e.g. left=-0.8, right=0.8).
 */
public class Fov {

    /**
     * The JSON events show these field names as their keys, so renaming one changes what is sent.
     */
    private final float left;
    private final float right;
    private final float top;
    private final float bottom;

    /**
     * Values are stored as given; a symmetric 90-degree view, for example, is left=-0.785,
     * right=0.785, top=0.785, bottom=-0.785.
     */
    public Fov(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }

    @Override
    public String toString() {
        return "Fov{" +
                "left=" + left +
                ", right=" + right +
                ", top=" + top +
                ", bottom=" + bottom +
                '}';
    }
}
