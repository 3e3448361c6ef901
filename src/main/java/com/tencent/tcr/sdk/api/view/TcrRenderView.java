/*
 * Provides a FrameLayout base that holds a full-size render view created by the subclass and an
 * optional cursor view drawn above it. On each layout change it reports its size to ViewPort.
 * handleMotion replays an event to the registered touch listener after undoing the view's own
 * transform. Subclasses supply the render view, release, rotation, scale type, super-resolution
 * and the debug display.
 */
package com.tencent.tcr.sdk.api.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.ScaleType;
import com.tencent.tcr.sdk.api.TcrRenderViewType;
import com.tencent.tcr.sdk.api.VideoRotation;
import com.tencent.tcr.sdk.hide.ViewPort;

public abstract class TcrRenderView extends FrameLayout {

    public final TcrRenderViewType mTcrRenderViewType;
    public final View mRenderView;
    private static final String TAG = "TcrRenderView";

    /**
     * Created on the first setCursorImage call; before that, the visibility and position setters
     * do nothing.
     */
    private View mCursor;

    /**
     * Kept so handleMotion can call the listener directly.
     */
    private View.OnTouchListener mOnTouchListener;

    public TcrRenderView(@NonNull Context context, TcrRenderViewType tcrRenderViewType) {
        super(context);
        mTcrRenderViewType = tcrRenderViewType;
        // Called from this constructor, so a subclass's own fields are not yet initialised when
        // createRenderView runs.
        mRenderView = createRenderView(tcrRenderViewType);
        mRenderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRenderView.setFocusable(false);
        addView(mRenderView);
    }


    public abstract View createRenderView(TcrRenderViewType type);

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // ViewPort is updated only when the bounds really changed, not on every layout pass.
        if (changed) {
            LogUtils.v(TAG, "onLayout");
            ViewPort.getInstance().setViewSize(this.getWidth(), this.getHeight());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        mOnTouchListener = l;
    }

    public abstract void release();

    public void handleMotion(MotionEvent pressEvent) {
        if (mOnTouchListener == null) {
            return;
        }
        // The event is copied so the caller's event is left untouched; the copy is recycled after
        // dispatch.
        MotionEvent newEvent = MotionEvent.obtain(pressEvent);
        Matrix matrix = new Matrix();
        Matrix currentMatrix = getMatrix();
        // The inverse of this view's scale, rotation and translation maps incoming coordinates
        // back into unscaled view space, e.g. x 400 becomes 200 at scale 2 with pivot 0.
        currentMatrix.invert(matrix);
        newEvent.transform(matrix);
        mOnTouchListener.onTouch(this, newEvent);
        newEvent.recycle();
    }

    public abstract void setVideoRotation(VideoRotation rotation);

    /**
     * set the video scale type which will be used by {@link TcrRenderView}
     *
     * @param scaleType the scale type
     */
    public abstract void setVideoScaleType(@NonNull ScaleType scaleType);

    public void setCursorVisibility(boolean visible) {
        if (mCursor != null) {
            mCursor.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setCursorImage(Bitmap bitmap, int cursorSize) {
        // The first call adds a cursorSize square view; later calls only resize it and swap the
        // bitmap.
        if (mCursor == null) {
            LogUtils.d(TAG, "add Cursor to GameView[" + cursorSize + "]");
            mCursor = new View(getContext());
            mCursor.setLayoutParams(new LayoutParams(cursorSize, cursorSize));
            addView(mCursor);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCursor.getLayoutParams();
            params.width = cursorSize;
            params.height = cursorSize;
            mCursor.setLayoutParams(params);
        }
        Drawable drawable = new BitmapDrawable(bitmap);
        mCursor.setBackgroundDrawable(drawable);
    }

    public void setCursorPos(int x, int y) {
        // The cursor is placed through its top-left margins; setLayoutParams is called again so
        // the new margins take effect.
        if (mCursor != null) {
            ((FrameLayout.LayoutParams) mCursor.getLayoutParams()).leftMargin = x;
            ((FrameLayout.LayoutParams) mCursor.getLayoutParams()).topMargin = y;
            mCursor.setLayoutParams(mCursor.getLayoutParams());
        }
    }

    public abstract void setEnableSuperResolution(boolean enableSuperResolution);

    public abstract void setDisplayDebugView(boolean display);
}
