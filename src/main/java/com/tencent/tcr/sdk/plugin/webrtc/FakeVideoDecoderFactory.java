/*
 * Decoder factory for WebRTC: each createDecoder call builds a new WebRtcVideoDecoder that shares
 * the one callback given at construction. getSupportedCodecs offers two entries: H264 with
 * WebRTC's default parameters, and H265 with packetization mode 1.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import androidx.annotation.Nullable;

import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.twebrtc.H264Utils;
import org.twebrtc.VideoCodecInfo;
import org.twebrtc.VideoDecoder;
import org.twebrtc.VideoDecoderFactoryBase;

/**
 * 支持透传数据送回业务层解码
 */
public class FakeVideoDecoderFactory extends VideoDecoderFactoryBase {

    private final VideoFrameBufferCallback frameCallback;

    public FakeVideoDecoderFactory(final VideoFrameBufferCallback callback) {
        frameCallback = callback;
    }

    /**
     * Each decoder gets the observers the base factory holds at creation time. Later reassignment
     * of those fields does not reach decoders already created.
     */
    @Nullable
    @Override
    public VideoDecoder createDecoder(final VideoCodecInfo codecInfo) {
        WebRtcVideoDecoder decoder = new WebRtcVideoDecoder(frameCallback, codecInfo);
        // The observers may be null here; the decoder is created either way.
        decoder.setDecoderObserver(decoderObserver);
        decoder.setVideoObserver(videoObserver);
        if (decoderObserver != null) {
            // Every decoder made here reports onCreateSuccess(false), and a null observer simply
            // gets no report.
            decoderObserver.onCreateSuccess(false);
        }
        return decoder;
    }

    /**
     * 默认支持H.264 H.265
     */
    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // The names "H264" and "H265" must stay equal to WebRtcVideoDecoder.CodecType constants,
        // or initDecode fails in valueOf.
        List<VideoCodecInfo> infoList = new ArrayList<>();
        Map<String, String> h264Params = H264Utils.getDefaultH264Params(true);
        infoList.add(new VideoCodecInfo("H264", h264Params));
        // Kept identical to the H265 entry in VideoEncoderFactory. The B-frame flag is added only
        // when enabled.
        Map<String, String> h265Params = new HashMap<>();
        // The flag is read on every call, so the advertised H265 parameters can differ between
        // calls if B-frame support changes.
        if (H264Utils.isBFrameEnabled()) {
            h265Params.put("bframe-enabled", "1");
        }
        h265Params.put("packetization-mode", "1");
        infoList.add(new VideoCodecInfo("H265", h265Params));
        // The returned array keeps insertion order, with H264 first.
        return infoList.toArray(new VideoCodecInfo[infoList.size()]);
    }
}
