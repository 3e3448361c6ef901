/*
 * Turns touches on a render view into remote mouse actions for the current cloud session. onTouch
 * first offers events to an optional zoom handler and drops extra-finger down/up events. For one
 * finger it records the down point, moves the cursor, then decides between press, drag, long press
 * and double click. While the remote cursor is showing, a position is drawn locally and mapped to
 * remote screen coordinates; otherwise finger deltas are scaled and sent as relative moves.
 * Delayed handler messages resolve held or lone taps, and viewport size and cursor images arrive
 * through the ViewPort observer and the session's mouse listener.
 */
package com.tencent.tcr.sdk.api;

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

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.view.PcZoomHandler;
import com.tencent.tcr.sdk.hide.CursorWindowState;
import com.tencent.tcr.sdk.hide.TouchEvent;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.hide.bridge.TcrSessionBridge;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class PcTouchHandler implements View.OnTouchListener, Observer {
    /**
     * Resolves the delayed gesture decisions on the Looper of the thread that creates this object:
     * LONG_PRESS starts a long press and cancels any queued single click, SINGLE_CLICK sends a
     * full press and release once no second tap came in time. Both end the pending tap by clearing
     * mIsClicking.
     */
    public final Handler mHandler = new CallbackHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case LONG_PRESS:
                    // Set before the callback so the coming ACTION_UP is routed to longClickUp
                    // instead of a click release.
                    mIsLongPressed = true;
                    longClickDown();
                    mHandler.removeMessages(SINGLE_CLICK);
                    mIsClicking = false;
                    break;
                case SINGLE_CLICK:
                    clickDown();
                    clickUp();
                    mIsClicking = false;
                    break;
                default:
                    LogUtils.d(TAG, String.format(Locale.ENGLISH, "do not handle Message for what:%d.", msg.what));
                    break;
            }
            return true;
        }
    });
    public static final int LONG_PRESS = 1;
    public static final int SINGLE_CLICK = 2;
    private Bitmap mCursorBitmap;
    /**
     * When true, scaled finger deltas are added to the cursor position instead of the cursor
     * jumping under the finger.
     */
    private boolean mIsRelativeMove = false;
    private float mMoveSensitivity = 1.0f;
    private boolean mCursorVisibility = true;
    /**
     * Hotspot offsets are subtracted when drawing the cursor image, so the hotspot, not the image
     * corner, sits at the pointer position.
     */
    private int mHotSpotX;
    private int mHotSpotY;
    /**
     * True from a down until that tap is resolved as a click, drag, long press or double click; a
     * second down while it is still true becomes a double click.
     */
    private boolean mIsClicking = false;
    /**
     * Set by the down that fired a double click so the matching up sends nothing.
     */
    private boolean mDoubleClickFinished;
    /**
     * Position of the first tap, used to place the remote mouse when a double click fires.
     */
    private float mClickingPosX;
    private float mClickingPosY;
    private boolean mIsLongPressed = false;
    /**
     * Previous touch of the current gesture, used for movement deltas; cleared on ACTION_UP so a
     * new gesture starts with no delta.
     */
    private TouchEvent mLastTouch;
    private PcZoomHandler mScalingHandler;
    private boolean mEnableTouch = true;
    private float mTouchDownX;
    private float mTouchDownY;
    private boolean mIsMoving = false;
    private OnLongClickListener mLongClickListener = new DefaultLongClickListener();
    private OnClickListener mClickListener = new DefaultClickListener();
    private OnDoubleClickListener mDoubleClickListener;
    private static final String TAG = "PcTouchHandler";
    /**
     * Cursor position in render-view pixels: relative mode adds to it, absolute mode overwrites
     * it, and neither clamps it.
     */
    private float accumulatedX;
    private float accumulatedY;
    /**
     * Taken from the ViewPort rect and zero until the first update, which blocks delta moves and
     * cursor drawing.
     */
    private int mViewPortWidth;
    private int mViewPortHeight;
    /**
     * Lets updateCursor centre the cursor only on its first successful run.
     */
    private boolean mIsCursorShown = false;
    /**
     * -1 means not yet seeded; obtainTouchEvent seeds these once with half the render view size
     * and then sets them to 0 for good.
     */
    private int mInitMovementX = -1;
    private int mInitMovementY = -1;

    /**
     * Without a current session no cursor listener is installed and this object is not registered
     * with ViewPort, so viewport size and cursor images are not received.
     */
    public PcTouchHandler() {
        TcrSessionBridge bridge = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (bridge == null) {
            LogUtils.e(TAG, "create PcTouchHandler failed, session=null");
            return;
        }
        bridge.getMouse().setMouseInfoListener(new MouseInfoListener() {
            @Override
            public void onCursorBitmap(Bitmap bitmap, int hotSpotX, int hotSpotY) {
                updateCursor(bitmap, hotSpotX, hotSpotY);
            }
        });
        ViewPort.getInstance().addObserver(this);
    }

    public static class CallbackHandler extends Handler {
        public CallbackHandler(Handler.Callback callback) {
            super(callback);
        }
    }

    public PcZoomHandler getScalingHandler() {
        return mScalingHandler;
    }

    public void enableTouch(boolean enable) {
        mEnableTouch = enable;
    }

    /**
     * Creates the zoom handler only once; later calls only change its ratio range.
     */
    public void enableScaling(float min, float max) {
        if (mScalingHandler == null) {
            mScalingHandler = new PcZoomHandler(this);
        }
        mScalingHandler.setZoomRatio(min, max);
    }

    /**
     * Dropping the handler makes processMultipleFinger skip zoom handling.
     */
    public void disableScaling() {
        mScalingHandler = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mEnableTouch) {
            return false;
        }
        if (processMultipleFinger(v, event)) {
            return true;
        }
        processSingleFinger(event);
        return true;
    }

    public void resetTouch() {
        LogUtils.d(TAG, "reset Touch");
        // Clears the down point, ends a pending tap and cancels pending long-press and single-click
        // messages. mIsLongPressed keeps its value.
        mTouchDownX = 0;
        mTouchDownY = 0;
        mIsClicking = false;
        mHandler.removeMessages(LONG_PRESS);
        mHandler.removeMessages(SINGLE_CLICK);
    }

    /**
     * The new values apply from the next move or cursor update; cursorVisibility false hides the
     * local cursor whatever the remote reports.
     */
    public void setMouseConfig(boolean isRelativeMove, float moveSensitivity, boolean cursorVisibility) {
        mIsRelativeMove = isRelativeMove;
        mCursorVisibility = cursorVisibility;
        // An out-of-range sensitivity is rejected and the previous value kept.
        if (moveSensitivity >= 0.01 && moveSensitivity <= 10) {
            mMoveSensitivity = moveSensitivity;
        } else {
            LogUtils.w(TAG, "setMouseConfig moveSensitivity failed,moveSensitivity needs to be in the range [0.01,10.0]. Now moveSensitivity=" + mMoveSensitivity);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof ViewPort) {
            Rect rect = (Rect) arg;
            mViewPortWidth = rect.right;
            mViewPortHeight = rect.bottom;
            updateCursor();
        }
    }

    public void setOnLongClickListener(OnLongClickListener longClickListener) {
        mLongClickListener = longClickListener;
    }

    public void setOnClickListener(OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener doubleClickListener) {
        mDoubleClickListener = doubleClickListener;
    }

    /**
     * True means the event is consumed: either the zoom handler took it or a second finger went
     * down or up. Later two-finger moves still fall through and are read from pointer 0.
     */
    private boolean processMultipleFinger(View v, MotionEvent event) {
        if (mScalingHandler != null && mScalingHandler.onTouch(v, event)) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            return true;
        }
        return false;
    }

    /**
     * markTouchDown runs first so isMoved compares against this gesture's own down point, and
     * movement is sent before click state is decided.
     */
    private void processSingleFinger(MotionEvent event) {
        if (TcrSdk.getInstance().getCurrentSession() == null) {
            LogUtils.d(TAG, "Can not processSingleFinger, session=null");
            return;
        }
        markTouchDown(event);
        processTouchEvent(event);
        determineClickEvents(event);
    }

    private void markTouchDown(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchDownX = event.getX(0);
            mTouchDownY = event.getY(0);
        }
    }

    /**
     * Only down and move reposition the cursor; up clears the last touch, and other actions change
     * nothing here.
     */
    private void processTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                mLastTouch = null;
            }
            return;
        }
        processMoveEvent(event);
    }

    /**
     * Example, relative mode: a 10 px finger move with sensitivity 1.5 adds 15 to the accumulated
     * position, which is then drawn and sent as an absolute remote position.
     */
    private void processMoveEvent(MotionEvent event) {
        TouchEvent touch = obtainTouchEvent(event);
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            LogUtils.d(TAG, "processMoveEvent(touch) session=null");
            return;
        }
        CursorWindowState remoteDesktopInfo = session.getRemoteDesktopInfo();
        if (remoteDesktopInfo == null) {
            LogUtils.d(TAG, "processMoveEvent(event) failed, remoteDesktopInfo=null");
            return;
        }
        if (remoteDesktopInfo.cursorShowing) {
            if (mIsRelativeMove) {
                accumulatedX += touch.getMovementX() * mMoveSensitivity;
                accumulatedY += touch.getMovementY() * mMoveSensitivity;
                onMoveTo(accumulatedX, accumulatedY);
            } else {
                accumulatedX = touch.getTouchX();
                accumulatedY = touch.getTouchY();
                onMoveTo(touch.getTouchX(), touch.getTouchY());
            }
        } else {
            // With the remote cursor hidden, no local cursor is drawn and raw finger deltas go out
            // as a relative move.
            moveDeltaToRemoteSystem(touch.getMovementX(), touch.getMovementY());
        }
    }

    private void onMoveTo(float currentX, float currentY) {
        updateCursorPos(currentX, currentY);
        moveRemotePosTo(currentX, currentY);
    }

    /**
     * Example: a 10 px delta, remote width 1920, viewport width 960 and sensitivity 1 send 20. The
     * int cast truncates toward zero, so a scaled delta of 0.4 sends nothing.
     */
    private void moveDeltaToRemoteSystem(float deltaX, float deltaY) {
        if (mViewPortWidth == 0 || mViewPortHeight == 0) {
            LogUtils.e(TAG, String.format(Locale.ENGLISH,
                    "Cannot calculate remote pos, viewport:[%d,%d]", mViewPortWidth, mViewPortHeight));
            return;
        }
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            LogUtils.d(TAG, "moveDeltaToRemoteSystem(x,y) session=null");
            return;
        }
        CursorWindowState remoteDesktopInfo = session.getRemoteDesktopInfo();
        if (remoteDesktopInfo == null) {
            LogUtils.d(TAG, "remoteDesktopInfo is null, Cannot calculate remote pos.");
            return;
        }

        float remoteX = deltaX * remoteDesktopInfo.screenWidth / mViewPortWidth *
                mMoveSensitivity;
        float remoteY = deltaY * remoteDesktopInfo.screenHeight / mViewPortHeight *
                mMoveSensitivity;
        session.getMouse().onDeltaMove((int) remoteX, (int) remoteY);
    }

    /**
     * The first call seeds the movement values with half the render view size, so in relative mode
     * the first touch puts the cursor at the centre (1080x720 gives 540,360). Later calls pass 0,
     * and when a previous touch exists the movement becomes the position difference from it.
     */
    private TouchEvent obtainTouchEvent(MotionEvent event) {
        if (mInitMovementX == -1 || mInitMovementY == -1) {
            mInitMovementX = getRenderViewWidth() / 2;
            mInitMovementY = getRenderViewHeight() / 2;
        }
        TouchEvent touch = new TouchEvent(actionType(event), event.getX(0), event.getY(0),
                mInitMovementX, mInitMovementY, System.currentTimeMillis());
        mInitMovementX = 0;
        mInitMovementY = 0;
        if (mLastTouch != null) {
            touch.setMovementX(touch.getTouchX() - mLastTouch.getTouchX());
            touch.setMovementY(touch.getTouchY() - mLastTouch.getTouchY());
        }
        mLastTouch = touch;
        return touch;
    }

    /**
     * Maps down to 0, move to 2 and every other action to 1.
     */
    private int actionType(MotionEvent event) {
        int type = 1;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            type = 0;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            type = 2;
        }
        return type;
    }

    /**
     * Example: position (100,50) with hotspot (4,2) draws the cursor image at (96,48).
     */
    private void updateCursorPos(float currentX, float currentY) {
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            LogUtils.d(TAG, "updateCursorPos() session=null");
            return;
        }
        TcrRenderView renderView = session.getCurrentRenderView();
        if (renderView == null) {
            LogUtils.d(TAG, "updateCursorPos() renderView=null");
            return;
        }

        renderView.setCursorPos((int) (currentX - mHotSpotX), (int) (currentY - mHotSpotY));
    }

    /**
     * Adds half the size difference between viewport and render view, scales to the remote screen,
     * clamps, then adds the app window offsets. Example: viewport 1280x720, view 1200x720, remote
     * 2560x1440: x 600 gives offset 40, then 640, then 1280.
     */
    private void moveRemotePosTo(float currentX, float currentY) {
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            LogUtils.d(TAG, "moveRemotePosTo(x,y) session=null");
            return;
        }
        CursorWindowState cursorWindowState = session.getRemoteDesktopInfo();
        if (cursorWindowState == null) {
            LogUtils.d(TAG, "Remote desktop info is null, Cannot calculate remote pos.");
            return;
        }
        int xOffset = (mViewPortWidth - getRenderViewWidth()) / 2;
        int yOffset = (mViewPortHeight - getRenderViewHeight()) / 2;
        float x = currentX + xOffset;
        float y = currentY + yOffset;
        int remoteWidth = cursorWindowState.screenWidth;
        int remoteHeight = cursorWindowState.screenHeight;
        float remoteX = x * remoteWidth / mViewPortWidth;
        float remoteY = y * remoteHeight / mViewPortHeight;

        LogUtils.v(TAG, "x:" + remoteX + ",y:" + remoteY + " old(" + currentX + "," + currentY + ")offset["
                + xOffset + "," + yOffset + "] remote[" + remoteWidth + "," + remoteHeight + "],local[" + mViewPortWidth
                + "," + mViewPortHeight + "],parent[" + getRenderViewWidth() + "," + getRenderViewHeight() + "]");
        // Clamping to the last remote pixel happens before the window offset is added, so the
        // offset can move the result past the screen size.
        remoteX = Math.min(Math.max(0, remoteX), remoteWidth - 1);
        remoteY = Math.min(Math.max(0, remoteY), remoteHeight - 1);
        remoteX = (int) (remoteX + cursorWindowState.appWindowLeftOffset);
        remoteY = (int) (remoteY + cursorWindowState.appWindowTopOffset);
        LogUtils.v(TAG, "remote left " + cursorWindowState.appWindowLeftOffset + " remote top " +
                cursorWindowState.appWindowTopOffset + " hotspot[" + mHotSpotX + "," + mHotSpotY +
                "] calculated:(" + remoteX + "," + remoteY + ")");
        int remoteXInt = (int) remoteX;
        int remoteYInt = (int) remoteY;
        LogUtils.v(TAG, "move to calculated (" + remoteXInt + "," + remoteYInt + "),origin:[" +
                currentX + "," + currentY + "]offset:[" + xOffset + "," + yOffset + "]");
        session.getMouse().onMoveTo(remoteXInt, remoteYInt);
    }

    /**
     * A null bitmap is ignored, keeping the previous image and hotspot.
     */
    private void updateCursor(Bitmap bitmap, int hotSpotX, int hotSpotY) {
        if (bitmap == null) {
            LogUtils.d(TAG, "updateCursor() cursorBitmap=null");
            return;
        }
        mHotSpotX = hotSpotX;
        mHotSpotY = hotSpotY;
        mCursorBitmap = bitmap;
        updateCursor();
    }

    /**
     * Draws the cursor only when session, viewport width, remote info, non-zero remote height,
     * bitmap and render view are all present; otherwise it returns and is retried on the next
     * viewport update or cursor image.
     */
    private void updateCursor() {
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();

        if (session == null) {
            LogUtils.d(TAG, "updateCursor() session=null");
            return;
        }
        if (mViewPortWidth == 0) {
            LogUtils.d(TAG, "updateCursor() mViewPortWidth=0");
            return;
        }
        CursorWindowState remoteDesktopInfo = session.getRemoteDesktopInfo();
        if (remoteDesktopInfo == null) {
            LogUtils.d(TAG, "updateCursor() remoteDesktopInfo=null");
            return;
        }
        if (remoteDesktopInfo.screenHeight == 0) {
            LogUtils.d(TAG, "updateCursor() mRemoteHeight=0");
            return;
        }
        if (mCursorBitmap == null) {
            LogUtils.d(TAG, "updateCursor() mCursorBitmap=null");
            return;
        }
        TcrRenderView renderView = session.getCurrentRenderView();
        if (renderView == null) {
            LogUtils.d(TAG, "updateCursor() renderView=null");
            return;
        }

        // Example: a 32 px bitmap, remote height 1080 and viewport height 540 give a drawn height
        // of 16.
        double ratio = mCursorBitmap.getHeight() * 1.0 / remoteDesktopInfo.screenHeight;
        int desHeight = (int) (ratio * mViewPortHeight);
        renderView.setCursorImage(mCursorBitmap, desHeight);
        // The local cursor shows only when the config allows it and the remote reports its cursor
        // as showing.
        if (mCursorVisibility) {
            renderView.setCursorVisibility(remoteDesktopInfo.cursorShowing);
        } else {
            renderView.setCursorVisibility(false);
        }
        // Centres the drawn cursor on first show only; accumulatedX/Y are not touched here.
        if (!mIsCursorShown) {
            updateCursorPos(getRenderViewWidth() / 2.0f, getRenderViewHeight() / 2.0f);
        }
        mIsCursorShown = true;
    }

    /**
     * Returns 0 without a session or view, which then feeds the offsets and movement seeds as 0.
     */
    private int getRenderViewWidth() {
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            return 0;
        }
        FrameLayout renderView = session.getCurrentRenderView();
        if (renderView == null) {
            return 0;
        }
        return renderView.getWidth();
    }

    private int getRenderViewHeight() {
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            return 0;
        }
        FrameLayout renderView = session.getCurrentRenderView();
        if (renderView == null) {
            return 0;
        }
        return renderView.getHeight();
    }

    /**
     * The long press fires after the system long-press timeout unless a move past the touch slop
     * or the up cancels LONG_PRESS first.
     */
    private void pendingLongClickDown() {
        mIsLongPressed = false;
        mHandler.sendEmptyMessageDelayed(LONG_PRESS, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Down with neither long-click nor double-click listener presses the button at once. Otherwise
     * the down becomes a pending tap, or a double click if one is still pending. Moving past the
     * slop turns a pending tap into a held press. Up ends a long press, defers a single click, or
     * releases the button.
     */
    private void determineClickEvents(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsMoving = false;
                if (mLongClickListener == null && mDoubleClickListener == null) {
                    clickDown();
                    return;
                }
                // A pending tap here means the previous up queued SINGLE_CLICK, so cancelling it
                // and firing the double click replaces that single click.
                if (mIsClicking) {
                    mHandler.removeMessages(SINGLE_CLICK);
                    doubleClick();
                    mIsClicking = false;
                    mDoubleClickFinished = true;
                    return;
                }
                mClickingPosX = event.getX(0);
                mClickingPosY = event.getY(0);
                pendingLongClickDown();
                mIsClicking = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move past the slop cancels the long press and presses the button if a
                // tap was pending, so the drag happens with the button held.
                if (isMoved(mTouchDownX, mTouchDownY, event)) {
                    mHandler.removeMessages(LONG_PRESS);
                    if (!mIsMoving) {
                        if (mIsClicking) {
                            clickDown();
                        }
                        mIsMoving = true;
                        mIsClicking = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mHandler.removeMessages(LONG_PRESS);
                if (mLongClickListener != null && mIsLongPressed) {
                    longClickUp();
                    break;
                }
                // A drag (neither a pending tap nor a double click) releases the button at once.
                if (mDoubleClickListener != null && (mIsClicking || mDoubleClickFinished)) {
                    if (mDoubleClickFinished) {
                        mDoubleClickFinished = false;
                        break;
                    }
                    // Deferred by the tap timeout so a second down within it can still become a
                    // double click.
                    mHandler.sendEmptyMessageDelayed(SINGLE_CLICK, ViewConfiguration.getTapTimeout());
                    break;
                }
                // A tap that neither moved nor was held presses the button only now.
                if (mIsClicking) {
                    clickDown();
                    mIsClicking = false;
                }
                clickUp();
            default:
                break;
        }
    }

    /**
     * Compares squared distance to squared slop with int-truncated deltas. Example: slop 8 gives
     * 64; deltas (6,6) give 72, which counts as moved. Any exception reading the pointer returns
     * false.
     */
    private static boolean isMoved(float downX, float downY, @NonNull MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        final int touchSlop = ViewConfiguration.get(TcrSdk.getInstance().getContext()).getScaledTouchSlop();
        final int touchSlopSquare = touchSlop * touchSlop;
        int deltaX;
        int deltaY;
        try {
            deltaX = (int) (downX - event.getX(0));
            deltaY = (int) (downY - event.getY(0));
        } catch (Exception e) {
            return false;
        }
        return (deltaX * deltaX + deltaY * deltaY) > touchSlopSquare;
    }

    private void longClickUp() {
        LogUtils.d(TAG, "long click up.");
        if (mLongClickListener != null) {
            mLongClickListener.onLongClickUp();
        }
        mIsLongPressed = false;
    }

    private void longClickDown() {
        LogUtils.d(TAG, "long click down.");
        if (mLongClickListener != null) {
            mLongClickListener.onLongClickDown();
        }
    }

    private void clickDown() {
        LogUtils.d(TAG, "click down.");
        if (mClickListener != null) {
            mClickListener.onClickDown();
        }
    }

    private void clickUp() {
        LogUtils.d(TAG, "click up.");
        if (mClickListener != null) {
            mClickListener.onClickUp();
        }
    }

    /**
     * Without a session nothing is sent, yet determineClickEvents still marks the double click
     * finished.
     */
    private void doubleClick() {
        LogUtils.d(TAG, "double click.");
        if (mDoubleClickListener != null) {
            if (TcrSdk.getInstance().getCurrentSession() == null) {
                LogUtils.d(TAG, "double click failed\uff0cmove mouse to first position->session=null");
                return;
            }
            // Moves the remote mouse to the first tap, mapped to remote coordinates as a tap is.
            moveRemotePosTo(mClickingPosX, mClickingPosY);
            mDoubleClickListener.onDoubleClick();
        }
    }

    /**
     * Long presses arrive as a down when the timeout fires and an up when the finger lifts.
     */
    public interface OnLongClickListener {
        void onLongClickDown();

        void onLongClickUp();
    }

    /**
     * A plain click is a down followed by an up; during a drag the up comes when the finger lifts.
     */
    public interface OnClickListener {
        void onClickDown();

        void onClickUp();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

}
