// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api.outputstream;

/**
 * Told of each frame an output stream renders.
 */
public interface RenderFrameListener {
    void onFrameRendered();
}
