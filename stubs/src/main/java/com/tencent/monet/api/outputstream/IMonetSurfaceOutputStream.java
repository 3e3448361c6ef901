// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api.outputstream;

import android.view.Surface;

/**
 * The output of a processor: the surface results are rendered to, and a listener told of each
 * rendered frame.
 */
public interface IMonetSurfaceOutputStream {
    void setFrameRenderedListener(RenderFrameListener listener);

    /**
     * The surface to render to (null detaches it).
     */
    void updateSurface(Surface surface);
}
