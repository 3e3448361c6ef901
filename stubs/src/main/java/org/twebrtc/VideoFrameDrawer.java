// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import android.graphics.Matrix;
import android.opengl.GLES20;

/**
 * Draws VideoFrames with a GlDrawer. The stand-in's frames carry no pixels, so the frame texture
 * is a name with no contents; the drawer gets it with the frame's rotation (about the center)
 * followed by the caller's matrix, and a viewport of the rotated frame size at 0,0.
 */
public class VideoFrameDrawer {
    private int frameTexture;

    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer, Matrix additionalRenderMatrix) {
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (frameTexture == 0) {
            frameTexture = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        Matrix renderMatrix = new Matrix();
        renderMatrix.preTranslate(0.5f, 0.5f);
        renderMatrix.preRotate(frame.getRotation());
        renderMatrix.preTranslate(-0.5f, -0.5f);
        if (additionalRenderMatrix != null) {
            renderMatrix.preConcat(additionalRenderMatrix);
        }
        // Always drawRgb with a texture that holds no pixels; org.webrtc's VideoFrameDrawer picks
        // drawOes, drawRgb or drawYuv by the buffer type, uploading I420 planes first.
        drawer.drawRgb(frameTexture, toGlMatrix(renderMatrix), width, height, 0, 0, width, height);
    }

    public void release() {
        frameTexture = 0;
    }

    /**
     * The 3x3 android matrix as a 4x4 column-major GL matrix (z left unchanged).
     */
    private static float[] toGlMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], 0, v[Matrix.MPERSP_0],
                v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y], 0, v[Matrix.MPERSP_1],
                0, 0, 1, 0,
                v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y], 0, v[Matrix.MPERSP_2]};
    }
}
