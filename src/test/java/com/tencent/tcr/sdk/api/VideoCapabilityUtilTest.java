/*
 * Checks that VideoCapabilityUtil.getRecommendedResolution, asked for 3840x2160, returns a width
 * and height that an AVC decoder registered in the Robolectric codec list accepts, and that the
 * result keeps the 16:9 shape.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Pair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoCapabilityUtilTest {

    @Test
    public void recommendedResolutionFitsTheDecodersAndKeepsTheAspectRatio() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        MediaCodecInfo decoder = MediaCodecInfoBuilder.newBuilder()
                .setName("decoder.avc")
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
        // The utility can only find the decoder once it is registered in the shadow codec list.
        // The capabilities read back below are the limits the result is checked against.
        ShadowMediaCodecList.addCodec(decoder);
        MediaCodecInfo.VideoCapabilities caps =
                decoder.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();

        Pair<Integer, Integer> size = VideoCapabilityUtil.getRecommendedResolution(3840, 2160);

        // On failure the message shows the value next to the decoder's supported range.
        assertTrue(size.first + " in " + caps.getSupportedWidths(), caps.getSupportedWidths().contains(size.first));
        assertTrue(size.second + " in " + caps.getSupportedHeights(), caps.getSupportedHeights().contains(size.second));
        // The ratio must be within 0.01 of 16/9, about 1.778. 1280x720 gives exactly that, and a
        // dimension a few pixels off still passes.
        assertEquals(16f / 9f, size.first / (float) size.second, 0.01f);
    }
}
