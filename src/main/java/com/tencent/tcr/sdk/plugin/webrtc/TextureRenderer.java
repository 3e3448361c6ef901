/*
 * Forwards everything to a RendererCore and adds one piece of state: a Surface wrapped around this
 * view's SurfaceTexture. That Surface is the super resolution output and is released along with
 * it.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.RendererCommon;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * TextureView that takes the remote video as a VideoSink and raises the renderer events: the first
 * frame once, and each change of the frame size or rotation. Super resolution renders into this
 * view's texture once it is available.
 */
public class TextureRenderer extends TextureView implements VideoSink {
    private static final String TAG = "[TextureRenderer]";
    private final RendererCore core;
    // Made from this view's texture for super resolution, released when it is turned off.
    private Surface outputSurface;

    public TextureRenderer(Context context) {
        super(context);
        core = new RendererCore(TAG, context);
    }

    /**
     * Frames are dropped until this has run and after releaseRenderer.
     */
    public void initRenderer(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        core.init(sharedContext, rendererEvents);
    }

    public void releaseRenderer() {
        core.release();
        // The resolver is released first, then the surface it renders into, so the surface is
        // never freed while the resolver still holds it.
        releaseOutputSurface();
    }

    public void setScaleType(@NonNull EglRenderer.ScaleType scaleType) {
        core.setScaleType(scaleType);
    }

    /**
     * @param rotation degrees, 0, 90, 180 or 270
     */
    public void setVideoRotation(int rotation) {
        core.setVideoRotation(rotation);
    }

    public void setSuperResolutionEnabled(boolean enable) {
        SurfaceTexture texture = getSurfaceTexture();
        // If the texture is not yet available, the surface stays null and the core gets null as
        // its output surface.
        if (enable && outputSurface == null && texture != null) {
            outputSurface = new Surface(texture);
        }
        core.setSuperResolutionEnabled(enable, outputSurface);
        // If the core could not start a resolver, outputSurface stays allocated until a disable or
        // releaseRenderer frees it.
        if (!enable) {
            releaseOutputSurface();
        }
    }

    private void releaseOutputSurface() {
        if (outputSurface != null) {
            // Surface.release frees only the wrapper; the SurfaceTexture stays owned by the view.
            outputSurface.release();
            outputSurface = null;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        core.onFrame(frame);
    }
}
