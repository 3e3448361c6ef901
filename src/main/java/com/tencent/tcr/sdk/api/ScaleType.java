/*
 * Three modes differing in whether the aspect ratio is kept and whether edges are cropped; for
 * example a 16:9 video in a 4:3 view is fitted with empty bands, cropped at the sides, or
 * stretched.
 */
package com.tencent.tcr.sdk.api;

/**
 * How the video is scaled into the render view.
 */
public enum ScaleType {
    SCALE_ASPECT_FIT, // Preserve the video aspect ratio and fits the video frame within SurfaceViewRenderer's bounds.
    SCALE_ASPECT_CROP, // Preserve the video aspect ratio and fills the video frame to SurfaceViewRenderer's bounds. Video content outside of the bounds is cropped.
    SCALE_ASPECT_FILL // Unconditionally fill the frame to SurfaceViewRenderer's bounds. The video aspect ratio is not preserved, and no cropping is performed.
}
