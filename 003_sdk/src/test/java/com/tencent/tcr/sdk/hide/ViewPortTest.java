package com.tencent.tcr.sdk.hide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.tencent.tcr.sdk.api.ScaleType;
import com.tencent.tcr.sdk.api.VideoRotation;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The arithmetic of ViewPort: the video's area in the view as (left, top, width, height). */
@RunWith(RobolectricTestRunner.class)
public class ViewPortTest {
    private final ViewPort viewPort = ViewPort.getInstance();
    private final List<Rect> notified = new CopyOnWriteArrayList<>();

    private Rect at(ScaleType scaleType, VideoRotation rotation) {
        viewPort.setScaleType(scaleType);
        viewPort.setVideoRotation(rotation);
        return notified.get(notified.size() - 1);
    }

    @Test
    public void fitCropAndFillAtEachRotation() {
        viewPort.setViewSize(0, 0);
        Observer observer = (o, arg) -> notified.add(new Rect((Rect) arg));
        viewPort.addObserver(observer);
        try {
            viewPort.setScaleType(ScaleType.SCALE_ASPECT_FIT);
            viewPort.setVideoRotation(VideoRotation.ROTATION_0);
            viewPort.setVideoSize(1280, 720);
            // nothing is computed until the view has a size
            assertTrue(notified.toString(), notified.isEmpty());
            viewPort.setViewSize(1000, 1000);

            Rect fit = new Rect(0, 219, 1000, 562);
            Rect fitTurned = new Rect(219, 0, 562, 1000);
            assertEquals(fit, notified.get(0));
            assertEquals(fitTurned, at(ScaleType.SCALE_ASPECT_FIT, VideoRotation.ROTATION_90));
            assertEquals(fit, at(ScaleType.SCALE_ASPECT_FIT, VideoRotation.ROTATION_180));
            assertEquals(fitTurned, at(ScaleType.SCALE_ASPECT_FIT, VideoRotation.ROTATION_270));
            assertEquals(new Rect(0, -388, 1000, 1777), at(ScaleType.SCALE_ASPECT_CROP, VideoRotation.ROTATION_270));
            assertEquals(new Rect(-388, 0, 1777, 1000), at(ScaleType.SCALE_ASPECT_CROP, VideoRotation.ROTATION_0));
            assertEquals(new Rect(0, 0, 1000, 1000), at(ScaleType.SCALE_ASPECT_FILL, VideoRotation.ROTATION_90));
        } finally {
            viewPort.deleteObserver(observer);
            viewPort.setScaleType(ScaleType.SCALE_ASPECT_FIT);
            viewPort.setVideoRotation(VideoRotation.ROTATION_0);
        }
    }
}
