/*
 * Checks what input reaches f.cloud when touch handlers are set as a render view's
 * OnTouchListener. connect() builds a session on a given plan and platform, lays out a SURFACE
 * view and waits until ViewPort holds the expected video rectangle. touch() builds a MotionEvent
 * and dispatches it as Android would, so the listener sees real pointer ids and actions. Mobile
 * handlers are checked as JSON touch messages on plan 2 and as packed binary packets on plan 1,
 * and PC handlers as mouse messages after connectPc pushes the remote screen geometry.
 */
package com.tencent.tcr.sdk.api;

import static com.tencent.tcr.sdk.api.InputTest.assertSent;
import static com.tencent.tcr.sdk.api.InputTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.api.view.PcTouchListener;
import com.tencent.tcr.sdk.api.view.PcZoomHandler;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.hide.bridge.TcrSessionBridge;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MobileTouchHandler, PcTouchHandler and api.view.PcTouchListener as a render view's touch listener, on a
 * connected session whose 1280x720 video the view shows; what reaches the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private static final int DOWN = MotionEvent.ACTION_DOWN;
    private static final int MOVE = MotionEvent.ACTION_MOVE;
    private static final int UP = MotionEvent.ACTION_UP;
    /**
     * Pointer index 1 is encoded into the action, so these two constants act on the second pointer
     * of each event.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    /** Where the remote mouse goes for a touch at (180,90) and (280,135) of the 800x360 view (see connectPc). */
    private static final String AT_1 = "{type:'mousemove',x:300,y:230}";
    /**
     * Traced: the first point gives (180-80)*2+100 = 300 and 90*2+50 = 230; the second gives
     * (280-80)*2+100 = 500 and 135*2+50 = 320.
     */
    private static final String AT_2 = "{type:'mousemove',x:500,y:320}";
    private static final String PRESS = "{type:'mouseleft',down:true}";
    private static final String RELEASE = "{type:'mouseleft',down:false}";

    private SessionFixture f;
    private TcrRenderView view;

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
    }

    @After
    public void tearDown() {
        // Rotation is put back because one test turns the video 90 degrees.
        ViewPort.getInstance().setVideoRotation(VideoRotation.ROTATION_0);
        f.close();
    }

    /** A connected session with a render view laid out at width x height, once the view port holds the video. */
    private void connect(String plan, String platform, int width, int height, int viewPortWidth, int viewPortHeight) {
        // Plan and platform are set on f.cloud before the session is created.
        f.cloud.setPlan(plan).setPlatform(platform);
        f.create(TcrSessionConfig.builder().build());
        view = TcrSdk.getInstance().createTcrRenderView(RuntimeEnvironment.getApplication(), f.session,
                TcrRenderViewType.SURFACE);
        f.session.setRenderView(view);
        view.setVideoScaleType(ScaleType.SCALE_ASPECT_FIT); // both kept process-wide in ViewPort
        view.setVideoRotation(VideoRotation.ROTATION_0);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        f.init();
        f.start();
        // The wait may give up silently; the assertEquals after it then reports the actual size as
        // WxH.
        SessionFixture.idleUntil(() -> ViewPort.getInstance().getViewPortRight() == viewPortWidth
                && ViewPort.getInstance().getViewPortBottom() == viewPortHeight);
        assertEquals(viewPortWidth + "x" + viewPortHeight,
                ViewPort.getInstance().getViewPortRight() + "x" + ViewPort.getInstance().getViewPortBottom());
    }

    /**
     * A pc remote whose app window starts at (100,50) of its 1280x720 screen, on an 800x360 view: the video fills
     * 640x360 of it from x=80, so a touch at x maps to remote (x-80)*2+100 and y to y*2+50.
     */
    private void connectPc(boolean cursorShowing) throws Exception {
        // An 800x360 view with a 1280x720 video: fit scaling fills the 360 height, so the video is
        // 640 wide and centred with (800-640)/2 = 80 px on each side.
        connect("2", "pc", 800, 360, 640, 360);
        f.cloud.push("km", "{\"screen_width\":1280,\"screen_height\":720,\"screen_left\":100,\"screen_top\":50,"
                + "\"cpu_usage\":\"1.0\",\"gpu_usage\":\"1.0\",\"cursor_showing\":" + cursorShowing + "}");
        // appWindowLeftOffset reaching 100 shows that the pushed geometry was applied before any
        // touch is sent.
        assertTrue(SessionFixture.idleUntil(() -> ((TcrSessionBridge) f.session).getRemoteDesktopInfo()
                .appWindowLeftOffset == 100));
    }

    /** Dispatches a touch to the render view as Android does; {@code idXY} holds (pointer id, x, y) per pointer. */
    private boolean touch(View target, int action, int... idXY) {
        // Values are read in triples; a trailing incomplete triple is ignored.
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = idXY[3 * i];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time 0 and event time 1000, matching the timestamp 1000 that the expected touch
        // messages carry; every pointer is a finger with full pressure.
        MotionEvent event = MotionEvent.obtain(0, 1000, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Dispatching through the view rather than calling the listener directly lets the return
        // value show whether the listener consumed the event.
        boolean handled = target.dispatchTouchEvent(event);
        // The event came from obtain(), so it is returned to the pool once it has been dispatched.
        event.recycle();
        return handled;
    }

    private boolean touch(int action, int... idXY) {
        return touch(view, action, idXY);
    }

    /** A plan-1 packet as "code:id@x,y;..." after checking its size and the full pressure of every pointer. */
    private static String packet(byte[] p) {
        // A packet is 2 header bytes plus 14 per pointer, with the pointer count in byte 1; in
        // each pointer block, x and y are 16-bit little-endian at offsets 0 and 2, the id is at 4,
        // and a pressure byte at 5 must be 255.
        assertEquals(2 + 14 * p[1], p.length);
        // Byte 0 is printed unsigned as the packet's code.
        StringBuilder sb = new StringBuilder().append(p[0] & 0xff).append(':');
        for (int i = 2; i < p.length; i += 14) {
            assertEquals(255, p[i + 5] & 0xff);
            sb.append(i > 2 ? ";" : "").append(p[i + 4]).append('@')
                    .append((p[i] & 0xff) | (p[i + 1] & 0xff) << 8).append(',')
                    .append((p[i + 2] & 0xff) | (p[i + 3] & 0xff) << 8);
        }
        return sb.toString();
    }

    private static String touchEvent(int x, int y, int event, int pointer, int width, int height) {
        return "{type:'touch',x:" + x + ",y:" + y + ",event:" + event + ",pointer_id:" + pointer + ",width:" + width
                + ",height:" + height + ",timestamp:1000}";
    }

    @Test
    public void mobileTouchSendsTouchEventsInViewPortPixelsOnPlanTwo() {
        // the 1000x1000 view shows the video in 1000x562 from y=219
        connect("2", "android", 1000, 1000, 1000, 562);
        view.setOnTouchListener(new MobileTouchHandler());

        // (500,500) maps to (500, 500-219) = (500,281) in view-port pixels.
        assertTrue(touch(DOWN, 0, 500, 500));
        // The second pointer at y=0 lies above the video, so its y is clamped to 0; later, at
        // y=900, it lies below the video and clamps to 562.
        touch(SECOND_DOWN, 0, 500, 500, 1, 100, 0);
        touch(MOVE, 0, 510, 500, 1, 120, 900);
        touch(SECOND_UP, 0, 510, 500, 1, 120, 900);
        view.setVideoRotation(VideoRotation.ROTATION_90); // now 562x1000 from x=219, turned back to 1000x562
        // After the rotation, (400,300) lies 181 px into the 562 px wide video and 300 px down;
        // turned back, this gives x = 300 and y = 562-181 = 381.
        touch(UP, 0, 400, 300);

        // Every message carries the 1000x562 view-port size, which the rotation leaves unchanged.
        assertSent(sent(f, "km", 6, "touch"), touchEvent(500, 281, 0, 0, 1000, 562),
                touchEvent(100, 0, 0, 1, 1000, 562), touchEvent(510, 281, 1, 0, 1000, 562),
                touchEvent(120, 562, 1, 1, 1000, 562), touchEvent(120, 562, 2, 1, 1000, 562),
                touchEvent(300, 381, 2, 0, 1000, 562));
    }

    @Test
    public void mobileTouchSendsPackedPacketsOnPlanOneAndDropsAMoveThatMissesAPointer() throws Exception {
        // Packet coordinates are fractions of the video scaled to 0..65535: x = 500 of 1000 gives
        // 32768, 250 gives 16384 and 750 gives 49152, while y = 500 is 281 of 562, again 32768.
        connect("1", "android", 1000, 1000, 1000, 562);
        view.setOnTouchListener(new MobileTouchHandler());

        touch(DOWN, 0, 500, 500);
        touch(SECOND_DOWN, 0, 500, 500, 1, 250, 0);
        touch(MOVE, 0, 510, 500); // pointer 1 is missing: nothing is sent
        touch(MOVE, 0, 750, 500, 1, 250, 900); // below the video: the bottom edge
        touch(SECOND_UP, 0, 750, 500, 1, 250, 900);
        touch(UP, 0, 750, 500);
        touch(DOWN, 0, 500, 500);
        touch(SECOND_DOWN, 0, 500, 500, 1, 250, 0);
        touch(MotionEvent.ACTION_CANCEL, 0, 500, 500, 1, 250, 0); // both ids go with the gesture
        touch(DOWN, 0, 500, 500);
        // This move carries only pointer 0 and is still sent, which shows the cancel also dropped
        // pointer 1.
        touch(MOVE, 0, 750, 500);

        List<String> packets = new ArrayList<>();
        // Waits for nine packets; the list comparison below catches a wrong count or order.
        SessionFixture.idleUntil(() -> f.cloud.received("cg_publisher").size() >= 9);
        for (byte[] p : f.cloud.received("cg_publisher")) {
            packets.add(packet(p));
        }
        // The move with a missing pointer and the cancel itself send no packet, so eleven touches
        // give nine packets.
        assertEquals(Arrays.asList("80:0@32768,32768", "80:1@16384,0", "82:0@49152,32768;1@16384,65535",
                "81:1@16384,65535", "81:0@49152,32768", "80:0@32768,32768", "80:1@16384,0", "80:0@32768,32768",
                "82:0@49152,32768"), packets);
    }

    @Test
    public void withoutASessionMobileTouchIsLeftToTheViewAndPcTouchIsDropped() throws Exception {
        // TcrSdk's private mSession is cleared by reflection so that the handlers find no session.
        Field session = TcrSdk.class.getDeclaredField("mSession");
        session.setAccessible(true);
        session.set(TcrSdk.getInstance(), null);
        // A plain View, not a render view, receives the events.
        View plain = new View(RuntimeEnvironment.getApplication());

        plain.setOnTouchListener(new MobileTouchHandler());
        // MobileTouchHandler declines the event and leaves it to the view, while PcTouchHandler
        // consumes it even though nothing can be sent.
        assertFalse(touch(plain, DOWN, 0, 10, 10));
        plain.setOnTouchListener(new PcTouchHandler());
        assertTrue(touch(plain, DOWN, 0, 10, 10));
        assertTrue(touch(plain, UP, 0, 10, 10));
    }

    /**
     * Drag, tap, long press, double tap and (with a double-tap listener) a delayed tap, then a drag with the remote
     * cursor hidden, through {@code setDoubleClick}'s listener kind; what reaches the cloud.
     */
    private void assertMouseGestures(Consumer<Runnable> setDoubleClick) throws Exception {
        // the remote's 32 px arrow on its 720 px high screen, shown 360 px high
        assertTrue(SessionFixture.idleUntil(() -> SessionControlsTest.field(view, "mCursor") != null));
        // The cursor view appears once the remote cursor image arrives, and its height is scaled
        // by the video's 360/720.
        assertEquals(16, ((View) SessionControlsTest.field(view, "mCursor")).getLayoutParams().height);
        touch(DOWN, 0, 180, 90); // drag: the button goes down once the finger moved
        touch(MOVE, 0, 280, 135);
        touch(UP, 0, 280, 135);
        touch(DOWN, 0, 180, 90); // tap
        touch(UP, 0, 180, 90);
        touch(DOWN, 0, 180, 90); // long press: the button goes down before the finger lifts
        // Advances main looper time by the long-press timeout so that the long press fires without
        // a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        // The ninth mouse message comes after the drag's four and the tap's three: the long press
        // sends a move and then the press, before the finger lifts.
        assertEquals(JsonParser.parseString(PRESS), sent(f, "km", 9, "mouse").get(8));
        touch(UP, 0, 180, 90);
        List<String> doubleClicks = new ArrayList<>();
        // From here on a double-tap listener is installed, which changes how taps are sent.
        setDoubleClick.accept(() -> doubleClicks.add("double"));
        touch(DOWN, 0, 180, 90); // double tap: back to where the first tap went, no button
        touch(UP, 0, 180, 90);
        touch(DOWN, 0, 280, 135);
        touch(UP, 0, 280, 135);
        touch(DOWN, 0, 180, 90); // a tap waits for the tap timeout before it clicks
        touch(UP, 0, 180, 90);

        // Sixteen messages: four from the drag, three from the tap, three from the long press,
        // three moves with no button from the double tap, and three from the delayed tap.
        assertSent(sent(f, "km", 16, "mouse"), AT_1, AT_2, PRESS, RELEASE, AT_1, PRESS, RELEASE, AT_1, PRESS,
                RELEASE, AT_1, AT_2, AT_1, AT_1, PRESS, RELEASE);
        assertEquals(Arrays.asList("double"), doubleClicks);

        // This time there is no screen_left or screen_top, and the cursor is reported hidden.
        f.cloud.push("km", "{\"screen_width\":1280,\"screen_height\":720,\"cpu_usage\":\"1.0\",\"gpu_usage\":\"1.0\","
                + "\"cursor_showing\":false}");
        assertTrue(SessionFixture.idleUntil(() -> !((TcrSessionBridge) f.session).getRemoteDesktopInfo().cursorShowing));
        touch(DOWN, 0, 180, 90); // hidden cursor: moves by the scaled distance
        touch(MOVE, 0, 280, 135);
        touch(UP, 0, 280, 135);
        // With the cursor hidden, the finger's 100x45 px becomes a 200x90 delta at the 2x scale,
        // after a zero delta on the down; these four messages follow the first sixteen.
        assertEquals(Arrays.asList(JsonParser.parseString("{type:'mousedeltamove',x:0,y:0}"),
                JsonParser.parseString("{type:'mousedeltamove',x:200,y:90}"), JsonParser.parseString(PRESS),
                JsonParser.parseString(RELEASE)), sent(f, "km", 20, "mouse").subList(16, 20));
    }

    /** A pinch that would zoom the view past its 1..3 range; the zoom listener records into zooms and pivots. */
    private void pinch(PcZoomHandler zoom, List<Float> zooms, List<String> pivots) {
        zoom.setZoomListener(new PcZoomHandler.ZoomListener() {
            @Override
            public void onZoom(float scale) {
                zooms.add(scale);
            }

            @Override
            public void onPivot(float x, float y) {
                pivots.add(x + "," + y);
            }
        });

        // The finger gap goes 100, 300, 900 and 1900 px; at +1 zoom per 800 px of view width this
        // gives 1.25, 2 and 3.25, the last held at the upper bound of 3.
        touch(DOWN, 0, 200, 180);
        touch(SECOND_DOWN, 0, 200, 180, 1, 300, 180);
        touch(MOVE, 0, 200, 180, 1, 500, 180); // 200 px wider on an 800 px view: +0.25
        touch(MOVE, 0, 200, 180, 1, 1100, 180);
        touch(MOVE, 0, 200, 180, 1, 2100, 180);
        touch(SECOND_UP, 0, 200, 180, 1, 2100, 180);
        touch(UP, 0, 200, 180);
    }

    @Test
    public void pcTouchHandlerDrivesTheRemoteMouse() throws Exception {
        connectPc(true);
        PcTouchHandler handler = new PcTouchHandler();
        view.setOnTouchListener(handler);

        // Runs the shared gesture script, using the handler's own double-click setter.
        assertMouseGestures(listener -> handler.setOnDoubleClickListener(listener::run));
    }

    @Test
    public void pcTouchHandlerRelativeMoveGoesOnFromTheLastAbsoluteTouch() throws Exception {
        connectPc(true);
        PcTouchHandler handler = new PcTouchHandler();
        view.setOnTouchListener(handler);

        touch(DOWN, 0, 180, 90);
        touch(UP, 0, 180, 90);
        // In relative mode, the down at (500,300) keeps the cursor at AT_1, and the 100x45 px move
        // adds (200,90) on the remote, reaching (500,320) = AT_2.
        handler.setMouseConfig(true, 1f, true);
        touch(DOWN, 0, 500, 300); // relative: the cursor stays, then moves by the finger's distance
        touch(MOVE, 0, 600, 345);
        assertSent(sent(f, "km", 3, "mousemove"), AT_1, AT_1, AT_2);
    }

    @Test
    public void pcTouchHandlerPinchScalesTheViewWithinItsRange() throws Exception {
        connectPc(true);
        PcTouchHandler handler = new PcTouchHandler();
        view.setOnTouchListener(handler);
        // A zoom range of 1 to 3, the bounds the pinch should be clamped to.
        handler.enableScaling(1f, 3f);
        List<Float> zooms = new ArrayList<>();
        List<String> pivots = new ArrayList<>();

        pinch(handler.getScalingHandler(), zooms, pivots);
        assertEquals(3f, view.getScaleX(), 0f);
        // zoomed in, two fingers moving 40 px right in two steps move the pivot 40 px left
        touch(DOWN, 0, 200, 180);
        touch(SECOND_DOWN, 0, 200, 180, 1, 300, 180);
        touch(MOVE, 0, 220, 180, 1, 320, 180);
        touch(MOVE, 0, 240, 180, 1, 340, 180);
        touch(SECOND_UP, 0, 240, 180, 1, 340, 180);
        touch(UP, 0, 240, 180);
        view.resetView();

        // The three pinch values are 1.25, 2 and the clamped 3; the final 1f comes from resetView.
        assertEquals(Arrays.asList(1.25f, 2f, 3f, 1f), zooms);
        assertEquals(Arrays.asList("350.0,180.0", "330.0,180.0", "310.0,180.0"), pivots);
        assertEquals(1f, view.getScaleY(), 0f);
        // no mouse button goes down meanwhile
        assertFalse(sent(f, "km", 1, "mouseleft").contains(JsonParser.parseString(PRESS)));
        view.enablePinch(false); // only the pinch goes: a touch still drives the mouse
        // A touch still reaches the handler and is consumed.
        assertTrue(touch(DOWN, 0, 180, 90));
    }

    @Test
    public void pcTouchListenerDrivesTheRemoteMouse() throws Exception {
        connectPc(true);
        // PcTouchListener takes the session directly and must behave like PcTouchHandler under the
        // same script.
        PcTouchListener listener = new PcTouchListener(f.session);
        view.setOnTouchListener(listener);

        assertMouseGestures(doubleClick -> listener.setDoubleClickListener(doubleClick::run));
    }

    @Test
    public void pcTouchListenerPinchReachesItsZoomHandlerAndResets() throws Exception {
        connectPc(true);
        PcTouchListener listener = new PcTouchListener(f.session);
        view.setOnTouchListener(listener);
        listener.getZoomHandler().setZoomRatio(1f, 3f);

        pinch(listener.getZoomHandler(), new ArrayList<>(), new ArrayList<>());
        // Only growth is checked here, not the exact clamped value.
        assertTrue(view.getScaleX() > 1f);
        listener.getZoomHandler().resetZoom();
        // resetZoom returns the view's scale to 1.
        assertEquals(1f, view.getScaleX(), 0f);
    }
}
