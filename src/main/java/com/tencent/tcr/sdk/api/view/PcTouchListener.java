package com.tencent.tcr.sdk.api.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.hide.CursorWindowState;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.hide.bridge.TcrSessionBridge;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class PcTouchListener implements View.OnTouchListener, Observer {
    private static final String TAG = "PcTouchListener";

    /**
     * Send LONG_PRESS message after receiving EVENT_DOWN event, the timeout of which is defined by {@link ViewConfiguration#getLongPressTimeout()}.
     */
    public static final int LONG_PRESS = 1;
    /**
     * Send SINGLE_CLICK message after receiving EVENT_UP event, the timeout of which is defined by {@link ViewConfiguration#getTapTimeout()}.
     */
    public static final int SINGLE_CLICK = 2;
    /**
     * Upper bound of the remote coordinate range used for both absolute and delta mouse moves.
     */
    private static final int MAXVALUE = 8192;

    public final Handler mHandler;

    private TcrSessionBridge mSession;

    private PcZoomHandler mPcZoomHandler;

    private boolean mIsClicking = false;
    private boolean mDoubleClickFinished;
    private float mClickingPosX, mClickingPosY;
    private boolean mIsLongPressed = false;
    private float mTouchDownX, mTouchDownY;
    private boolean mIsMoving = false;

    private OnClickListener mShortClickListener;
    private OnClickListener mLongClickListener;
    private OnDoubleClickListener mDoubleClickListener;
    private int mInitMovementX = -1;
    private int mInitMovementY = -1;

    private TouchEvent mLastTouch;

    /**
     * cursor related parameters
     */
    private final TcrSession.Observer mSessionObserver = new SessionObserver(this);
    /**
     * Package-private so SessionObserver can set the cursor image and hotspot directly.
     */
    Bitmap mCursorBitmap;
    int mHotSpotX;
    int mHotSpotY;
    private float mAccumulatedX;
    private float mAccumulatedY;
    private int mViewPortWidth;
    private int mViewPortHeight;
    private boolean mIsCursorShown = false;
    private boolean mIsRelativeMove = false;
    private float mMoveSensitivity = 1.0f;
    private boolean mCursorVisibility = true;

    public PcTouchListener(@NonNull TcrSession tcrSession) {
        // Handler(Callback) binds to the constructing thread's Looper, so the constructor must run
        // on a Looper thread. Both messages are handled there.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    // Clearing mIsClicking after a long press keeps the next down from being read
                    // as a double click.
                    case LONG_PRESS:
                        mIsLongPressed = true;
                        longClickDown();
                        mHandler.removeMessages(SINGLE_CLICK);
                        mIsClicking = false;
                        break;
                    // The tap timeout passed with no second down, so press and release are sent
                    // together as one click.
                    case SINGLE_CLICK:
                        clickDown();
                        clickUp();
                        mIsClicking = false;
                        break;
                    default:
                        LogUtils.d(TAG, String.format(Locale.ENGLISH, "do not handle Message for what:%d.", msg.what));
                }
                return true;
            }
        });
        mPcZoomHandler = new PcZoomHandler(this);
        mShortClickListener = new PcClickListener(tcrSession);
        mLongClickListener = new PcClickListener(tcrSession);
        mSession = (TcrSessionBridge) tcrSession;
        mSession.addSessionObserver(mSessionObserver);
        ViewPort.getInstance().addObserver(this);
    }

    /**
     * process for multiFinger
     *
     * @param view       the view to determine the listener of touch events
     * @param touchEvent touch event
     * @return true if event handled, false otherwise
     */
    private boolean processMultipleFinger(View view, MotionEvent touchEvent) {
        // The zoom handler sees every event first. Secondary-pointer down/up events are consumed
        // even when it declines, so they never reach the single-finger click logic.
        return (mPcZoomHandler != null && mPcZoomHandler.onTouch(view, touchEvent))
                || touchEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                || touchEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
    }

    /**
     * process for single finger
     *
     * @param touchEvent touch event
     */
    private void processSingleFinger(MotionEvent touchEvent) {
        // The down position must be stored before determineClickEvents compares against it. The
        // move is sent before any click, so a click from the same event lands at the new position.
        markTouchDown(touchEvent);
        processTouchEvent(touchEvent);
        determineClickEvents(touchEvent);
    }

    /**
     * keep down position for determining whether the touch has moved.
     *
     * @param ev motion event
     */
    private void markTouchDown(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchDownX = ev.getX(0);
            mTouchDownY = ev.getY(0);
        }
    }

    /**
     * process the MotionEvent, convert into {@link TouchEvent} and send to SDK.
     *
     * @param event touch event
     */
    private void processTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            processMoveEvent(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Forget the last touch so the next ACTION_DOWN reports a zero delta.
            mLastTouch = null;
        }
    }

    /**
     * Move the local cursor sprite with its hotspot at ([x,y]) and move the remote pc cursor to the matching position.
     *
     * @param x horizontal coordinate in the renderView
     * @param y vertical coordinate in the renderView
     */
    private void onMoveTo(float x, float y) {
        updateCursorPos(x, y);
        moveRemotePosTo(x, y);
    }

    private void moveDeltaToRemoteSystem(float dx, float dy) {
        // The viewport size stays 0 until update() receives it; until then, moves are dropped
        // rather than divided by zero.
        if (mViewPortWidth == 0 || mViewPortHeight == 0) {
            LogUtils.e(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote pos, viewport:[%d,%d]", mViewPortWidth, mViewPortHeight));
            return;
        }
        CursorWindowState info = mSession.getRemoteDesktopInfo();
        if (info == null) {
            LogUtils.d(TAG, "moveDeltaToRemoteSystem() remoteDesktopInfo=null");
            return;
        }
        // Scale the touch delta from viewport pixels into the remote 0..8192 range. For example,
        // dx=10, sensitivity 1.0 and viewport width 1024 give 10*8192/1024 = 80.
        dx = dx * mMoveSensitivity * MAXVALUE / mViewPortWidth;
        dy = dy * mMoveSensitivity * MAXVALUE / mViewPortHeight;
        // The mouse takes remote pixels: 80 of 8192 on a 1920 wide screen is 18.75. The int cast
        // truncates toward zero, so a delta below one remote pixel is dropped.
        mSession.getMouse().onDeltaMove((int) (dx * info.screenWidth / MAXVALUE),
                (int) (dy * info.screenHeight / MAXVALUE));
    }

    /**
     * Parse touch event.
     *
     * @param event touch event
     * @return an instance of touch event
     */
    private TouchEvent obtainTouchEvent(MotionEvent event) {
        // Only the first event since construction gets a delta of half the render view size (0 if
        // there is no view). In relative mode, that first delta carries the accumulated cursor
        // from 0 to the view centre. Later events start from delta 0.
        if (mInitMovementX == -1 || mInitMovementY == -1) {
            mInitMovementX = getRenderViewWidth() / 2;
            mInitMovementY = getRenderViewHeight() / 2;
        }
        TouchEvent touchEvent = new TouchEvent(actionType(event), event.getX(0), event.getY(0),
                mInitMovementX, mInitMovementY, System.currentTimeMillis());
        mInitMovementX = 0;
        mInitMovementY = 0;
        // Replace the initial delta with the real step from the previous event. mLastTouch is
        // cleared on ACTION_UP, so a new touch does not jump by the distance since the last lift.
        if (mLastTouch != null) {
            touchEvent.deltaX = touchEvent.x - mLastTouch.x;
            touchEvent.deltaY = touchEvent.y - mLastTouch.y;
        }
        mLastTouch = touchEvent;
        return touchEvent;
    }

    /**
     * Map the action to 0 (down), 2 (move) or 1 (any other action).
     */
    private int actionType(MotionEvent event) {
        int actionType = 1;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            actionType = 0;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            actionType = 2;
        }
        return actionType;
    }

    /**
     * Update the display position of the sprite in the rendering view as its hotspot at the touch position ([x,y]).
     *
     * @param x horizontal coordinate in the renderView
     * @param y vertical coordinate in the renderView
     */
    private void updateCursorPos(float x, float y) {
        TcrRenderView renderView = mSession.getCurrentRenderView();
        if (renderView == null) {
            LogUtils.d(TAG, "updateCursorPos() renderView=null");
            return;
        }
        // Offset by the hotspot so the hotspot pixel, not the bitmap's top-left corner, sits under
        // the finger.
        renderView.setCursorPos((int) (x - mHotSpotX), (int) (y - mHotSpotY));
    }

    /**
     * Move the remote pc cursor to position ([x,y]) in renderView, mapped from the viewport into the remote coordinate range.
     *
     * @param x horizontal coordinate in the renderView
     * @param y vertical coordinate in the renderView
     */
    private void moveRemotePosTo(float x, float y) {
        if (mViewPortWidth == 0 || mViewPortHeight == 0) {
            LogUtils.e(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote pos, viewport:[%d,%d]", mViewPortWidth, mViewPortHeight));
            return;
        }

        float originX = x;
        float originY = y;
        // The render view is centred in the viewport, so half the size difference shifts view
        // coordinates into viewport coordinates. The clamp below keeps the result within [0,
        // viewport].
        int viewPortOffsetX = (mViewPortWidth - getRenderViewWidth()) / 2;
        int viewPortOffsetY = (mViewPortHeight - getRenderViewHeight()) / 2;

        x += viewPortOffsetX;
        y += viewPortOffsetY;
        x = Math.min(Math.max(0f, x), mViewPortWidth);
        y = Math.min(Math.max(0f, y), mViewPortHeight);

        // Map the clamped viewport position to 0..8192. For example, with viewport 1920 and render
        // view 1280 the offset is 320, so x=640 becomes 960, and 960*8192/1920 = 4096.
        x = x * MAXVALUE / mViewPortWidth;
        y = y * MAXVALUE / mViewPortHeight;
        LogUtils.v(TAG, "move to calculated (" + (int) x + "," + (int) y + "),origin:[" + originX + "," + originY + "]offset:[" + viewPortOffsetX + "," + viewPortOffsetY + "]");
        CursorWindowState info = mSession.getRemoteDesktopInfo();
        if (info == null) {
            LogUtils.d(TAG, "moveRemotePosTo() remoteDesktopInfo=null");
            return;
        }
        // The mouse takes remote pixels plus the app window offset: 4096 of 8192 on a 1920 wide
        // screen whose window starts at 100 is 1060. Pixels are clamped to [0, size-1] first.
        int remoteX = (int) Math.min(x * info.screenWidth / MAXVALUE, info.screenWidth - 1);
        int remoteY = (int) Math.min(y * info.screenHeight / MAXVALUE, info.screenHeight - 1);
        mSession.getMouse().onMoveTo(Math.max(0, remoteX) + info.appWindowLeftOffset,
                Math.max(0, remoteY) + info.appWindowTopOffset);
    }

    private int getRenderViewWidth() {
        FrameLayout renderView = mSession.getCurrentRenderView();
        if (renderView == null) {
            return 0;
        }
        return renderView.getWidth();
    }

    private int getRenderViewHeight() {
        FrameLayout renderView = mSession.getCurrentRenderView();
        if (renderView == null) {
            return 0;
        }
        return renderView.getHeight();
    }

    /**
     * Schedule the long click action, which fires once the long press timeout has passed since the ACTION_DOWN event.
     */
    private void pendingLongClickDown() {
        mIsLongPressed = false;
        mHandler.sendEmptyMessageDelayed(LONG_PRESS, ViewConfiguration.getLongPressTimeout());
        LogUtils.v(TAG, "pendingLongClickDown()");
    }

    /**
     * Determine single click, double click, long click and move event.
     *
     * @param ev motion event
     */
    private void determineClickEvents(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsMoving = false;
                // With no long-press or double-click listener, down and up go straight to the
                // short click listener with no delay.
                if (mLongClickListener == null && mDoubleClickListener == null) {
                    clickDown();
                    return;
                }

                // A second down while the first tap is still pending counts as a double click. The
                // pending single click is cancelled, and mDoubleClickFinished stops the coming up
                // from scheduling another.
                if (mIsClicking) {
                    mHandler.removeMessages(SINGLE_CLICK);
                    doubleClick();
                    mIsClicking = false;
                    mDoubleClickFinished = true;
                } else {
                    // Remembered so a following double click can move the remote cursor here
                    // first.
                    mClickingPosX = ev.getX(0);
                    mClickingPosY = ev.getY(0);
                    pendingLongClickDown();
                    mIsClicking = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within touch slop of the down point leave pending long-press and click
                // state untouched.
                if (!isMoved(mTouchDownX, mTouchDownY, ev)) {
                    break;
                }
                mHandler.removeMessages(LONG_PRESS);
                LogUtils.v(TAG, "determineClickEvents() move");
                if (mIsMoving) {
                    break;
                }

                // The first move past slop during a tap presses the button immediately, turning
                // the gesture into a drag.
                if (mIsClicking) {
                    clickDown();
                }
                mIsMoving = true;
                mIsClicking = false;

                break;
            case MotionEvent.ACTION_UP:
                // An up before the long-press timeout cancels it.
                mHandler.removeMessages(LONG_PRESS);
                LogUtils.v(TAG, "determineClickEvents() up");
                if (mLongClickListener != null && mIsLongPressed) {
                    longClickUp();
                } else if (mDoubleClickListener != null && (mIsClicking || mDoubleClickFinished)) {
                    // A tap waits for a second one; a drag falls to the release below at once.
                    if (!mDoubleClickFinished) {
                        mHandler.sendEmptyMessageDelayed(SINGLE_CLICK, ViewConfiguration.getTapTimeout());
                    } else {
                        mDoubleClickFinished = false;
                    }
                } else {
                    // A tap that neither moved nor was held presses the button only now.
                    if (mIsClicking) {
                        clickDown();
                        mIsClicking = false;
                    }
                    clickUp();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Determine whether the touch position exceeds the threshold (in pixels) by the scaledTouchSlop of ViewConfiguration.
     *
     * @param touchDownX start/target position's x coordinate
     * @param touchDownY start/target position's y coordinate
     * @param event      current touch event
     * @return true if a move event went beyond the touch slop, false otherwise
     */
    private static boolean isMoved(float touchDownX, float touchDownY, @NonNull MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }

        ViewConfiguration configuration = ViewConfiguration.get(TcrSdk.getInstance().getContext());
        int touchSlop = configuration.getScaledTouchSlop();
        // Compare squared distances so no square root is needed. For example, a slop of 8 px means
        // a distance squared over 64. Deltas are truncated to whole pixels first.
        int slop = touchSlop * touchSlop;

        try {
            int deltaX = (int) (touchDownX - event.getX(0));
            int deltaY = (int) (touchDownY - event.getY(0));
            int distance = (deltaX * deltaX) + (deltaY * deltaY);
            return distance > slop;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * long click up
     */
    private void longClickUp() {
        LogUtils.d(TAG, "long click up.");
        if (mLongClickListener != null) {
            mLongClickListener.onClickUp();
        }
        mIsLongPressed = false;
    }

    /**
     * long click down
     */
    private void longClickDown() {
        LogUtils.d(TAG, "long click down.");
        if (mLongClickListener != null) {
            mLongClickListener.onClickDown();
        }
    }

    /**
     * click down
     */
    private void clickDown() {
        LogUtils.d(TAG, "click down.");
        if (mShortClickListener != null) {
            mShortClickListener.onClickDown();
        }
    }

    /**
     * click up
     */
    private void clickUp() {
        LogUtils.d(TAG, "click up.");
        if (mShortClickListener != null) {
            mShortClickListener.onClickUp();
        }
    }

    /**
     * double click
     */
    private void doubleClick() {
        LogUtils.d(TAG, "double click.");
        if (mDoubleClickListener != null) {
            moveRemotePosTo(mClickingPosX, mClickingPosY);
            mDoubleClickListener.onDoubleClick();
        }
    }

    final void updateCursor() {
        if (mViewPortWidth == 0) {
            LogUtils.d(TAG, "updateCursor() mViewPortWidth=0");
            return;
        }
        CursorWindowState remoteDesktopInfo = mSession.getRemoteDesktopInfo();
        if (remoteDesktopInfo == null) {
            LogUtils.d(TAG, "updateCursor() remoteDesktopInfo=null");
            return;
        }
        int remoteHeight = remoteDesktopInfo.screenHeight;
        if (remoteHeight == 0) {
            LogUtils.d(TAG, "updateCursor() mRemoteHeight=0");
            return;
        }
        if (mCursorBitmap == null) {
            LogUtils.d(TAG, "updateCursor() mCursorBitmap=null");
            return;
        }

        TcrRenderView renderView = mSession.getCurrentRenderView();
        if (renderView == null) {
            LogUtils.d(TAG, "updateCursor() renderView=null");
            return;
        }
        // Scale the sprite by the ratio of bitmap height to remote screen height, applied to the
        // viewport height. For example, 32/1080*540 gives 16.
        int cursorWidth = (int) (1.0 * mCursorBitmap.getHeight() / remoteHeight * mViewPortHeight);
        renderView.setCursorImage(mCursorBitmap, cursorWidth);
        if (mCursorVisibility) {
            renderView.setCursorVisibility(remoteDesktopInfo.cursorShowing);
        } else {
            renderView.setCursorVisibility(false);
        }
        // Centre the sprite only on the first successful update; after that, touch movement
        // positions it.
        if (!mIsCursorShown) {
            updateCursorPos((float) (getRenderViewWidth() / 2.0), (float) (getRenderViewHeight() / 2.0));
        }
        mIsCursorShown = true;
    }

    public void release() {
        mSession.deleteSessionObserver(mSessionObserver);
        // Clearing the session after removing both observers drops the listener's hold on it.
        mSession = null;
        ViewPort.getInstance().deleteObserver(this);
    }

    public void setZoomHandler(@Nullable PcZoomHandler zoomHandler) {
        mPcZoomHandler = zoomHandler;
    }

    public PcZoomHandler getZoomHandler() {
        return mPcZoomHandler;
    }

    public void setShortClickListener(@Nullable OnClickListener clickListener) {
        mShortClickListener = clickListener;
    }

    public void setLongClickListener(@Nullable OnClickListener clickListener) {
        mLongClickListener = clickListener;
    }

    public void setDoubleClickListener(@Nullable OnDoubleClickListener clickListener) {
        mDoubleClickListener = clickListener;
    }

    public void setMouseConfig(boolean isRelativeMove, float moveSensitivity, boolean cursorVisibility) {
        mIsRelativeMove = isRelativeMove;
        mCursorVisibility = cursorVisibility;
        // An out-of-range sensitivity is rejected and the previous value kept; the warning prints
        // that kept value.
        if (moveSensitivity >= 0.01 && moveSensitivity <= 10) {
            mMoveSensitivity = moveSensitivity;
        } else {
            LogUtils.w(TAG, "setMouseConfig moveSensitivity failed,moveSensitivity needs to be in the range [0.01,10.0]. Now moveSensitivity=" + mMoveSensitivity);
        }
        // After release() mSession is null, so the render view update is skipped.
        if (mSession != null) {
            TcrRenderView renderView = mSession.getCurrentRenderView();
            if (renderView != null) {
                renderView.setCursorVisibility(mCursorVisibility);
            }
        }
    }

    public void resetTouch() {
        LogUtils.d(TAG, "reset Touch");
        mTouchDownX = 0;
        mTouchDownY = 0;
        // A pending tap ends, and pending long-press and single-click messages are cancelled so none
        // fires after the reset.
        mIsClicking = false;
        mHandler.removeMessages(LONG_PRESS);
        mHandler.removeMessages(SINGLE_CLICK);
    }

    //--- interface OnTouchListener ---
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // deal with multiple fingers
        if (processMultipleFinger(v, event)) {
            return true;
        }

        processSingleFinger(event);
        return true;
    }

    public void processMoveEvent(MotionEvent event) {
        TouchEvent touchEvent = obtainTouchEvent(event);
        CursorWindowState info = mSession.getRemoteDesktopInfo();
        if (info == null) {
            LogUtils.d(TAG, "processMoveEvent(event) failed, remoteDesktopInfo=null");
            return;
        }
        // With the remote cursor hidden, only scaled deltas are sent, and the local sprite is not
        // moved.
        if (info.cursorShowing) {
            // move to position while the remote cursor is showing
            if (mIsRelativeMove) {
                // Relative mode adds scaled deltas to a running position. Absolute mode overwrites
                // it, so switching to relative continues from the last absolute point.
                mAccumulatedX += touchEvent.deltaX * mMoveSensitivity;
                mAccumulatedY += touchEvent.deltaY * mMoveSensitivity;
                onMoveTo(mAccumulatedX, mAccumulatedY);
            } else {
                mAccumulatedX = touchEvent.x;
                mAccumulatedY = touchEvent.y;
                onMoveTo(mAccumulatedX, mAccumulatedY);
            }
        } else {
            // move by delta while the remote cursor is hidden
            moveDeltaToRemoteSystem(touchEvent.deltaX, touchEvent.deltaY);
        }
    }

    //--- interface Observer ---
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof ViewPort) {
            Rect rect = (Rect) arg;
            // The rect's right and bottom are taken as the viewport size; the arg must be a Rect
            // whenever the source is ViewPort.
            mViewPortWidth = rect.right;
            mViewPortHeight = rect.bottom;
            updateCursor();
        }
    }

    public interface OnClickListener {
        /**
         * click down
         */
        void onClickDown();

        /**
         * click up
         */
        void onClickUp();
    }

    public interface OnDoubleClickListener {
        /**
         * double click
         */
        void onDoubleClick();
    }

    public static final class TouchEvent {
        /**
         * action type: 0 for down, 2 for move, 1 for any other action
         */
        public int type;
        /**
         * touch coordinate x in the rendered view.
         */
        public float x;
        /**
         * touch coordinate y in the rendered view.
         */
        public float y;
        /**
         * move delta X
         */
        public float deltaX;
        /**
         * move delta Y
         */
        public float deltaY;
        /**
         * event's timestamp
         */
        public long timestamp;

        public TouchEvent(int type, float x, float y, float deltaX, float deltaY, long timestamp) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.timestamp = timestamp;
        }
    }
}
