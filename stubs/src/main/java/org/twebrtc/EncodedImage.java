// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.nio.ByteBuffer;

/**
 * One encoded video frame as it came off the link, handed to a VideoDecoder.
 */
public class EncodedImage {
    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    final int rotation;
    final ByteBuffer[] augmentedData;

    EncodedImage(ByteBuffer buffer, int encodedWidth, int encodedHeight, long captureTimeNs, int rotation,
                 ByteBuffer[] augmentedData) {
        this.buffer = buffer;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
        this.captureTimeNs = captureTimeNs;
        this.rotation = rotation;
        this.augmentedData = augmentedData;
    }
}
