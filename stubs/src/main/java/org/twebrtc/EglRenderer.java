// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Renderer settings shared by the project's video views.
 */
public class EglRenderer {
    /**
     * How a frame fills a view: FIT keeps the whole frame (bars), CROP fills the view and cuts
     * the overflow, FILL stretches to the view.
     */
    public enum ScaleType {
        SCALE_FIT,
        SCALE_CROP,
        SCALE_FILL
    }

    private EglRenderer() {
    }
}
