/*
 * Thin wrapper over RendererCore: every method forwards to it, and setSuperResolutionEnabled
 * supplies the surface of this view's holder as the output.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import android.content.Context;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.RendererCommon;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * SurfaceView that takes the remote video as a VideoSink and raises the renderer events: the first
 * frame once, and each change of the frame size or rotation. Super resolution renders into this
 * view's surface.
 */
public class SurfaceRenderer extends SurfaceView implements VideoSink {
    private static final String TAG = "[SurfaceRenderer]";
    private final RendererCore core;

    public SurfaceRenderer(Context context) {
        super(context);
        // The tag names this view type in the core's log lines.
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
        // The surface is read on each call, but if a resolver already exists the core keeps its
        // old surface and ignores this one.
        core.setSuperResolutionEnabled(enable, getHolder().getSurface());
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Called on whatever thread delivers frames; the core does the locking.
        core.onFrame(frame);
    }
}
