// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import android.opengl.EGL14;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An EGL context holder. The stand-in creates no EGL context: each EglBase gets a distinct handle
 * number standing for its native context, and remembers the context it shares with.
 */
public class EglBase {
    /**
     * EGL config attributes for an RGBA8888 OpenGL ES 2 surface.
     */
    public static final int[] CONFIG_RGBA = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
    };

    /**
     * A context that other EglBases, renderers and decoders can share with.
     */
    public interface Context {
        /**
         * The native EGLContext handle (distinct per EglBase).
         */
        long getNativeHandle();
    }

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x7e100000L);

    private final Context context;
    private volatile boolean released;

    private EglBase(final Context sharedContext) {
        final long handle = NEXT_HANDLE.addAndGet(0x10);
        this.context = new Context() {
            @Override
            public long getNativeHandle() {
                return handle;
            }

            @Override
            public String toString() {
                return "EglBase.Context{handle=0x" + Long.toHexString(handle)
                        + (sharedContext != null ? ", shared=0x" + Long.toHexString(sharedContext.getNativeHandle()) : "") + "}";
            }
        };
    }

    public static EglBase create(Context sharedContext, int[] configAttributes) {
        if (configAttributes == null || configAttributes.length == 0
                || configAttributes[configAttributes.length - 1] != EGL14.EGL_NONE) {
            throw new IllegalArgumentException("EGL config attributes must end with EGL_NONE");
        }
        return new EglBase(sharedContext);
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        // Only sets a flag, so the context and its handle stay usable; WebRTC's release destroys
        // the EGL context and surface.
        released = true;
    }

    @Override
    public String toString() {
        return "EglBase{" + context + (released ? ", released" : "") + "}";
    }
}
