/*
 * Drives the process-wide ViewPort through view size, video size, scale type and rotation. Every
 * rectangle it publishes is recorded through an observer, and the tests check the numbers for fit,
 * crop and fill, with the video turned and not.
 */
package com.tencent.tcr.sdk.hide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.tencent.tcr.sdk.api.ScaleType;
import com.tencent.tcr.sdk.api.VideoRotation;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The arithmetic of ViewPort: the video's area in the view as (left, top, width, height). */
@RunWith(RobolectricTestRunner.class)
public class ViewPortTest {
    private final ViewPort viewPort = ViewPort.getInstance();
    private final List<Rect> notified = new CopyOnWriteArrayList<>();
    /**
     * Each published Rect is copied as it arrives, so recorded entries keep the values seen at
     * notification time.
     */
    private final Observer observer = (o, arg) -> notified.add(new Rect((Rect) arg));

    @After
    public void tearDown() {
        // ViewPort is process-wide: leave its defaults to the next tests
        viewPort.deleteObserver(observer);
        viewPort.setScaleType(ScaleType.SCALE_ASPECT_FIT);
        viewPort.setVideoRotation(VideoRotation.ROTATION_0);
    }

    private Rect at(ScaleType scaleType, VideoRotation rotation) {
        viewPort.setScaleType(scaleType);
        viewPort.setVideoRotation(rotation);
        // Relies on the two setters above publishing a new rectangle; the newest entry is taken as
        // the result.
        return notified.get(notified.size() - 1);
    }

    @Test
    public void fitCropAndFillTurnedAndNot() {
        // The view size is zeroed before the observer is added, so the setup calls below cannot
        // publish a rectangle.
        viewPort.setViewSize(0, 0);
        viewPort.addObserver(observer);
        viewPort.setScaleType(ScaleType.SCALE_ASPECT_FIT);
        viewPort.setVideoRotation(VideoRotation.ROTATION_0);
        viewPort.setVideoSize(1280, 720);
        // nothing is computed until the view has a size
        assertTrue(notified.toString(), notified.isEmpty());
        viewPort.setViewSize(1000, 1000);

        // Fitting 1280x720 into 1000x1000 gives height 1000 * 720 / 1280 = 562.5, shown as 562,
        // and top (1000 - 562.5) / 2, about 219.
        assertEquals(new Rect(0, 219, 1000, 562), notified.get(0));
        assertEquals(new Rect(219, 0, 562, 1000), at(ScaleType.SCALE_ASPECT_FIT, VideoRotation.ROTATION_90));
        // Turned 270 degrees, the video is 720x1280. Cropping it to fill the width gives height
        // 1000 * 1280 / 720, about 1777, and a top near -388, so the video overflows above and
        // below the view.
        assertEquals(new Rect(0, -388, 1000, 1777), at(ScaleType.SCALE_ASPECT_CROP, VideoRotation.ROTATION_270));
        assertEquals(new Rect(-388, 0, 1777, 1000), at(ScaleType.SCALE_ASPECT_CROP, VideoRotation.ROTATION_0));
        // Fill ignores the aspect ratio and covers the whole view, whatever the rotation.
        assertEquals(new Rect(0, 0, 1000, 1000), at(ScaleType.SCALE_ASPECT_FILL, VideoRotation.ROTATION_90));
    }
}
