// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api.inputstream;

/**
 * The input of a processor: a texture frames are queued into.
 */
public interface IMonetSurfaceInputStream {
    MonetSurfaceTexture getRenderObject();
}
