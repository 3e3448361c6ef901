// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

/**
 * Decodes the encoded frames of the remote video track. Decoded frames go to the Callback given
 * to initDecode.
 */
public interface VideoDecoder {
    class Settings {
        public final int width;
        public final int height;

        Settings(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Per-frame decode information (the stand-in's link loses no frames).
     */
    class DecodeInfo {
        DecodeInfo() {
        }
    }

    interface Callback {
        void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs);
    }

    /**
     * Told by the factory's decoders how creating, initialising and decoding went.
     */
    interface DecoderObserver {
        void onCreateSuccess(boolean hwCodec);

        void onCreateFailed();

        void onInitResult(boolean hwCodec, VideoCodecStatus status);

        void onDecodeError(boolean hwCodec, VideoCodecStatus status);
    }

    VideoCodecStatus initDecode(Settings settings, Callback decodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus decode(EncodedImage frame, DecodeInfo info);

    boolean getPrefersLateDecoding();

    String getImplementationName();
}
