/*
 * Groups the texture, framebuffer, drawers and flip matrix that RenderPipelineManager uses to draw
 * video frames off-screen.
 */
package com.tencent.tcr.xr.hide.graphics;

import android.graphics.Matrix;

import org.twebrtc.RendererCommon;
import org.twebrtc.VideoFrameDrawer;

public class RenderTarget {
    public final VideoFrameDrawer frameDrawer;

    public final RendererCommon.GlDrawer glDrawer;
    public final Texture texture;

    public final Framebuffer framebuffer;
    public final Matrix matrix;

    public RenderTarget(int w, int h) {
        matrix = new Matrix();
        // top left -> bottom left
        // RectString: LTRB, Texture: LTRB, we should flip top and bottom
        texture = new Texture( w, h);
        glDrawer = new FrameGlDrawer();
        frameDrawer = new VideoFrameDrawer();
        // The texture is created first because the framebuffer attaches its id.
        framebuffer = new Framebuffer(texture);
        matrix.reset();
        // Pre-operations apply last-added first, so a point is shifted by -0.5, flipped, then
        // shifted back: y 0 becomes 1 and y 0.25 becomes 0.75.
        matrix.preTranslate(0.5f, 0.5f);
        matrix.preScale(1.0f, -1.0f);
        matrix.preTranslate(-0.5f, -0.5f);
    }
}
