// Stand-in for the Monet super-resolution library (com.tencent.monet): a small Java replacement
// written for this project, no native code, no GL, no image work.
package com.tencent.monet.api.inputstream;

/**
 * The texture a renderer draws its frames into. Each frame it announces with onFrameAvailable
 * goes to the processor that loaded this texture's stream, while that processor runs.
 */
public class MonetSurfaceTexture {
    /**
     * Told of each frame drawn into the texture (set by the processor).
     */
    public interface OnFrameAvailableListener {
        void onFrameAvailable(MonetSurfaceTexture texture);
    }

    private volatile OnFrameAvailableListener listener;

    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        this.listener = listener;
    }

    /**
     * Announces one new frame in the texture; returns false when no processor takes frames from
     * it.
     */
    public boolean onFrameAvailable() {
        OnFrameAvailableListener target = listener;
        if (target == null) {
            return false;
        }
        target.onFrameAvailable(this);
        return true;
    }
}
