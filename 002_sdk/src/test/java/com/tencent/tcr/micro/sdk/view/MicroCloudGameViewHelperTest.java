package com.tencent.tcr.micro.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.tencent.tcr.micro.sdk.MicroFixture;
import com.tencent.tcr.micro.sdk.biz.MicroCloudGameBiz;
import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.VideoRotation;
import com.tencent.tcr.sdk.hide.ViewPort;
import com.tencent.tcr.sdk.plugin.impl.TcrRenderViewImpl;
import com.tencent.tcr.sdk.plugin.manager.DebugViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** GUIDE §6 job 15: the game screen's view for a micro cloud game. */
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
    }

    @Test
    public void noSessionNoView() throws Exception {
        MicroFixture.set(m.biz, MicroCloudGameBiz.class, "mTcrSession", null);
        assertThrows(IllegalStateException.class, () -> new MicroCloudGameViewHelper(m.app));
    }

    @Test
    public void showsTheGameWithTouchRotationSuperResolutionAndDebugView() throws Exception {
        m.start();
        MicroCloudGameViewHelper helper = new MicroCloudGameViewHelper(m.app);
        helper.getGameView().layout(0, 0, 1280, 720);
        m.play();
        m.await("firstFrame");

        long now = SystemClock.uptimeMillis();
        helper.getGameView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertTrue(SessionFixture.idleUntil(() -> m.cloud.received("km").stream()
                .anyMatch(b -> new String(b).contains("\"pointer_id\":0"))));
        helper.updateRotation("portrait", 1280, 720);
        assertEquals(VideoRotation.ROTATION_90, ViewPort.getInstance().getVideoRotation());
        helper.updateRotation("landscape", 720, 1280);
        assertEquals(VideoRotation.ROTATION_270, ViewPort.getInstance().getVideoRotation());
        helper.enableSuperResolution(true);
        assertTrue(((TcrRenderViewImpl) helper.getGameView()).isSREnable());
        helper.showDebugView(true);
        assertTrue(DebugViewManager.enabled);
        helper.releaseGameView();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "releaseRenderer".equals(l.msg)));
    }
}
