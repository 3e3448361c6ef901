/*
 * Hosts a render view from the subclass factory, filling this layout, and an optional cursor view
 * added later on top of it. The touch listener passed to setOnTouchListener is also stored, so
 * handleMotion can forward events to it and the pinch methods can reach its PcZoomHandler. The
 * pinch methods act only when that listener is a PcTouchHandler, so it must be set first. Each
 * layout pass that changes the bounds pushes the new size to the ViewPort singleton. The cursor
 * methods do nothing until setCursorImage has created the cursor.
 */
package com.tencent.tcr.sdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.view.PcZoomHandler;
import com.tencent.tcr.sdk.hide.ViewPort;

/**
 * An abstract tcr render view.
 */

public abstract class TcrRenderView extends FrameLayout {
    private static final String TAG = "TcrRenderView";

    /**
     * Added as the first child, so any cursor added afterwards draws above it.
     */
    public final View mRenderView;
    public final TcrRenderViewType mTcrRenderViewType;

    /**
     * Null until setOnTouchListener runs; handleMotion then returns early, and the pinch methods
     * only log a warning because instanceof is false for null.
     */
    private View.OnTouchListener mOnTouchListener;

    /**
     * Created lazily by setCursorImage and never removed; null means no cursor exists yet.
     */
    private View mCursor;

    public TcrRenderView(@NonNull Context context, TcrRenderViewType tcrRenderViewType) {
        super(context);
        mTcrRenderViewType = tcrRenderViewType;
        // This abstract call runs inside the constructor, before subclass field initializers, and
        // must not return null because the result is used at once.
        mRenderView = createRenderView(tcrRenderViewType);
        mRenderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRenderView.setFocusable(false);
        addView(mRenderView);
    }

