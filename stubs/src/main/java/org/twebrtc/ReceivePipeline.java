// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a PeerConnection does with the media that arrives over its link, and the counts its stats
 * are made of. Video frames go to the decoder of the factory's decoder factory (created for the
 * negotiated codec, initialised again when the size changes); decoded frames go to the sinks of
 * the remote video track; augmented data also goes to the factory's VideoObserver. Audio payloads
 * go to the factory's audio device module. Called on the link's reader thread, except the stats
 * methods.
 */
final class ReceivePipeline {
    private static final long SECOND_NS = 1000000000L;
    private static final int FREEZE_WINDOW = 30;

    private final PeerConnectionFactory factory;
    private final Object lock = new Object();

    // decoding, reader thread only
    private String codecName;
    private String codecFmtp;
    private VideoDecoder decoder;
    private boolean decoderCreateFailed;
    private int decoderWidth;
    private int decoderHeight;
    private long nextFrameId;
    private VideoTrack outputTrack;
    private boolean audioPlayout;

    // counts, guarded by lock
    private long videoPackets;
    private long videoBytes;
    private long framesReceived;
    private long framesDecoded;
    private long framesDropped;
    private long frameWidth;
    private long frameHeight;
    private long freezeCount;
    private double freezeSeconds;
    private long lastArrivalNs;
    private final Deque<Long> recentGapsMs = new ArrayDeque<>();
    private final Deque<long[]> gapsLastSecond = new ArrayDeque<>();
    private final Deque<Long> receivedLastSecond = new ArrayDeque<>();
    private final Deque<Long> decodedLastSecond = new ArrayDeque<>();
    private final Deque<Long> outputLastSecond = new ArrayDeque<>();
    private long firstReceivedNs;
    private long firstDecodedNs;
    private long lastDecodeMs;
    private long maxDecodeMs;
    private String implementationName = "";
    private long audioPackets;
    private long audioBytes;

