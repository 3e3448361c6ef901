/*
 * Turns two-finger gestures on a view into changes of its scale and pivot. onTouch hands only
 * events with more than one pointer to doScalingView. When the second finger goes down, that
 * method records the finger spacing, the starting scale and both finger positions. Each later move
 * either scales the view or, once the view is enlarged and no scaling has begun, pans it by
 * shifting the pivot within bounds widened by mPinchOffset. ZoomListener hears each scale and
 * pivot set, and mResetTouch runs on every pinch move and when a pinch ends.
 */
package com.tencent.tcr.sdk.api.view;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.PcTouchHandler;
import com.tencent.tcr.utils.NumberUtil;

import java.util.Locale;

public class PcZoomHandler implements View.OnTouchListener {
    private static final String TAG = "PcZoomHandler";
    /**
     * Scale range that doingPivot clamps to; setZoomRatio replaces both bounds together.
     */
    private float mMinScale = 1.0f;
    private float mMaxScale = 5.0f; //最大放大5倍
    /**
     * Set by ACTION_POINTER_DOWN and cleared by resetPressState; while false, ACTION_MOVE does
     * nothing.
     */
    private boolean mPressSecondFinger = false;
    /**
     * Distance between pointers 0 and 1 at ACTION_POINTER_DOWN, the baseline for the spacing
     * change on each move.
     */
    private float mSpacing;
    /**
     * View scaleX at ACTION_POINTER_DOWN; each move adds its spacing fraction to this, not to the
     * current scale.
     */
    private float mStartScale;
    /**
     * Positions of pointers 0 and 1 at ACTION_POINTER_DOWN, then at each drag move, so each drag
     * offset is measured from the previous move.
     */
    private float downX1 = 0f,downX2 = 0f,downY1 = 0f,downY2 = 0f;//按下的坐标
    /**
     * resetTouch of the PcTouchListener or PcTouchHandler this handler zooms for.
     */
    private final Runnable mResetTouch;
    /**
     * Set when a pinch starts at scale 1; the first enlarging move moves the pivot to the finger
     * midpoint and clears it.
     */
    private boolean mNeedPivoted = false;
    /**
     * Once true, moves scale the view instead of panning; resetPressState clears it only if a
     * second finger was down.
     */
    private boolean mStartScaled = false;
    /**
     * Last view that received a multi-pointer event; resetZoom scales this one.
     */
    private View mView;
    private ZoomListener mZoomListener;
    /**
     * 缩放控件尺寸偏移量
     */
    private Rect mPinchOffset = new Rect();

    /**
     * Keeps a bound reference to resetTouch; a null touchHandler throws NullPointerException here.
     */
    public PcZoomHandler(final PcTouchListener touchHandler) {
        mResetTouch = touchHandler::resetTouch;
    }

    public PcZoomHandler(final PcTouchHandler touchHandler) {
        mResetTouch = touchHandler::resetTouch;
    }

    /**
     * 重置触摸信息
     */
    private void resetPressState() {
        // resetTouch runs only if a second finger was down, so an up from a plain one-finger
        // sequence leaves mResetTouch alone.
        if (mPressSecondFinger) {
            mResetTouch.run();
            mStartScaled = false;
        }
        mPressSecondFinger = false;
    }

