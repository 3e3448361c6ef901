// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Interfaces shared by video renderers.
 */
public class RendererCommon {
    /**
     * Events a renderer raises while it draws a track.
     */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        void onStats(int remoteSeatIndex, int frameRate, float avgFrameCost, long bytesRecv, long bytesSend);

        void onFrozenUpdated(boolean isFrozen);
    }

    /**
     * Draws a texture into the current framebuffer. VideoFrameDrawer calls drawRgb with the
     * frame's texture, a 4x4 column-major texture matrix, the frame size and the viewport.
     */
    public interface GlDrawer {
        void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                     int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void release();
    }

    private RendererCommon() {
    }
}
