/*
 * Implements the SDK render view on one of two WebRTC renderers, a SurfaceRenderer or a
 * TextureRenderer, chosen by the view type. The constructor initialises that renderer with the
 * session's EGL context and renderer event handler, and adds a debug overlay. It then re-applies
 * the scale type and rotation stored in the ViewPort singleton, so a new view starts with the last
 * settings. The scale, rotation and super-resolution setters write through to the renderer, and
 * scale and rotation also write to ViewPort. Each setter branches on the view type and casts
 * mRenderView to the renderer class that createRenderView builds for that type. A cursor child
 * view is created lazily and positioned by its layout margins.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.ScaleType;
import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.api.TcrRenderViewType;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.VideoRotation;
import com.tencent.tcr.sdk.hide.LogTagConfig;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.manager.DebugViewManager;
import com.tencent.tcr.sdk.plugin.webrtc.SurfaceRenderer;
import com.tencent.tcr.sdk.plugin.webrtc.TextureRenderer;

import org.twebrtc.EglRenderer;
import org.twebrtc.VideoSink;

/**
 * The class has no (Context, AttributeSet) constructor, so it can only be built in code, not
 * inflated from XML; the annotation silences that lint warning.
 */
@SuppressLint("ViewConstructor")
public class TcrRenderViewImpl extends TcrRenderView {

    private static final String TAG = "TcrRenderView";
    /**
     * Null until the first setCursorImage call; setCursorVisibility and setCursorPos do nothing
     * while it is null.
     */
    private View mCursor;
    // 超分是否已经开启
    private boolean mSREnable;
    // 首帧观察者
    private TcrRenderView.Observer mObserver;

    /**
     * The session must be a TcrSessionImpl, or the cast in the next step throws. The renderer is
     * initialised before the setters run, because they push scale and rotation straight into it.
     */
    public TcrRenderViewImpl(@NonNull Context context, TcrRenderViewType tcrRenderViewType, @NonNull TcrSession session) {
        super(context, tcrRenderViewType);

        // 初始化renderView
        initRenderer((TcrSessionImpl) session);
        // 初始化debugView
        initDebugView(context);

        // 设置默认videoScaleType
        ScaleType scaleType = ViewPort.getInstance().getScaleType();
        // Re-applies the stored scale: setVideoScaleType writes the same value back to ViewPort
        // and pushes it to the renderer. setVideoRotation below does the same for rotation and
        // also adds a Rotation entry to the debug info.
        setVideoScaleType(scaleType);
        // 设置默认rotation
        VideoRotation videoRotation = ViewPort.getInstance().getVideoRotation();
        setVideoRotation(videoRotation);
    }

