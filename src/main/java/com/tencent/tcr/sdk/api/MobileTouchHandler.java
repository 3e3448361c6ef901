/*
 * Forwards Android touch events from a view to the current session's touch screen, and picks one
 * of two paths from the session's WebRTC plan. Plan 1 packs all tracked pointers of an action into
 * one binary packet. Any other plan injects each pointer separately as floats, after mapping the
 * point for video rotation. Both paths centre the render view inside the viewport, shift local
 * coordinates by half the size difference, and clamp them to the viewport. The touchIds list is
 * state kept across events, and only the plan-1 path reads or changes it.
 */
package com.tencent.tcr.sdk.api;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.hide.bridge.TcrSessionBridge;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class MobileTouchHandler implements View.OnTouchListener {
    private static final String TAG = "MobileTouchListener";

    /**
     * Ids of pointers now down, in press order. Added on press, removed on release, all cleared on
     * cancel, and the only pointers a plan-1 move reports.
     */
    private ArrayList<Integer> touchIds = new ArrayList<>();

    /**
     * Builds lists of x, y and id for the pointers an action affects. It uses code 80 for a press,
     * 82 for a move and 81 for a release. It returns true in every case, so the view consumes the
     * touch even when nothing is sent.
     */
    private boolean onTouchTcrJ(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        ArrayList<Integer> xList = new ArrayList<>();
        ArrayList<Integer> yList = new ArrayList<>();
        ArrayList<Integer> touchIdList = new ArrayList<>();
        int touchCode = 0;

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchCode = 80;
                xList.add((int) event.getX(pointerIndex));
                yList.add((int) event.getY(pointerIndex));
                touchIdList.add(event.getPointerId(pointerIndex));
                // Remembering the id makes later moves report this pointer until it is released.
                touchIds.add(event.getPointerId(pointerIndex));
                break;
            case MotionEvent.ACTION_MOVE:
                touchCode = 82;

                // Reports every tracked pointer, not only the ones that moved. For example, with
                // ids 0 and 2 down, the packet carries two entries in press order.
                for (int i = 0; i < touchIds.size(); i++) {
                    int trackedIndex = event.findPointerIndex(touchIds.get(i));
                    // If any tracked id is absent from this event, the whole move is dropped and
                    // nothing is sent.
                    if (trackedIndex == -1) {
                        return true;
                    }
                    xList.add((int) event.getX(trackedIndex));
                    yList.add((int) event.getY(trackedIndex));
                    touchIdList.add(touchIds.get(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchCode = 81;

                xList.add((int) event.getX(pointerIndex));
                yList.add((int) event.getY(pointerIndex));
                touchIdList.add(event.getPointerId(pointerIndex));

                int touchIdOfUp = event.getPointerId(pointerIndex);
                // Integer.valueOf makes remove drop the element equal to the id, not the element
                // at that index. For example, touchIds [3, 0] minus released id 0 leaves [3].
                touchIds.remove(Integer.valueOf(touchIdOfUp));
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel forgets all pointers and sends no packet, so no release goes out for
                // them.
                touchIds.clear();
                return true;
            default:
                return true;
        }
        // getPressure without an index reads the first pointer, scaled by 255 (0.5 gives 127).
        // This one value is written into every pointer entry.
        int pressure = (int) (event.getPressure() * 255);
        send(touchCode, (byte) xList.size(), xList, yList, touchIdList, (byte) pressure);

        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Without a session it returns false, so the view does not consume the event.
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            LogUtils.d(TAG, "sendTouch() session=null");
            return false;
        }

        int webRTCPlan = session.getWebRtcPlan();
        if (webRTCPlan == 1) {
            // adapt tcrj platform
            return onTouchTcrJ(event);
        } else {
            return onTouchTcrO(event);
        }
    }

    /**
     * A press sends code 0 and a release sends code 2, for the acting pointer only. A move sends
     * code 1 for every pointer through sendMove. Unhandled actions are only logged, and true is
     * still returned.
     */
    private boolean onTouchTcrO(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                send(0, pointerId,
                        event.getX(pointerIndex),
                        event.getY(pointerIndex),
                        event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                sendMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                send(2, pointerId, event.getX(pointerIndex),
                        event.getY(pointerIndex),
                        event.getEventTime());
                break;
            default:
                LogUtils.d(TAG, "do not handle on touch event:" + event);
        }
        return true;
    }

    /**
     * Maps each pointer to the 0..65535 range of the local size, then packs all pointers into one
     * little-endian packet.
     */
    private void send(int touchCode, int pointerCount, ArrayList<Integer> xList, ArrayList<Integer> yList,
                      ArrayList<Integer> touchIdList, int pressure) {
        // Either missing the session or the render view drops the packet before any coordinate is
        // changed.
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            LogUtils.d(TAG, "sendTouch() session=null");
            return;
        }
        FrameLayout renderView = session.getCurrentRenderView();
        if (renderView == null) {
            LogUtils.w(TAG, "send() renderView=null");
            return;
        }

        // The viewport size is re-read for each pointer. A zero width or height aborts the whole
        // packet, even if earlier pointers were already converted in place.
        for (int i = 0; i < xList.size(); i++) {
            int parentWidth = ViewPort.getInstance().getViewPortRight();
            int parentHeight = ViewPort.getInstance().getViewPortBottom();
            if (parentWidth == 0 || parentHeight == 0) {
                LogUtils.e(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote coordinate! local[%d,%d]", parentWidth
                        , parentHeight));
                return;
            }

            int viewResolutionWidth = renderView.getWidth();
            int viewResolutionHeight = renderView.getHeight();

            // Centres the render view in the viewport. For example, a viewport 1080 wide and a
            // view 1000 wide give offset 40, so local x 0 becomes 40.
            int offsetX = (parentWidth - viewResolutionWidth) / 2;
            int offsetY = (parentHeight - viewResolutionHeight) / 2;

            int fixX = offsetX + xList.get(i);
            int fixY = offsetY + yList.get(i);
            // Clamping to 0..parentWidth keeps the ratio below within 0..1.
            fixX = Math.max(0, fixX);
            fixY = Math.max(0, fixY);

            fixX = Math.min(parentWidth, fixX);
            fixY = Math.min(parentHeight, fixY);

            float ratioX = (float) fixX / parentWidth;
            float ratioY = (float) fixY / parentHeight;

            // scale the normalized position to the 0..65535 range (the far edge, 65536, would wrap to 0 in 16 bits)
            int handleX = Math.min(65535, (int) ((ratioX - 0.5 + 0.5) * 65536.0));
            // For example, fixY 540 of height 1080 gives ratio 0.5 and handleY 32768. fixY equal
            // to the height gives 65536, which is capped to 65535.
            int handleY = Math.min(65535, (int) (65536 * ratioY));

            xList.set(i, handleX);
            yList.set(i, handleY);
        }

        // layout: code, count, then per pointer x(2), y(2), id, pressure, timestamp(8), little endian
        byte[] data = new byte[14 * pointerCount + 2];
        // Each pointer takes 14 bytes after a 2-byte header, so two pointers give a 30-byte array
        // with entries starting at offset 2.
        data[0] = (byte) (touchCode & 0xFF);
        int byteIndex = 1;
        data[byteIndex++] = (byte) (pointerCount);
        for (int i = 0; i < pointerCount; i++) {
            // Coordinates are written low byte first, so 32768 becomes 0x00 then 0x80. Only 16
            // bits are kept, which is why the handle values are capped.
            data[byteIndex++] = (byte) (xList.get(i) & 0xFF);
            data[byteIndex++] = (byte) ((xList.get(i) >> 8) & 0xFF);
            data[byteIndex++] = (byte) (yList.get(i) & 0xFF);
            data[byteIndex++] = (byte) ((yList.get(i) >> 8) & 0xFF);

            // The id and the pressure each keep only their low 8 bits.
            data[byteIndex++] = (byte) (touchIdList.get(i) & 0xFF);
            data[byteIndex++] = (byte) (pressure & 0xFF);
            // The timestamp is the wall clock when the packet is packed, read again for each
            // pointer, not the event time. It is written over 8 bytes, low byte first.
            long millis = System.currentTimeMillis();
            for (int pos = 0; pos < 8; pos++) {
                data[byteIndex++] = (byte) ((millis >> (8 * pos)) & 0xFF);
            }
        }
        // ByteBuffer.wrap shares the array rather than copying it.
        session.getTouchScreen().sendInput(ByteBuffer.wrap(data));
    }

    /**
     * Applies the same centring and clamping as the packet path but keeps the coordinates as
     * floats. It then passes the point, the event code, the pointer id and the local size, which
     * rotation may swap, to injectTouch.
     */
    private void send(int mouseEventCode, int pointerId, float x, float y, long eventTime) {
        TcrSessionBridge session = (TcrSessionBridge) TcrSdk.getInstance().getCurrentSession();
        if (session == null) {
            LogUtils.v(TAG, "send() session=null");
            return;
        }
        FrameLayout renderView = session.getCurrentRenderView();
        if (renderView == null) {
            LogUtils.w(TAG, "send() renderView=null");
            return;
        }
        // A zero viewport width or height stops the call, so nothing is injected.
        int parentWidth = ViewPort.getInstance().getViewPortRight();
        int parentHeight = ViewPort.getInstance().getViewPortBottom();
        if (parentWidth == 0 || parentHeight == 0) {
            LogUtils.e(TAG, String.format(Locale.ENGLISH, "Cannot calculate remote coordinate! local[%d,%d]", parentWidth
                    , parentHeight));
            return;
        }

        int viewWidth = renderView.getWidth();
        int viewHeight = renderView.getHeight();

        int offsetX = (parentWidth - viewWidth) / 2;
        int offsetY = (parentHeight - viewHeight) / 2;

        float fixX = x + offsetX;
        float fixY = y + offsetY;
        fixX = Math.max(0, fixX);
        fixY = Math.max(0, fixY);

        fixX = Math.min(parentWidth, fixX);
        fixY = Math.min(parentHeight, fixY);

        int localWidth = parentWidth;
        int localHeight = parentHeight;

        VideoRotation rotation =
                ViewPort.getInstance().getVideoRotation();
        // map the local point into the rotated video's coordinate space
        switch (rotation) {
            case ROTATION_0:
                break;
            // For example, with viewport 1080x1920, the point (100, 200) becomes x 200, y 980, and
            // the local size is reported as 1920x1080.
            case ROTATION_90: {
                float fixXTmp = parentWidth - fixX;
                fixX = fixY;
                fixY = fixXTmp;
                localWidth = parentHeight;
                localHeight = parentWidth;
                break;
            }
            // Both axes are mirrored, and the local size stays unchanged.
            case ROTATION_180:
                fixX = parentWidth - fixX;
                fixY = parentHeight - fixY;
                break;
            // For example, with viewport 1080x1920, the point (100, 200) becomes x 1720, y 100,
            // with the local size swapped to 1920x1080.
            case ROTATION_270: {
                float fixXTmp = fixX;
                fixX = parentHeight - fixY;
                fixY = fixXTmp;
                localWidth = parentHeight;
                localHeight = parentWidth;
                break;
            }
            default:
                // An unlisted rotation throws IllegalStateException out of onTouch.
                throw new IllegalStateException("rotation is illegal:" + rotation);
        }

        session
                .getTouchScreen()
                .injectTouch(fixX, fixY, mouseEventCode, pointerId,
                        localWidth, localHeight, eventTime);
        LogUtils.v(TAG,
                "type:" + mouseEventCode + " x:" + fixX + ",y:"
                        + fixY + " offset[" + offsetX + "," + offsetY + "],local[" + localWidth + ","
                        + localHeight + "],parent[" + viewWidth + "," + viewHeight + "]"
                        + " rotation:" + rotation);
    }

    /**
     * Sends code 1 for every pointer in the event, taking each id from its pointer properties.
     * Each send call re-reads the session and the viewport.
     */
    private void sendMove(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return;
        }
        int pointCount = event.getPointerCount();
        // One PointerProperties object is reused, because getPointerProperties overwrites it on
        // each pass.
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        for (int i = 0; i < pointCount; i++) {
            event.getPointerProperties(i, properties);
            float x = event.getX(i);
            float y = event.getY(i);
            send(1, properties.id, x, y, event.getEventTime());
        }
    }
}
