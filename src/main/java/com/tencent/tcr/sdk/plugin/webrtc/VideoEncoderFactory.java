/*
 * Advertises H265 as an encoder codec in addition to every codec the default WebRTC encoder
 * factory supports. Both constructors pass their arguments straight to the superclass.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.twebrtc.DefaultVideoEncoderFactory;
import org.twebrtc.EglBase;
import org.twebrtc.H264Utils;
import org.twebrtc.VideoCodecInfo;

/**
 * DefaultVideoEncoderFactory增加对H265编码器支持
 */
public class VideoEncoderFactory extends DefaultVideoEncoderFactory {

    public VideoEncoderFactory(final EglBase.Context eglContext, final boolean enableIntelVp8Encoder, final boolean enableH264HighProfile) {
        super(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    public VideoEncoderFactory(final EglBase.Context eglContext, final boolean enableIntelVp8Encoder, final int strategy) {
        super(eglContext, enableIntelVp8Encoder, strategy);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Same parameters as the H265 entry in FakeVideoDecoderFactory, with packetization-mode
        // always 1.
        Map<String, String> h265Params = new HashMap<>();
        // bframe-enabled is added only while H264Utils reports B-frames as enabled, so the H265
        // parameters follow that setting each time the list is built.
        if (H264Utils.isBFrameEnabled()) {
            h265Params.put("bframe-enabled", "1");
        }
        h265Params.put("packetization-mode", "1");
        VideoCodecInfo h265Info = new VideoCodecInfo("H265", h265Params);

        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and add
        // would throw; H265 ends up last, after the default codecs.
        List<VideoCodecInfo> infoList = new ArrayList<>(Arrays.asList(super.getSupportedCodecs()));
        infoList.add(h265Info);
        return infoList.toArray(new VideoCodecInfo[0]);
    }
}
