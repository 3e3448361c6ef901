// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * The decoder of the stand-in's decoder factories: the link's video frames carry no picture to
 * decode, so "decoding" turns each encoded frame into a VideoFrame of its size, rotation,
 * timestamp and augmented data, and hands it to the callback.
 */
class FrameDecoder implements VideoDecoder {
    private final String codecName;
    private final boolean hardware;
    private final DecoderObserver observer;
    private Callback callback;

    FrameDecoder(String codecName, boolean hardware, DecoderObserver observer) {
        this.codecName = codecName;
        this.hardware = hardware;
        this.observer = observer;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
        VideoCodecStatus status = decodeCallback != null && settings.width > 0 && settings.height > 0
                ? VideoCodecStatus.OK : VideoCodecStatus.ERROR;
        if (status == VideoCodecStatus.OK) {
            callback = decodeCallback;
        }
        if (observer != null) {
            observer.onInitResult(hardware, status);
        }
        return status;
    }

    @Override
    public VideoCodecStatus release() {
        callback = null;
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        Callback target = callback;
        if (target == null || frame.encodedWidth <= 0 || frame.encodedHeight <= 0) {
            if (observer != null) {
                observer.onDecodeError(hardware, VideoCodecStatus.ERROR);
            }
            return VideoCodecStatus.ERROR;
        }
        long start = System.nanoTime();
        VideoFrame decoded = new VideoFrame(frame.encodedWidth, frame.encodedHeight, frame.rotation,
                frame.captureTimeNs, frame.augmentedData);
        target.onDecodedFrame(decoded, (int) ((System.nanoTime() - start) / 1000000));
        return VideoCodecStatus.OK;
    }

    @Override
    public boolean getPrefersLateDecoding() {
        return true;
    }

    @Override
    public String getImplementationName() {
        return (hardware ? "HardwareFrameDecoder/" : "SoftwareFrameDecoder/") + codecName;
    }
}
