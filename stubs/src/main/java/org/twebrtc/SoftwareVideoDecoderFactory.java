// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.HashMap;

/**
 * The software decoder factory: H264 constrained baseline, VP8 and VP9.
 */
public class SoftwareVideoDecoderFactory extends VideoDecoderFactoryBase {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return createFrameDecoder(info, false);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{
                new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false)),
                new VideoCodecInfo("VP8", new HashMap<String, String>()),
                new VideoCodecInfo("VP9", new HashMap<String, String>())
        };
    }
}
