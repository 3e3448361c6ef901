/*
 * Checks MicroCloudGameViewHelper against a MicroFixture. Construction must fail without a
 * session. With a started, playing session the helper's game view must do several things: send
 * touches to the cloud as "km" messages, turn rotation requests into ViewPort's process-wide video
 * rotation, show a DebugView overlay, and route frames through super resolution until the view is
 * released. tearDown resets the rotation and the debug-view flag, since both live in singletons
 * that outlast the fixture.
 */
package com.tencent.tcr.micro.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.tcr.micro.sdk.MicroFixture;
import com.tencent.tcr.micro.sdk.biz.MicroCloudGameBiz;
import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.VideoRotation;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.manager.DebugViewManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game screen's view for a micro cloud game. */
@RunWith(RobolectricTestRunner.class)
public class MicroCloudGameViewHelperTest {
    private MicroFixture m;

    @Before
    public void setUp() throws Exception {
        m = new MicroFixture();
    }

    @After
    public void tearDown() throws Exception {
        m.close();
        // process-wide: leave their defaults to the next tests
        ViewPort.getInstance().setVideoRotation(VideoRotation.ROTATION_0);
        DebugViewManager.getInstance().setDebugViewEnabled(false);
    }

    @Test
    public void noSessionNoView() throws Exception {
        // Nulls the biz's mTcrSession by reflection, so the constructor meets the no-session case
        // and throws IllegalStateException.
        MicroFixture.set(m.biz, MicroCloudGameBiz.class, "mTcrSession", null);
        assertThrows(IllegalStateException.class, () -> new MicroCloudGameViewHelper(m.app));
    }

    @Test
    public void showsTheGameWithTouchRotationSuperResolutionAndDebugView() throws Exception {
        m.start();
        MicroCloudGameViewHelper helper = new MicroCloudGameViewHelper(m.app);
        // Gives the game view a 1280x720 size before play, so it already has one when the first
        // frame and the touch below arrive.
        helper.getGameView().layout(0, 0, 1280, 720);
        m.play();
        m.await("firstFrame");

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 20); the check then waits until some "km" message the cloud
        // received carries pointer_id 0.
        helper.getGameView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(SessionFixture.idleUntil(() -> m.cloud.received("km").stream()
                .anyMatch(b -> new String(b).contains("\"pointer_id\":0"))));
        // The next three calls trace the mapping: portrait with width 1280 over height 720 gives
        // ROTATION_90, landscape with 720x1280 gives ROTATION_270, and landscape with 1280x720
        // gives ROTATION_0.
        helper.updateRotation("portrait", 1280, 720);
        assertEquals(VideoRotation.ROTATION_90, ViewPort.getInstance().getVideoRotation());
        helper.updateRotation("landscape", 720, 1280);
        assertEquals(VideoRotation.ROTATION_270, ViewPort.getInstance().getVideoRotation());
        helper.updateRotation("landscape", 1280, 720);
        assertEquals(VideoRotation.ROTATION_0, ViewPort.getInstance().getVideoRotation());
        helper.showDebugView(true);
        ViewGroup view = (ViewGroup) helper.getGameView();
        // Keeps the last child that is a DebugView; if there is none, overlay stays null and the
        // visibility check throws instead of failing the assertion.
        View overlay = null;
        for (int i = 0; i < view.getChildCount(); i++) {
            overlay = view.getChildAt(i) instanceof DebugViewManager.DebugView ? view.getChildAt(i) : overlay;
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // the view's frames go through super resolution, whose output rate is measured each second
        PerfValue stats = PerfValueCollector.getInstance().stats;
        // Zeroing the rate first means the wait below passes only on a measurement taken after
        // enabling.
        stats.srFrameRateOutput = 0;
        helper.enableSuperResolution(true);
        assertTrue(SessionFixture.idleUntil(() -> stats.srFrameRateOutput > 0));
        // after the release no frame reaches the view: super resolution neither renders nor measures
        helper.releaseGameView();
        // Blocks until an empty task submitted to the IO executor has run, and only then sets the
        // rate to the -1 marker.
        ThreadManager.getIoExecutor().submit(() -> { }).get();
        stats.srFrameRateOutput = -1;
        // A condition that never holds makes this a plain 1.5 s wait; the -1 surviving it shows
        // that no per-second measurement ran.
        SessionFixture.idleUntil(() -> false, 1500);
        assertEquals(-1, stats.srFrameRateOutput);
    }
}