    public abstract View createRenderView(TcrRenderViewType type);

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
        mOnTouchListener = l;
    }

    /**
     * Always passes true, so the listener receives a copy mapped into this view's unscaled space
     * rather than the raw event.
     */
    public void handleMotion(MotionEvent event) {
        handleMotionInternal(true, event);
    }

    private void handleMotionInternal(boolean transform, MotionEvent event) {
        if (mOnTouchListener == null) {
            return;
        }

        if (transform) {
            MotionEvent touchEvent = duplicate(event);
            mOnTouchListener.onTouch(this, touchEvent);
            // The copy is recycled as soon as onTouch returns, so the listener must not keep a
            // reference to it.
            touchEvent.recycle();
        } else {
            mOnTouchListener.onTouch(this, event);
        }
    }

    /**
     * Convert raw event to transform event.
     * @param event raw event
     * @return trans event
     */
    private MotionEvent duplicate(MotionEvent event) {
        MotionEvent ret = MotionEvent.obtain(event);
        Matrix inverse = new Matrix();
        // If the matrix is not invertible, invert returns false and leaves the identity, so the
        // event passes through unmapped. For example, with scaleX 2 and the pivot at 0,0, a raw x
        // of 200 maps to 100.
        this.getMatrix().invert(inverse);
        ret.transform(inverse);
        return ret;
    }

    /**
     * Release resources for tcr render view.
     */
    public abstract void release();

    /**
     * Sets the preset video rotation mode.
     *
     * @param rotation The video rotation mode.
     */
    public abstract void setVideoRotation(VideoRotation rotation);

    /**
     * Sets the preset video scale method.
     *
     * @param scaleType The scale method of video .
     */
    public abstract void setVideoScaleType(@NonNull ScaleType scaleType);

    public void enablePinch(boolean enable) {
        if (!(mOnTouchListener instanceof PcTouchHandler)) {
            LogUtils.w(TAG, "enablePinch() only support PcTouchHandler");
            return;
        }

        // Switches pinch scaling only, with PcZoomHandler's default range of 1 to 5.
        if (enable) {
            ((PcTouchHandler) mOnTouchListener).enableScaling(1.0f, 5.0f);
        } else {
            ((PcTouchHandler) mOnTouchListener).disableScaling();
        }
    }

    public void setOnPinchListener(PcZoomHandler.ZoomListener onPinchListener) {
        if (!(mOnTouchListener instanceof PcTouchHandler)) {
            LogUtils.w(TAG, "setOnPinchListener() only support PcTouchHandler");
            return;
        }

        // A null handler is only logged at debug level, and the listener is left unchanged.
        PcZoomHandler scalingHandler = ((PcTouchHandler) mOnTouchListener).getScalingHandler();
        if (scalingHandler == null) {
            LogUtils.d(TAG, "setOnPinchListener() scalingHandler=null");
            return;
        }

        scalingHandler.setZoomListener(onPinchListener);
    }

    public void setPinchOffset(Rect offset) {
        if (!(mOnTouchListener instanceof PcTouchHandler)) {
            LogUtils.w(TAG, "setPinchOffset() only support PcTouchHandler");
            return;
        }

        PcZoomHandler scalingHandler = ((PcTouchHandler) mOnTouchListener).getScalingHandler();
        if (scalingHandler == null) {
            LogUtils.d(TAG, "setPinchOffset() scalingHandler=null");
            return;
        }

        scalingHandler.setZoomOffset(offset);
    }

    public void resetView() {
        if (!(mOnTouchListener instanceof PcTouchHandler)) {
            LogUtils.w(TAG, "resetView() only support PcTouchHandler");
            return;
        }

        PcZoomHandler scalingHandler = ((PcTouchHandler) mOnTouchListener).getScalingHandler();
        if (scalingHandler == null) {
            LogUtils.d(TAG, "resetView() scalingHandler=null");
            return;
        }

        scalingHandler.resetZoom();
    }

    public abstract void showDebugView(boolean enable);

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skips layout passes that did not change the bounds, so ViewPort is updated only on a
        // real resize.
        if (changed) {
            LogUtils.v(TAG, "onLayout");
            ViewPort.getInstance().setViewSize(getWidth(), getHeight());
        }
    }

    public void setCursorVisibility(boolean visible) {
        if (mCursor != null) {
            mCursor.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The size sets both width and height, giving a square cursor. On later calls the existing
     * params are reused, which keeps the margins that setCursorPos stored.
     */
    public void setCursorImage(Bitmap bitmap, int size) {
        if (mCursor == null) {
            LogUtils.d(TAG, "add Cursor to GameView[" + size + "]");
            mCursor = new View(getContext());
            mCursor.setLayoutParams(new LayoutParams(size, size));
            addView(mCursor);
        } else {
            LayoutParams params = (LayoutParams) mCursor.getLayoutParams();
            params.width = size;
            params.height = size;
            mCursor.setLayoutParams(params);
        }
        // A new drawable wraps the bitmap on every call and replaces the previous background.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        mCursor.setBackgroundDrawable(bitmapDrawable);
    }

    /**
     * The position is stored as left and top margins, so x and y are measured from this layout's
     * top-left corner.
     */
    public void setCursorPos(int x, int y) {
        if (mCursor != null) {
            ((LayoutParams) mCursor.getLayoutParams()).leftMargin = x;
            ((LayoutParams) mCursor.getLayoutParams()).topMargin = y;
            // Setting the params again requests a new layout; editing the margins alone would not
            // move the cursor on screen.
            mCursor.setLayoutParams(mCursor.getLayoutParams());
        }
    }

    public abstract void enableSuperResolution(boolean on);

    /**
     * Sets the observer told when the first video frame is drawn. Null removes it.
     *
     * @param observer The observer.
     */
    public abstract void setObserver(Observer observer);

    /**
     * Observes the video of a render view.
     */
    public interface Observer {
        /**
         * Called once per session, on the UI thread, when the first video frame is drawn.
         */
        void onFirstFrameRendered();
    }
}
