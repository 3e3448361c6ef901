/*
 * Frame bookkeeping shared by the two renderer views. Under the instance lock, onFrame reads the
 * event target and compares the frame's rotated size and rotation with the last ones; after
 * leaving the lock it raises onFirstFrameRendered and onFrameResolutionChanged. init arms the core
 * and resets the remembered size, and release disarms it and frees any super resolver.
 * setSuperResolutionEnabled creates or frees the resolver, whose surface texture is signalled once
 * per frame.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.impl.MonetSuperResolver;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.RendererCommon;
import org.twebrtc.VideoFrame;

/**
 * What SurfaceRenderer and TextureRenderer share: the renderer events and super resolution through
 * MonetSuperResolver (TcrSessionImpl's setRenderer() sink uses it for the events too). Frames are
 * taken from any thread; the events are raised on that thread, as a render thread would. The
 * frames carry no pixels, so nothing is drawn.
 */
public final class RendererCore {
    private final String tag;
    private final Context context;
    // Set by init, cleared by release; frames that arrive without it are dropped.
    @Nullable
    private RendererCommon.RendererEvents rendererEvents;
    private boolean firstFrameRendered;
    // Size and rotation of the last frame, rotated as shown.
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;
    @Nullable
    private MonetSuperResolver superResolver;

    public RendererCore(@NonNull String tag, @NonNull Context context) {
        this.tag = tag;
        this.context = context;
    }

    /**
     * A renderer initialised again reports its next frame as the first one.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        LogUtils.i(tag, "initRenderer eglContext:" + sharedContext);
        rendererEvents = events;
        firstFrameRendered = false;
        // Zeroing these makes the first frame after init report a resolution change, unless that
        // frame is 0x0 with rotation 0.
        rotatedFrameWidth = 0;
        rotatedFrameHeight = 0;
        frameRotation = 0;
    }

    synchronized void release() {
        LogUtils.i(tag, "releaseRenderer");
        // Only the events are dropped; the remembered size is kept until the next init resets it.
        rendererEvents = null;
        releaseSuperResolver();
    }

    /**
     * Nothing is drawn, so the scale type only matters to ViewPort, which TcrRenderViewImpl sets.
     */
    void setScaleType(@NonNull EglRenderer.ScaleType scaleType) {
        LogUtils.d(tag, "setScaleType:" + scaleType);
    }

    /**
     * Nothing is drawn, so the rotation only matters to ViewPort, which TcrRenderViewImpl sets.
     */
    void setVideoRotation(int rotation) {
        LogUtils.d(tag, "setVideoRotation:" + rotation);
    }

    /**
     * Turning it on starts a MonetSuperResolver that renders into outputSurface; turning it off
     * releases it.
     */
    synchronized void setSuperResolutionEnabled(boolean enable, @Nullable Surface outputSurface) {
        LogUtils.i(tag, "setSuperResolutionEnabled:" + enable);
        if (!enable) {
            releaseSuperResolver();
            return;
        }
        // A second enable keeps the existing resolver and ignores the new surface.
        if (superResolver != null) {
            return;
        }
        MonetSuperResolver resolver = new MonetSuperResolver();
        resolver.init(context);
        // init can leave either part null. The half-built resolver is then released and
        // superResolver stays null, so frames go on without it.
        if (resolver.surfaceTexture == null || resolver.outputStream == null) {
            LogUtils.w(tag, "super resolution not available");
            resolver.release();
            return;
        }
        // The surface may be null here, since TextureRenderer has one only once its texture
        // exists; it is handed to the output stream as is.
        resolver.outputStream.updateSurface(outputSurface);
        superResolver = resolver;
    }

    public void onFrame(@NonNull VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first = false;
        boolean resolutionChanged = false;
        synchronized (this) {
            // Copied to a local so the callbacks below still have a target if release() runs after
            // the lock is left.
            events = rendererEvents;
            if (events == null) {
                return;
            }
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                first = true;
            }
            // Rotation counts too: the same rotated size at 0 and then 180 degrees still raises a
            // change.
            if (rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation()) {
                rotatedFrameWidth = frame.getRotatedWidth();
                rotatedFrameHeight = frame.getRotatedHeight();
                frameRotation = frame.getRotation();
                resolutionChanged = true;
            }
            if (superResolver != null) {
                // Called under the lock so release() cannot null the resolver between the check
                // and this call.
                superResolver.surfaceTexture.onFrameAvailable();
            }
        }
        // The events are raised outside the lock, so listener work does not hold up other callers
        // of this instance.
        if (first) {
            LogUtils.i(tag, "first frame rendered");
            events.onFirstFrameRendered();
        }
        if (resolutionChanged) {
            // Like WebRTC's renderers, the size is the frame's before its rotation.
            boolean swapped = frame.getRotation() % 180 != 0;
            // Example: a frame with rotated size 720x1280 and rotation 90 reports width 1280,
            // height 720 and rotation 90.
            int width = swapped ? frame.getRotatedHeight() : frame.getRotatedWidth();
            int height = swapped ? frame.getRotatedWidth() : frame.getRotatedHeight();
            LogUtils.i(tag, "frame resolution " + width + "x" + height + " rotation:" + frame.getRotation());
            events.onFrameResolutionChanged(width, height, frame.getRotation());
        }
    }

    private void releaseSuperResolver() {
        // The null check lets both release and disable call this any number of times.
        if (superResolver != null) {
            superResolver.release();
            superResolver = null;
        }
    }
}