    private final VideoDecoder.Callback decodeCallback = new VideoDecoder.Callback() {
        @Override
        public void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs) {
            long now = System.nanoTime();
            synchronized (lock) {
                frameWidth = frame.getRotatedWidth();
                frameHeight = frame.getRotatedHeight();
                if (decodeTimeMs != null) {
                    lastDecodeMs = decodeTimeMs;
                    maxDecodeMs = Math.max(maxDecodeMs, decodeTimeMs);
                }
            }
            VideoTrack track = outputTrack;
            if (track != null && track.deliver(frame) > 0) {
                synchronized (lock) {
                    addTime(outputLastSecond, now);
                }
            }
        }
    };

    ReceivePipeline(PeerConnectionFactory factory) {
        this.factory = factory;
    }

    /**
     * The video codec the descriptions agreed on (the first codec of the remote video section).
     */
    void setVideoCodec(String name, String fmtp) {
        codecName = name;
        codecFmtp = fmtp;
    }

    void onVideo(RtpReceiver receiver, int width, int height, int rotation, long timestampNs, byte[][] augmented,
                 byte[] picture, int frameBytes) {
        long now = System.nanoTime();
        boolean valid = width > 0 && height > 0 && rotation % 90 == 0 && rotation >= 0 && rotation < 360;
        synchronized (lock) {
            videoPackets++;
            videoBytes += frameBytes;
            if (valid) {
                countArrival(now);
            } else {
                framesDropped++;
            }
        }
        if (receiver != null) {
            receiver.onPacketReceived();
        }
        if (!valid) {
            Logging.log(Logging.Severity.LS_WARNING, "ReceivePipeline", "dropped frame " + width + "x" + height
                    + " rotation " + rotation);
            return;
        }
        long frameId = nextFrameId++;
        ByteBuffer[] augmentedData = null;
        if (augmented.length > 0) {
            augmentedData = new ByteBuffer[augmented.length];
            for (int i = 0; i < augmented.length; i++) {
                augmentedData[i] = ByteBuffer.wrap(augmented[i]);
            }
            deliverSei(augmented, frameId);
        }
        outputTrack = receiver != null && receiver.track() instanceof VideoTrack ? (VideoTrack) receiver.track() : null;
        VideoCodecStatus status = decode(new EncodedImage(ByteBuffer.wrap(picture), width, height, timestampNs,
                rotation, augmentedData));
        synchronized (lock) {
            if (status == VideoCodecStatus.OK) {
                framesDecoded++;
                addTime(decodedLastSecond, now);
                if (firstDecodedNs == 0) {
                    firstDecodedNs = System.nanoTime();
                }
            } else {
                framesDropped++;
            }
        }
    }

    void onMalformedVideo(int frameBytes) {
        synchronized (lock) {
            videoPackets++;
            videoBytes += frameBytes;
            framesDropped++;
        }
    }

    void onAudio(RtpReceiver receiver, byte[] payload, int frameBytes) {
        synchronized (lock) {
            audioPackets++;
            audioBytes += frameBytes;
        }
        if (receiver != null) {
            receiver.onPacketReceived();
        }
        if (factory.audioDeviceModule != null) {
            audioPlayout = true;
            factory.audioDeviceModule.playout(payload);
        }
    }

    /**
     * Ends decoding and playout (the link is gone).
     */
    void release() {
        VideoDecoder current = decoder;
        decoder = null;
        if (current != null) {
            try {
                current.release();
            } catch (RuntimeException e) {
                Logging.log(Logging.Severity.LS_WARNING, "ReceivePipeline", "decoder release failed: " + e);
            }
        }
        outputTrack = null;
        if (audioPlayout && factory.audioDeviceModule != null) {
            audioPlayout = false;
            factory.audioDeviceModule.stopPlayout();
        }
    }

    private void deliverSei(byte[][] augmented, long frameId) {
        if (!"Enabled".equals(PeerConnectionFactory.fieldTrial("WebRTC-SEI-Callback"))
                || !(factory.videoDecoderFactory instanceof VideoDecoderFactoryBase)) {
            return;
        }
        VideoObserver observer = ((VideoDecoderFactoryBase) factory.videoDecoderFactory).videoObserver;
        if (observer == null) {
            return;
        }
        for (byte[] sei : augmented) {
            observer.onSEIReceived(ByteBuffer.wrap(sei.clone()), frameId);
        }
    }

    private VideoCodecStatus decode(EncodedImage image) {
        try {
            if (decoder == null && !decoderCreateFailed) {
                createDecoder();
            }
            if (decoder == null) {
                return VideoCodecStatus.ERROR;
            }
            if (image.encodedWidth != decoderWidth || image.encodedHeight != decoderHeight) {
                if (decoderWidth != 0) {
                    decoder.release();
                }
                decoderWidth = image.encodedWidth;
                decoderHeight = image.encodedHeight;
                VideoCodecStatus init = decoder.initDecode(new VideoDecoder.Settings(decoderWidth, decoderHeight),
                        decodeCallback);
                if (init != VideoCodecStatus.OK) {
                    decoderWidth = 0;
                    return VideoCodecStatus.ERROR;
                }
            }
            VideoCodecStatus status = decoder.decode(image, new VideoDecoder.DecodeInfo());
            return status == null ? VideoCodecStatus.ERROR : status;
        } catch (RuntimeException e) {
            Logging.log(Logging.Severity.LS_ERROR, "ReceivePipeline", "decoding failed: " + e);
            return VideoCodecStatus.ERROR;
        }
    }

    private void createDecoder() {
        VideoCodecInfo chosen = null;
        for (VideoCodecInfo info : factory.videoDecoderFactory.getSupportedCodecs()) {
            if (codecName == null || info.name.equalsIgnoreCase(codecName)) {
                String profile = info.params == null ? null : info.params.get("profile-level-id");
                if (chosen == null || (profile != null && codecFmtp != null && codecFmtp.contains(profile))) {
                    chosen = info;
                }
            }
        }
        if (chosen == null) {
            decoderCreateFailed = true;
            Logging.log(Logging.Severity.LS_ERROR, "ReceivePipeline", "no decoder for " + codecName);
            return;
        }
        decoder = factory.videoDecoderFactory.createDecoder(chosen);
        if (decoder == null) {
            decoderCreateFailed = true;
            return;
        }
        synchronized (lock) {
            implementationName = decoder.getImplementationName();
        }
    }

    private void countArrival(long now) {
        framesReceived++;
        if (firstReceivedNs == 0) {
            firstReceivedNs = now;
        }
        addTime(receivedLastSecond, now);
        if (lastArrivalNs != 0) {
            long gapMs = (now - lastArrivalNs) / 1000000;
            if (!recentGapsMs.isEmpty()) {
                long sum = 0;
                for (long gap : recentGapsMs) {
                    sum += gap;
                }
                double average = (double) sum / recentGapsMs.size();
                if (gapMs >= Math.max(3 * average, average + 150)) {
                    freezeCount++;
                    freezeSeconds += gapMs / 1000.0;
                }
            }
            recentGapsMs.addLast(gapMs);
            if (recentGapsMs.size() > FREEZE_WINDOW) {
                recentGapsMs.removeFirst();
            }
            gapsLastSecond.addLast(new long[]{now, gapMs});
        }
        lastArrivalNs = now;
    }

    private static void addTime(Deque<Long> times, long now) {
        times.addLast(now);
        prune(times, now);
    }

    private static void prune(Deque<Long> times, long now) {
        while (!times.isEmpty() && now - times.peekFirst() > SECOND_NS) {
            times.removeFirst();
        }
    }

    /**
     * Adds the media entries of an RTCStatsReport (member types as the standard stats give them).
     */
    void addStats(Map<String, RTCStats> out, long timestampUs, String videoMid, long videoSsrc, String audioMid,
                  long audioSsrc) {
        synchronized (lock) {
            if (videoMid != null) {
                Map<String, Object> inbound = new LinkedHashMap<>();
                inbound.put("ssrc", videoSsrc);
                inbound.put("kind", "video");
                inbound.put("mid", videoMid);
                inbound.put("packetsReceived", videoPackets);
                // Lost packets are always reported as 0, unlike WebRTC, which counts the packets
                // missing from the received RTP sequence numbers.
                inbound.put("packetsLost", 0);
                // nackCount is also fixed at 0, where WebRTC counts the NACK requests the receiver
                // sent.
                inbound.put("nackCount", 0L);
                inbound.put("bytesReceived", BigInteger.valueOf(videoBytes));
                inbound.put("framesDecoded", framesDecoded);
                put(out, new RTCStats(timestampUs, "inbound-rtp", "RTCInboundRTPVideoStream_" + videoSsrc, inbound));
                Map<String, Object> track = new LinkedHashMap<>();
                track.put("kind", "video");
                track.put("remoteSource", true);
                track.put("frameWidth", frameWidth);
                track.put("frameHeight", frameHeight);
                track.put("framesReceived", framesReceived);
                track.put("framesDecoded", framesDecoded);
                track.put("framesDropped", framesDropped);
                track.put("freezeCount", freezeCount);
                track.put("totalFreezesDuration", freezeSeconds);
                put(out, new RTCStats(timestampUs, "track", "RTCMediaStreamTrack_receiver_" + videoMid, track));
            }
            if (audioMid != null) {
                Map<String, Object> inbound = new LinkedHashMap<>();
                inbound.put("ssrc", audioSsrc);
                inbound.put("kind", "audio");
                inbound.put("mid", audioMid);
                inbound.put("packetsReceived", audioPackets);
                // Audio loss is fixed at 0 as well, unlike WebRTC, which counts missing audio
                // packets.
                inbound.put("packetsLost", 0);
                inbound.put("bytesReceived", BigInteger.valueOf(audioBytes));
                put(out, new RTCStats(timestampUs, "inbound-rtp", "RTCInboundRTPAudioStream_" + audioSsrc, inbound));
            }
        }
    }

    /**
     * The legacy "ssrc" entry of the received video.
     */
    StatsReport legacyVideoReport(long videoSsrc, double timestampMs) {
        List<StatsReport.Value> values = new ArrayList<>();
        synchronized (lock) {
            long now = System.nanoTime();
            prune(receivedLastSecond, now);
            prune(decodedLastSecond, now);
            prune(outputLastSecond, now);
            while (!gapsLastSecond.isEmpty() && now - gapsLastSecond.peekFirst()[0] > SECOND_NS) {
                gapsLastSecond.removeFirst();
            }
            long maxGap = 0;
            for (long[] gap : gapsLastSecond) {
                maxGap = Math.max(maxGap, gap[1]);
            }
            values.add(new StatsReport.Value("ssrc", String.valueOf(videoSsrc)));
            values.add(new StatsReport.Value("mediaType", "video"));
            values.add(new StatsReport.Value("googCodecName", codecName != null ? codecName : ""));
            values.add(new StatsReport.Value("codecImplementationName", implementationName));
            values.add(new StatsReport.Value("bytesReceived", String.valueOf(videoBytes)));
            values.add(new StatsReport.Value("packetsReceived", String.valueOf(videoPackets)));
            // The legacy loss count is a fixed "0", unlike WebRTC's legacy stats, which report the
            // packets actually lost.
            values.add(new StatsReport.Value("packetsLost", "0"));
            values.add(new StatsReport.Value("googFrameWidthReceived", String.valueOf(frameWidth)));
            values.add(new StatsReport.Value("googFrameHeightReceived", String.valueOf(frameHeight)));
            values.add(new StatsReport.Value("googFrameRateReceived", String.valueOf(receivedLastSecond.size())));
            values.add(new StatsReport.Value("googFrameRateDecoded", String.valueOf(decodedLastSecond.size())));
            values.add(new StatsReport.Value("googFrameRateOutput", String.valueOf(outputLastSecond.size())));
            values.add(new StatsReport.Value("googDecodeMs", String.valueOf(lastDecodeMs)));
            values.add(new StatsReport.Value("googMaxDecodeMs", String.valueOf(maxDecodeMs)));
            values.add(new StatsReport.Value("googFirstFrameReceivedToDecodedMs", firstDecodedNs == 0 ? "-1"
                    : String.valueOf((firstDecodedNs - firstReceivedNs) / 1000000)));
            values.add(new StatsReport.Value("googInterfameDelayMax", String.valueOf(maxGap)));
            // frames are handed on as soon as they are decoded: no jitter buffer, no playout delay
            values.add(new StatsReport.Value("googJitterBufferMs", "0"));
            values.add(new StatsReport.Value("googTargetDelayMs", "0"));
            values.add(new StatsReport.Value("googCurrentDelayMs", "0"));
            values.add(new StatsReport.Value("googMinPlayoutDelayMs", "0"));
            values.add(new StatsReport.Value("googRenderDelayMs", "0"));
        }
        return new StatsReport("ssrc_" + videoSsrc + "_recv", "ssrc", timestampMs,
                values.toArray(new StatsReport.Value[0]));
    }

    private static void put(Map<String, RTCStats> out, RTCStats stats) {
        out.put(stats.getId(), stats);
    }
}