    /**
     * Reads the session's mEglBase and mRendererEventHandler fields directly, so both must be set
     * on the session before a view is created.
     */
    private void initRenderer(@NonNull TcrSessionImpl session) {
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceRenderer) mRenderView).initRenderer(session.mEglBase.getEglBaseContext(), session.mRendererEventHandler);
        } else {
            ((TextureRenderer) mRenderView).initRenderer(session.mEglBase.getEglBaseContext(), session.mRendererEventHandler);
        }
    }

    /**
     * Each view creates its own overlay and binds it to the DebugViewManager singleton; its
     * visibility is read from LogTagConfig once, at creation.
     */
    private void initDebugView(Context context) {
        DebugViewManager.DebugView debugView = new DebugViewManager.DebugView(context);
        addView(debugView);
        DebugViewManager.getInstance().bindView(debugView);
        debugView.setVisibility(LogTagConfig.isDebugViewEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Any type other than SURFACE, including null, yields a TextureRenderer. Every other method
     * uses the same SURFACE-or-else split, which keeps their casts consistent with what is built
     * here.
     */
    @Override
    public View createRenderView(TcrRenderViewType renderViewType) {
        if (renderViewType == TcrRenderViewType.SURFACE) {
            return new SurfaceRenderer(getContext());
        } else {
            return new TextureRenderer(getContext());
        }
    }

    /**
     * Releases only the renderer; it does not call super and leaves the cursor and debug child
     * views attached.
     */
    @Override
    public void release() {
        LogUtils.d(TAG, "release " + TcrRenderViewImpl.this);

        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceRenderer) mRenderView).releaseRenderer();
        } else {
            ((TextureRenderer) mRenderView).releaseRenderer();
        }
    }

    @Override
    public void setVideoScaleType(@NonNull ScaleType scaleType) {
        LogUtils.d(TAG, "setScalingType:" + scaleType);
        ViewPort.getInstance().setScaleType(scaleType);

        // ViewPort has already stored the requested type, but the renderer changes only for the
        // three aspect values. Any other ScaleType is logged and skipped, even though ViewPort
        // still records it.
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            switch (scaleType) {
                case SCALE_ASPECT_FIT:
                    ((SurfaceRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                    break;
                case SCALE_ASPECT_CROP:
                    ((SurfaceRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_CROP);
                    break;
                case SCALE_ASPECT_FILL:
                    ((SurfaceRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                    break;
                default:
                    LogUtils.w(TAG, "cannot set:" + scaleType);
                    break;
            }
        } else {
            switch (scaleType) {
                case SCALE_ASPECT_FIT:
                    ((TextureRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                    break;
                case SCALE_ASPECT_CROP:
                    ((TextureRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_CROP);
                    break;
                case SCALE_ASPECT_FILL:
                    ((TextureRenderer) mRenderView).setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                    break;
                default:
                    LogUtils.w(TAG, "cannot set:" + scaleType);
                    break;
            }
        }
    }

    /**
     * Changes only the enabled flag held by DebugViewManager; the overlay visibility set in
     * initDebugView is not touched here.
     */
    @Override
    public void showDebugView(boolean enable) {
        DebugViewManager.getInstance().setDebugViewEnabled(enable);
    }

    /**
     * rotation must be non-null, since toString and getValue are called on it. The renderer
     * receives the enum's numeric getValue form.
     */
    @Override
    public void setVideoRotation(VideoRotation rotation) {
        LogUtils.i(TAG, "setVideoRotation " + rotation);
        ViewPort.getInstance().setVideoRotation(rotation);
        DebugViewManager.getInstance().addInfo("Rotation", rotation.toString());

        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceRenderer) mRenderView).setVideoRotation(rotation.getValue());
        } else {
            ((TextureRenderer) mRenderView).setVideoRotation(rotation.getValue());
        }
    }

    /**
     * The cast succeeds only if the renderer class built by createRenderView implements VideoSink.
     */
    public VideoSink getVideoSink() {
        return (VideoSink) mRenderView;
    }

    /**
     * set cursor image
     *
     * @param bitmap input cursor's bitmap
     * @param size   input cursor size
     */
    @Override
    public void setCursorImage(Bitmap bitmap, int size) {
        // The first call creates the cursor as a square child of size×size pixels, added after the
        // existing children; later calls only resize it. Example: size 32 gives a 32×32 view, and
        // a later call with 48 resizes that same view to 48×48.
        if (mCursor == null) {
            LogUtils.d(TAG, "add Cursor to RenderView[" + size + "]");
            mCursor = new View(getContext());

            FrameLayout.LayoutParams layoutParams = new LayoutParams(size, size);

            mCursor.setLayoutParams(layoutParams);
            addView(mCursor);
        } else {
            LayoutParams layoutParams = (LayoutParams) mCursor.getLayoutParams();
            layoutParams.width = size;
            layoutParams.height = size;
            mCursor.setLayoutParams(layoutParams);
        }

        // The bitmap is set as the view's background, so it is stretched to fill the size×size
        // square.
        mCursor.setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * control whether cursor should be visible
     *
     * @param visible whether cursor should be visible
     */
    @Override
    public void setCursorVisibility(boolean visible) {
        if (mCursor != null) {
            // GONE rather than INVISIBLE, so a hidden cursor takes no layout space.
            mCursor.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * set cursor position in renderView
     *
     * @param x cursor position x
     * @param y cursor position y
     */
    @Override
    public void setCursorPos(int x, int y) {
        // Margins are offsets from this view's top-left corner, so (x, y) places the cursor's
        // top-left corner.
        if (mCursor != null) {
            ((LayoutParams) mCursor.getLayoutParams()).leftMargin = x;
            ((LayoutParams) mCursor.getLayoutParams()).topMargin = y;
            // Passing back the same params object makes the view request a layout, which applies
            // the new margins.
            mCursor.setLayoutParams(mCursor.getLayoutParams());
        }
    }

    /**
     * 启用视频超分
     *
     * @param enable 是否启用
     */
    @Override
    public void enableSuperResolution(boolean enable) {
        // Below API 21 the method returns before mSREnable changes, so PerfValue.getFps keeps
        // reporting googFrameRateOutput.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.w(TAG, "The minimum super resolution only support to android 21 version");
            return;
        }
        // The flag is set before the renderer call; PerfValue.getFps reads it through isSREnable
        // to decide which frame rate to report.
        mSREnable = enable;
        if (mTcrRenderViewType == TcrRenderViewType.SURFACE) {
            ((SurfaceRenderer) mRenderView).setSuperResolutionEnabled(enable);
        } else {
            ((TextureRenderer) mRenderView).setSuperResolutionEnabled(enable);
        }
    }

    /**
     * A later call replaces the earlier observer, and passing null clears it.
     */
    @Override
    public void setObserver(TcrRenderView.Observer observer) {
        mObserver = observer;
    }

    /**
     * Read by RendererEventHandler when the first frame is drawn.
     */
    public TcrRenderView.Observer getObserver() {
        return mObserver;
    }

    public boolean isSREnable() {
        return mSREnable;
    }
}