    /**
     * 处理多指缩放中单个 MotionEvent 事件
     */
    private void doScalingView(@NonNull View v, @NonNull MotionEvent event) {
        // Masking strips the pointer-index bits, so a down or up of any extra finger matches
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN: //按下第二个手指
                mPressSecondFinger = true;
                mSpacing = getSpacing(event);
                mStartScale = v.getScaleX();
                //记录两根手指的按下位置
                downX1 = event.getX(0);
                downX2 = event.getX(1);
                downY1 = event.getY(0);
                downY2 = event.getY(1);
                // The pivot is re-centred only for pinches that begin unscaled, so a later pinch
                // on an enlarged view keeps the current pivot.
                if (NumberUtil.isEqual(v.getScaleX(), 1f)) {
                    mNeedPivoted = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressSecondFinger) {
                    mResetTouch.run();
                    doingPivot(v, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Finger positions are cleared and control falls through to end the pinch state as
                // well.
                downX1 = 0f;
                downY1 = 0f;
                downX2 = 0f;
                downY2 = 0f;
                // fall through
            case MotionEvent.ACTION_POINTER_UP: //松开第二个手指
                // Lifting any extra finger ends the pinch, so a further two-finger move is ignored
                // until a new ACTION_POINTER_DOWN.
                resetPressState();
                break;
            default:
                LogUtils.d(TAG, String.format(Locale.ENGLISH, "do not handle doScalingView for event:%s", event));
                break;
        }
    }

    /**
     * 获得两手指之间的距离
     */
    private float getSpacing(@NonNull MotionEvent event) {
        // Only pointers 0 and 1 are measured; any third finger is ignored.
        return getSpacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
    }

    /**
     * 获得两手指之间的距离
     */
    private float getSpacing(float x0, float x1, float y0, float y1) {
        // Straight-line distance, e.g. fingers at (0,0) and (30,40) give 50.
        float x = x0 - x1;
        float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 设置缩放中心点，两手指之间的中心点或者手指点击点（双指操作，只操作第一根手指）
     */
    private void setPivot(@NonNull View v, float x, float y) {
        v.setPivotX(x);
        v.setPivotY(y);
        if (mZoomListener != null) {
            mZoomListener.onPivot(x, y);
        }
    }

    /**
     * 双指缩放，未缩放时放大状态下双指滑动移动锚点
     */
    private void doingPivot(@NonNull View v, MotionEvent event) {
        //缩放
        float spacing = getSpacing(event);
        // This is the change in spacing since the second finger went down, as a fraction of the
        // view width. With width 1000 and fingers 200 px further apart, 0.2 is added to the
        // scale the pinch started at.
        float offsetSize = spacing - mSpacing;
        float value = offsetSize / v.getWidth();
        //缩小调整比例 略大于放大比例
        if (offsetSize < 0 && Math.abs(value) > 0.01f) {
            // Shrinking is made 1.5 times as strong: width 1000 and fingers 200 px closer give
            // -0.2, which becomes -0.3.
            value *= 1.5;
        }
        float scaleValue = mStartScale + value;
        // Within ±100 px of the starting spacing, a pinch that has not yet begun scaling keeps
        // panning instead.
        boolean isEnlarge = offsetSize > 100; //放大
        boolean isShrink = offsetSize < -100; //缩小
        // A shrink starts scaling only while both scales are above 1.1, so a nearly unscaled view
        // is not shrunk by accident.
        if (isEnlarge || (isShrink && v.getScaleX() > 1.1 && v.getScaleY() > 1.1)) {
            mStartScaled = true;
        }
        if (mStartScaled) { //已缩放
            if (mNeedPivoted && isEnlarge) { //调整锚点放大(只放大一次，不影响后续缩放锚点)
                setPivot(v, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                mNeedPivoted = false;
            }
            // Clamped into [mMinScale, mMaxScale], e.g. start 4.8 plus 0.4 gives 5.2, stored as 5.
            float desiredScale = Math.min(Math.max(scaleValue, mMinScale), mMaxScale);
            setScale(v, desiredScale);
        } else if (v.getScaleX() > 1) { //两根手指滑动范围
            // The offset is the negated average finger travel: both fingers moving 20 px right
            // give -20, shifting the pivot 20 px left.
            float offsetX = -((event.getX(0) + event.getX(1) - downX1 - downX2) / 2); //两个手指所走的路程的平均值就是左右移动的距离
            float offsetY = -((event.getY(0) + event.getY(1) - downY1 - downY2) / 2); //两个手指所走的路程的平均值就是上下移动的距离
            setSelfPivot(v, offsetX, offsetY);
            downX1 = event.getX(0);
            downX2 = event.getX(1);
            downY1 = event.getY(0);
            downY2 = event.getY(1);
        }
    }

    /**
     * 缩放
     *
     * @param v     view
     * @param scale 缩放比例
     */
    private void setScale(@Nullable View v, float scale) {
        if (v != null) {
            v.setScaleX(scale);
            v.setScaleY(scale);
        }
        if (mZoomListener != null) {
            mZoomListener.onZoom(scale);
        }
    }

    /**
     * 通过偏移量控制锚点的偏移
     *
     * @param offsetX 锚点偏移值
     * @param offsetY 锚点偏移值
     */
    private void setSelfPivot(@NonNull View v, float offsetX, float offsetY) {
        // The pivot may extend past the view by mPinchOffset's left and top below 0, and by its
        // right and bottom beyond width and height. A coordinate exactly 0 falls into the last
        // branch.
        float pivotX = v.getPivotX() + offsetX;
        float pivotY = v.getPivotY() + offsetY;
        int maxWidth = mPinchOffset.right + v.getWidth();
        int maxHeight = mPinchOffset.bottom + v.getHeight();

        if (pivotX < 0 && pivotY < 0) { //X、Y不能越过左边界、上边界
            pivotX = Math.max(-mPinchOffset.left, pivotX);
            pivotY = Math.max(-mPinchOffset.top, pivotY);
        } else if (pivotX > 0 && pivotY < 0) { //Y不能越过上边界，X不能超过宽度
            pivotY = Math.max(-mPinchOffset.top, pivotY);
            pivotX = pivotX > maxWidth ? maxWidth : pivotX;
        } else if (pivotX < 0 && pivotY > 0) { //X不能越过左边界，Y不能超过高度
            pivotX = Math.max(-mPinchOffset.left, pivotX);
            // In this branch X is also capped at 0, so it stays within [-left, 0].
            pivotX = Math.min(pivotX, 0.0f);
            pivotY = pivotY > maxHeight ? maxHeight : pivotY;
        } else {
            //X、Y都不能越过右边界、底边界
            pivotX = pivotX > maxWidth ? maxWidth : pivotX;
            pivotY = pivotY > maxHeight ? maxHeight : pivotY;
        }

        // The listener hears onPivot only when clamping leaves an actual change.
        if ((pivotX != v.getPivotX()) || (pivotY != v.getPivotY())) {
            setPivot(v, pivotX, pivotY);
        }
    }

    public void setZoomRatio(float minScale, float maxScale) {
        // Both bounds are kept unchanged unless minScale is above 0 and maxScale is above 1; the
        // requested values are logged either way.
        if (minScale > 0f && maxScale > 1f) {
            this.mMinScale = minScale;
            this.mMaxScale = maxScale;
        }
        LogUtils.i(TAG, "scaling range[" + minScale + "," + maxScale + "]");
    }

    public void resetZoom() {
        // mPinchOffset is put back afterward, so the caller's offset survives. If no multi-pointer
        // event has arrived, mView is null and only the listener gets onZoom(1).
        Rect rect = mPinchOffset;
        setZoomOffset(new Rect());
        setScale(mView, 1f);
        mPinchOffset = rect;
    }

    public void setZoomOffset(Rect rect) {
        // The rect is stored by reference and read by setSelfPivot on each pan, so it must not be
        // null while panning.
        mPinchOffset = rect;
    }

    public void setZoomListener(ZoomListener listener) {
        mZoomListener = listener;
    }

    /**
     * A function to handle multi-finger zoom.
     *
     * @param event {@link MotionEvent}
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Single-pointer events return false so that other touch handling still receives them.
        if (event.getPointerCount() > 1) {
            doScalingView(v, event);
            mView = v;
            return true;
        }
        return false;
    }

    /**
     * onZoom fires on every setScale call and onPivot on every pivot change, with the new values.
     */
    public interface ZoomListener {
        void onZoom(float scale);

        void onPivot(float x, float y);
    }
}
