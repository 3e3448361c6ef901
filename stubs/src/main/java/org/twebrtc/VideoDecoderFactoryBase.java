// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * A decoder factory that keeps the SEI observer (videoObserver) and the decoder observer
 * (decoderObserver) for its decoders.
 */
public abstract class VideoDecoderFactoryBase implements VideoDecoderFactory {
    protected volatile VideoObserver videoObserver;
    protected volatile VideoDecoder.DecoderObserver decoderObserver;

    public void setVideoObserver(VideoObserver videoObserver) {
        this.videoObserver = videoObserver;
    }

    public void setDecoderObserver(VideoDecoder.DecoderObserver decoderObserver) {
        this.decoderObserver = decoderObserver;
    }

    @Override
    public String toString() {
        StringBuilder codecs = new StringBuilder();
        for (VideoCodecInfo info : getSupportedCodecs()) {
            codecs.append(codecs.length() == 0 ? "" : ", ").append(info);
        }
        return getClass().getSimpleName() + "{codecs=[" + codecs + "]}";
    }

    /**
     * Creates a FrameDecoder for the given codec, or reports onCreateFailed and returns null when
     * the factory does not list the codec.
     */
    VideoDecoder createFrameDecoder(VideoCodecInfo info, boolean hardware) {
        VideoDecoder.DecoderObserver observer = decoderObserver;
        for (VideoCodecInfo supported : getSupportedCodecs()) {
            if (supported.name.equalsIgnoreCase(info.name)) {
                if (observer != null) {
                    observer.onCreateSuccess(hardware);
                }
                return new FrameDecoder(info.name, hardware, observer);
            }
        }
        if (observer != null) {
            observer.onCreateFailed();
        }
        return null;
    }
}
