// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.nio.ByteBuffer;

/**
 * One received video frame: its size as sent, the clockwise rotation to apply (0, 90, 180, 270),
 * its timestamp and the augmented data (SEI payloads) the far end attached. The stand-in carries
 * no pixels.
 */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestampNs;
    private final ByteBuffer[] augmentedData;

    public VideoFrame(int width, int height, int rotation, long timestampNs, ByteBuffer[] augmentedData) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
        this.augmentedData = augmentedData;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    /**
     * The frame's augmented data, one buffer per payload, or null when it has none.
     */
    public ByteBuffer[] getAugmentedData() {
        return augmentedData;
    }
}
