/*
 * Robolectric tests of TcrRenderView on a session run by SessionFixture. connect() creates the
 * session and view, lays the view out at 1000x1000 and attaches it, and only then calls init and
 * start, so the first frames are sized against a known view. Results are read back from the
 * ViewPort singleton, which the whole process shares, so tearDown puts its scale type and rotation
 * back after closing the fixture. Asynchronous outcomes are awaited with SessionFixture.idleUntil,
 * and callers assert its boolean rather than assume the wait succeeded.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.manager.DebugViewManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The render view shows the session's video, with ViewPort, cursor, debug view and super resolution. */
@RunWith(RobolectricTestRunner.class)
public class TcrRenderViewTest {
    private SessionFixture f;
    private TcrRenderView view;
    /**
     * Counts the view observer's callbacks; the frames test resets it for each view type and
     * expects exactly one per connection.
     */
    private int firstFrames;

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
    }

    @After
    public void tearDown() {
        f.close();
        // ViewPort is process-wide: leave its defaults to the next tests
        ViewPort.getInstance().setScaleType(ScaleType.SCALE_ASPECT_FIT);
        ViewPort.getInstance().setVideoRotation(VideoRotation.ROTATION_0);
    }

    /** A session with a render view of the type set before start, laid out at 1000x1000, connected. */
    private void connect(TcrRenderViewType type) {
        // from a square video, so that the next size ViewPort sees is from these frames
        ViewPort.getInstance().setVideoSize(1, 1);
        // setRenderView follows measure and layout, and init and start follow setRenderView, so
        // the view's size is already known when frames begin.
        f.create(TcrSessionConfig.builder().build());
        view = TcrSdk.getInstance().createTcrRenderView(RuntimeEnvironment.getApplication(), f.session, type);
        view.setObserver(() -> firstFrames++);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        f.session.setRenderView(view);
        f.init();
        f.start();
    }

    /**
     * Polls until ViewPort's right and bottom edges equal the given size; returns false if the
     * wait gives up, so every caller wraps it in assertTrue.
     */
    private static boolean viewPort(int width, int height) {
        return SessionFixture.idleUntil(() -> ViewPort.getInstance().getViewPortRight() == width
                && ViewPort.getInstance().getViewPortBottom() == height);
    }

    @Test
    public void framesReachSurfaceAndTextureViewsAndTheFirstCancelsTheConnectTimeout() throws Exception {
        // Each view type gets its own fixture: the old one is closed and replaced at the end of
        // the iteration, and tearDown closes the last one.
        for (TcrRenderViewType type : TcrRenderViewType.values()) {
            firstFrames = 0;
            connect(type);

            // Once the first frame is drawn, fit scaling of the 1280x720 frames into the 1000x1000
            // view gives a width of 1000 and a height of 720*1000/1280 = 562.5, truncated to 562.
            assertTrue(type + " " + f.events, SessionFixture.idleUntil(
                    () -> f.events.contains("on_event_first_frame_draw:")));
            // the stand-in's 1280x720 frames reached ViewPort; a PC remote gets no screen_config_change
            assertTrue(type.toString(), viewPort(1000, 562));
            // the connect timeout (15 s by default) was cancelled by the first frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertFalse(f.events.toString(), f.events.stream()
                    .anyMatch(e -> e.startsWith("error:4:") || e.startsWith("screen_config_change:")));
            // Exactly one observer call per connection, even after the extra 16 s of looper time.
            assertEquals(1, firstFrames);
            f.close();
            f = new SessionFixture();
        }
    }

    @Test
    public void theVideoSizeRotationAndScaleTypeSetTheViewPort() throws Exception {
        // The platform is switched to android so that the resize below is reported as
        // screen_config_change.
        f.cloud.setPlatform("android");
        connect(TcrRenderViewType.SURFACE);
        assertTrue(viewPort(1000, 562));

        f.session.setRemoteDesktopResolution(720, 1280);

        // The portrait 720x1280 video now fills the height: 1000 high and 720*1000/1280 = 562
        // wide.
        assertTrue(viewPort(562, 1000));
        assertTrue(f.events.toString(), f.events.stream().anyMatch(e -> e.startsWith("screen_config_change:")
                && e.contains("\"width\":720,\"height\":1280")));
        // These setters reach the ViewPort singleton, which is why the assertions read them there
        // and tearDown restores them.
        view.setVideoScaleType(ScaleType.SCALE_ASPECT_CROP);
        view.setVideoRotation(VideoRotation.ROTATION_90);
        assertEquals(ScaleType.SCALE_ASPECT_CROP, ViewPort.getInstance().getScaleType());
        assertEquals(VideoRotation.ROTATION_90, ViewPort.getInstance().getVideoRotation());
    }

    @Test
    public void theCursorIsAViewAboveTheVideo() throws Exception {
        // No connect and no layout: the cursor is checked on the view alone.
        f.create(TcrSessionConfig.builder().build());
        view = TcrSdk.getInstance().createTcrRenderView(RuntimeEnvironment.getApplication(), f.session,
                TcrRenderViewType.TEXTURE);
        // Position and visibility calls made before any image add no child view.
        int children = view.getChildCount();
        view.setCursorPos(1, 2);
        view.setCursorVisibility(true);
        assertEquals(children, view.getChildCount());

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Two image calls add only one child, and the size from the second call, 48, is the one
        // used for width and height.
        view.setCursorImage(bitmap, 32);
        view.setCursorImage(bitmap, 48);
        view.setCursorPos(10, 20);
        view.setCursorVisibility(false);

        assertEquals(children + 1, view.getChildCount());
        // The cursor is the child appended after the ones that existed before the first image.
        View cursor = view.getChildAt(children);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cursor.getLayoutParams();
        assertEquals(48, params.width);
        assertEquals(48, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertSame(bitmap, ((BitmapDrawable) cursor.getBackground()).getBitmap());
        // Visibility set to false before the image arrived shows as GONE, not INVISIBLE.
        assertEquals(View.GONE, cursor.getVisibility());
        view.setCursorVisibility(true);
        assertEquals(View.VISIBLE, cursor.getVisibility());
    }

    /**
     * Concatenates the text of every TextView under v, depth first in child order; other leaf
     * views add nothing, so an empty result means no text yet.
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void theDebugViewShowsTheLiveStats() throws Exception {
        connect(TcrRenderViewType.SURFACE);
        View debugView = null;
        // If several DebugView children exist, the last one is kept; if there is none, overlay
        // stays null and the visibility check fails with a NullPointerException.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof DebugViewManager.DebugView) {
                debugView = view.getChildAt(i);
            }
        }
        // An effectively final copy for use in the lambda below.
        View overlay = debugView;

        view.showDebugView(true);

        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The stats text updates asynchronously, so it is polled; on failure the message shows the
        // text at assertion time.
        assertTrue(text(overlay), SessionFixture.idleUntil(() -> text(overlay).contains("Resolution: 1280 x 720")));
        view.showDebugView(false);
        // Either GONE or INVISIBLE passes.
        assertNotEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void superResolutionRunsTheViewsFramesThroughMonetAndItsFpsIsTheStatsFps() throws Exception {
        connect(TcrRenderViewType.SURFACE);
        // stats is a shared instance; zeroing it means the wait below only passes on a value
        // written after super resolution was enabled.
        PerfValue stats = PerfValueCollector.getInstance().stats;
        stats.srFrameRateOutput = 0;

        view.enableSuperResolution(true);

        assertTrue(SessionFixture.idleUntil(() -> stats.srFrameRateOutput > 0));
        assertTrue(nextStatsFps() > 0);
        view.enableSuperResolution(false);
        // Monet's fps is no longer measured nor reported: the stats take the WebRTC output rate again
        stats.srFrameRateOutput = -1;
        nextStatsFps();
        assertTrue(nextStatsFps() >= 0);
        assertEquals(-1, stats.srFrameRateOutput);
    }

    /** The fps of the next "on_event_stats". */
    private int nextStatsFps() throws Exception {
        // Only events appended after this index count, so an older stats event cannot answer.
        int events = f.events.size();
        assertTrue(SessionFixture.idleUntil(() -> f.events.subList(events, f.events.size()).stream()
                .anyMatch(e -> e.startsWith("on_event_stats:"))));
        // Returns the fps of the first stats event in that range; the wait above guarantees a
        // match, so the AssertionError is only a guard.
        for (String e : f.events.subList(events, f.events.size())) {
            if (e.startsWith("on_event_stats:")) {
                return new JSONObject(e.substring("on_event_stats:".length())).getInt("fps");
            }
        }
        throw new AssertionError();
    }

    /** Asks the stand-in for a new desktop size and gives its frames 300 ms to arrive. */
    private void resizeRemote(int width, int height) throws Exception {
        // The ack count is taken first so that the wait ends on the ack for this request, not an
        // earlier one.
        int acks = f.cloud.received("ack").size();
        f.session.setRemoteDesktopResolution(width, height);
        f.cloud.awaitReceived("ack", acks + 1, SessionFixture.TIMEOUT_MS);
        // The condition is never true, so this always idles the full 300 ms; its result is
        // ignored.
        SessionFixture.idleUntil(() -> false, 300);
    }

    @Test
    public void aDetachedViewGetsNoMoreFramesUntilItIsSetAgain() throws Exception {
        connect(TcrRenderViewType.TEXTURE);
        assertTrue(viewPort(1000, 562));

        // While the view is detached, the 1000x500 frames that follow must leave ViewPort at the
        // old height of 562.
        f.session.setRenderView(null);
        resizeRemote(1000, 500);
        assertEquals(562, ViewPort.getInstance().getViewPortBottom());

        f.session.setRenderView(view);
        // Once the view is reattached, the 2:1 frames fill the width of the 1000x1000 view
        // exactly, giving 1000x500.
        assertTrue(viewPort(1000, 500));
    }
}
