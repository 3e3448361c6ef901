// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The encoder factory: H264 constrained baseline (and high when enabled) and VP8. The stand-in
 * sends no video, so it only lists what an offer may carry.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final EglBase.Context sharedContext;
    private final boolean enableIntelVp8Encoder;
    private final boolean enableH264HighProfile;
    private final int strategy;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        this(eglContext, enableIntelVp8Encoder, enableH264HighProfile, 0);
    }

    /**
     * strategy selects which encoders are preferred; with no encoders the stand-in only keeps it.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, int strategy) {
        this(eglContext, enableIntelVp8Encoder, false, strategy);
    }

    private DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                       boolean enableH264HighProfile, int strategy) {
        this.sharedContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
        this.strategy = strategy;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false)));
        if (enableH264HighProfile) {
            codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)));
        }
        codecs.add(new VideoCodecInfo("VP8", new HashMap<String, String>()));
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    @Override
    public String toString() {
        return "DefaultVideoEncoderFactory{intelVp8=" + enableIntelVp8Encoder + ", strategy=" + strategy
                + ", context=" + sharedContext + "}";
    }
}
