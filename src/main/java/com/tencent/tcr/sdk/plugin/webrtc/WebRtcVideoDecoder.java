/*
 * Acts as a WebRTC VideoDecoder that decodes nothing itself and hands each encoded frame to a
 * VideoFrameBufferCallback so the application can decode it. initDecode first reports the codec's
 * MIME type and the frame size from the settings. After that, decode forwards each frame's bytes,
 * encoded size and capture time. SEI data and decode errors go to observers that are set
 * separately.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import com.tencent.tcr.sdk.api.VideoFrameBufferCallback;

import java.nio.ByteBuffer;

import org.twebrtc.EncodedImage;
import org.twebrtc.VideoCodecInfo;
import org.twebrtc.VideoCodecStatus;
import org.twebrtc.VideoDecoder;
import org.twebrtc.VideoObserver;

/**
 * 透传视频帧数据送业务层解码
 */
public class WebRtcVideoDecoder implements VideoDecoder {
    private VideoCodecInfo codecInfo;
    private VideoObserver videoObserver;
    private DecoderObserver decoderObserver;
    private VideoFrameBufferCallback frameCallback;

    public WebRtcVideoDecoder(final VideoFrameBufferCallback callback, final VideoCodecInfo codecInfo) {
        frameCallback = callback;
        this.codecInfo = codecInfo;
    }

    public void setDecoderObserver(final DecoderObserver observer) {
        this.decoderObserver = observer;
    }

    public void setVideoObserver(final VideoObserver observer) {
        this.videoObserver = observer;
    }

    @Override
    public VideoCodecStatus initDecode(final Settings settings, final Callback callback) {
        String codecName = codecInfo.name;
        // codecInfo.name must match a CodecType constant exactly, such as H264; valueOf throws
        // IllegalArgumentException for any other name.
        CodecType type = CodecType.valueOf(codecName);
        frameCallback.onMediaCodecFormat(type.getMimeType(), settings.width, settings.height);
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus release() {
        return null;
    }

    @Override
    public VideoCodecStatus decode(final EncodedImage image, final DecodeInfo info) {
        // The frame's own buffer is passed on, not a copy, and OK is returned whatever the
        // callback does with it.
        frameCallback.onVideoBufferCallback(image.buffer, image.encodedWidth, image.encodedHeight,
                image.captureTimeNs);
        return VideoCodecStatus.OK;
    }

    @Override
    public boolean getPrefersLateDecoding() {
        return true;
    }

    @Override
    public String getImplementationName() {
        return "FakeVideoDecoder";
    }

    /**
     * Dropped while no video observer is set.
     */
    public void onSEIData(ByteBuffer byteBuffer, long streamId) {
        if (videoObserver != null) {
            videoObserver.onSEIReceived(byteBuffer, streamId);
        }
    }

    public void onDecodeError(final VideoCodecStatus status) {
        decoderObserver.onDecodeError(true, status);
    }

    /**
     * Maps WebRTC codec names to the MIME type strings passed to onMediaCodecFormat in initDecode.
     */
    public enum CodecType {
        VP8("video/x-vnd.on2.vp8"),
        VP9("video/x-vnd.on2.vp9"),
        H264("video/avc"),
        H265("video/hevc");

        private final String mimeType;

        CodecType(final String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
