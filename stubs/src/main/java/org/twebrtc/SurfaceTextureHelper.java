// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Holds the texture a camera captures into. The stand-in captures nothing, so it only keeps its
 * name and shared context.
 */
public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;
    private volatile boolean disposed;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    /**
     * Only sets a flag; WebRTC's helper also quits its thread and frees its texture.
     */
    public void dispose() {
        disposed = true;
    }

    @Override
    public String toString() {
        return "SurfaceTextureHelper{" + threadName + ", " + sharedContext + (disposed ? ", disposed" : "") + "}";
    }
}
