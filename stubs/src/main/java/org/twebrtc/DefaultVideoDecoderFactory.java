// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.Collections;
import java.util.HashMap;

/**
 * The hardware decoder factory: H264 (constrained baseline and high), H265 and VP8.
 */
public class DefaultVideoDecoderFactory extends VideoDecoderFactoryBase {
    private final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.sharedContext = eglContext;
    }

    @Override
    public String toString() {
        return super.toString() + "{context=" + sharedContext + "}";
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return createFrameDecoder(info, true);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false)),
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)),
                new VideoCodecInfo("H265", Collections.singletonMap("packetization-mode", "1")),
                new VideoCodecInfo("VP8", new HashMap<String, String>())
        };
    }
}
