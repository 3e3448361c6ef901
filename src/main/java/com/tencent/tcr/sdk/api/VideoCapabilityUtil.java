/*
 * Fits a source resolution into the width and height ranges that every H.264 and HEVC decoder on
 * the device supports, keeping the aspect ratio. On API 21 and above, the first call queries
 * MediaCodecList, intersects the decoders' ranges and caches the result in static fields. Older
 * devices use fixed ranges of 128–1920 wide by 128–1080 high. The private overload fits the width
 * first, then the height, and returns null when no size satisfies both ranges.
 */
package com.tencent.tcr.sdk.api;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Pair;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.tencent.tcr.sdk.hide.util.ClosedRange;

/**
 * The utility is used to get video resolution.
 */

public class VideoCapabilityUtil {
    /**
     * Cached intersection, computed on the first call. Each dimension keeps the fixed default when
     * no decoder reported a range for it.
     */
    private static ClosedRange<Integer> sIntersectWidthRange;
    private static ClosedRange<Integer> sIntersectHeightRange;

    /**
     * Get video resolution.
     *@param srcWidth  The original resolution width.
     *@param srcHeight The original resolution height.
     * @return Video resolution which include width and height.
     */
    public static Pair<Integer, Integer> getRecommendedResolution(int srcWidth, int srcHeight) {
        ClosedRange<Integer> widthRange = new ClosedRange<>(128, 1920);
        ClosedRange<Integer> heightRange = new ClosedRange<>(128, 1080);
        // MediaCodecList.getCodecInfos and android.util.Range need API 21, so older devices skip
        // the query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return getRecommendedResolution(widthRange, heightRange, srcWidth, srcHeight);
        }

        if(sIntersectWidthRange == null || sIntersectHeightRange == null) {
            // first and second are null when no decoder supports AVC or HEVC.
            Pair<Range<Integer>, Range<Integer>> intersect = getIntersectSupportedRange();
            if (intersect.first != null) {
                widthRange = new ClosedRange<>(intersect.first.getLower(), intersect.first.getUpper());
            }
            sIntersectWidthRange = widthRange;

            if (intersect.second != null) {
                heightRange = new ClosedRange<>(intersect.second.getLower(), intersect.second.getUpper());
            }
            sIntersectHeightRange = heightRange;
        }

        return getRecommendedResolution(sIntersectWidthRange, sIntersectHeightRange, srcWidth, srcHeight);
    }

    @Nullable
    private static Pair<Integer, Integer> getRecommendedResolution(@NonNull ClosedRange<Integer> widthRange, @NonNull ClosedRange<Integer> heightRange,
                                                         int width, int height) {
        // Example with ranges 128–1920 and 128–1080: a 3840x2160 source gives a ratio of 0.5625,
        // the width clamps to 1920 and the height 1080 fits, so the result is 1920x1080. A
        // 1000x2000 source gives a ratio of 2.0, width 1000 gives height 2000, which is out of
        // range, so the height clamps to 1080 and the width becomes 540.
        float whRatio = (float)((height * 1.0) / width);

        int newWidth = widthRange.clamp(width);
        int newHeight = (int)(newWidth * whRatio);
        if (heightRange.contains(newHeight)) {
            return new Pair<>(newWidth, newHeight);
        }

        newHeight = heightRange.clamp(newHeight);
        newWidth = (int)(newHeight / whRatio);
        if (widthRange.contains(newWidth)) {
            return new Pair<>(newWidth, newHeight);
        }

        // Reached when the height-fitted width is out of range. For example, a 100x2000 source
        // (ratio 20) clamps to width 128, giving height 2560, which clamps to 1080, giving width
        // 54, which is below 128.
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    private static Pair<Range<Integer>, Range<Integer>> getIntersectSupportedRange() {
        Range<Integer> widthRange = null;
        Range<Integer> heightRange = null;
        // Only decoders count, and only their AVC and HEVC types. The first matching type seeds
        // the ranges, and each later one narrows them by intersection.
        for (MediaCodecInfo codec : (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos()) {
            // 如果不是编码器的情况
            if (!codec.isEncoder()) {
                // 只支持H265和H264的解码
                for (String mime : codec.getSupportedTypes()) {
                    if (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) || mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        MediaCodecInfo.CodecCapabilities caps = codec.getCapabilitiesForType(mime);
                        Range<Integer> subWidthRange = caps.getVideoCapabilities().getSupportedWidths();
                        Range<Integer> subHeightRange = caps.getVideoCapabilities().getSupportedHeights();
                        if (widthRange != null && heightRange != null) {
                            widthRange = widthRange.intersect(subWidthRange);
                            heightRange = heightRange.intersect(subHeightRange);
                        } else {
                            widthRange = subWidthRange;
                            heightRange = subHeightRange;
                        }
                    }
                }
            }
        }
        return new Pair<>(widthRange, heightRange);
    }
}
