// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * GL helpers. The stand-in makes no GL calls: texture names are handed out from a counter.
 */
public class GlUtil {
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(0);

    private GlUtil() {
    }

    /**
     * A new texture name (never 0) for the given target.
     */
    public static int generateTexture(int target) {
        // Target ignored; WebRTC's version generates, binds and configures a real GL texture.
        return NEXT_TEXTURE.incrementAndGet();
    }

    /**
     * Checks for a pending GL error; the stand-in issues no GL calls, so none can be pending.
     */
    public static void checkNoGLES2Error(String msg) {
    }
}
