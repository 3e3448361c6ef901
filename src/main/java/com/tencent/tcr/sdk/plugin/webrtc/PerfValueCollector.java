/*
 * Turns WebRTC statistics into one shared PerfValue that callers read from the public stats field.
 * onStatsReport turns each RTCStatsReport into a StatsSnapshot through the parse helpers and keeps
 * the first and previous snapshots. From them it derives current counters, per-interval bitrates
 * and freezes, and averages since the first report. onStatsReports writes codec, delay and STUN
 * fields from legacy StatsReport arrays into the same object. One instance is reached through
 * getInstance, and reset clears the baselines so the next report starts a new session.
 */
package com.tencent.tcr.sdk.plugin.webrtc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.plugin.constant.AudioStats;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.twebrtc.RTCStats;
import org.twebrtc.RTCStatsReport;
import org.twebrtc.StatsReport;

public class PerfValueCollector {
    public static final String LOG_TAG = "[PerfValueCollector]";
    private static final int HISTORY_SIZE = 10;
    /**
     * Per-interval freeze durations in seconds, newest at index 0; reset does not clear it, so
     * entries from before a reset still count toward later sums.
     */
    private final double[] freezeDurationHistory = new double[HISTORY_SIZE];
    /**
     * Anchor for whole-session averages and playTime; null until the first report after
     * construction or reset.
     */
    @Nullable
    private StatsSnapshot firstReport;
    /**
     * Snapshot from the last onStatsReport call, the base of every per-interval difference.
     */
    @Nullable
    private StatsSnapshot previousReport;
    /**
     * Written in place by both report paths; a field that a report does not update keeps its
     * earlier value.
     */
    @NonNull
    public PerfValue stats = new PerfValue();

    /**
     * Private, so the instance held by InstanceHolder is the only one.
     */
    private PerfValueCollector() {

    }

    /**
     * InstanceHolder is initialized on first use, so the instance is created once without explicit
     * locking.
     */
    public static PerfValueCollector getInstance() {
        return PerfValueCollector.InstanceHolder.getInstance();
    }

    /**
     * Copies string values of legacy "ssrc" reports into stats by member name, without parsing
     * them; if several ssrc reports carry the same name, the last one in the array wins.
     */
    private void parseSsrcStats(@NonNull final StatsReport report) {
        if (report.type.equals("ssrc")) {
            for (final StatsReport.Value value : report.values) {
                if (value.name.equals("googCodecName")) {
                    this.stats.googCodecName = value.value;
                }
                if (value.name.equals("googTargetDelayMs")) {
                    this.stats.googTargetDelayMs = value.value;
                }
                if (value.name.equals("googJitterBufferMs")) {
                    this.stats.googJitterBufferMs = value.value;
                }
                if (value.name.equals("codecImplementationName")) {
                    this.stats.codecImplementationName = value.value;
                }
                if (value.name.equals("googCurrentDelayMs")) {
                    this.stats.googCurrentDelayMs = value.value;
                }
                if (value.name.equals("googDecodeMs")) {
                    this.stats.googDecodeMs = value.value;
                }
                if (value.name.equals("googFirstFrameReceivedToDecodedMs")) {
                    this.stats.googFirstFrameReceivedToDecodedMs = value.value;
                }
                if (value.name.equals("googMaxDecodeMs")) {
                    this.stats.googMaxDecodeMs = value.value;
                }
                if (value.name.equals("googRenderDelayMs")) {
                    this.stats.googRenderDelayMs = value.value;
                }
                if (value.name.equals("googMinPlayoutDelayMs")) {
                    this.stats.googMinPlayoutDelayMs = value.value;
                }
                if (value.name.equals("googInterfameDelayMax")) {
                    this.stats.googInterframeDelayMax = value.value;
                }
                if (value.name.equals("googFrameRateOutput")) {
                    this.stats.googFrameRateOutput = value.value;
                }
                if (value.name.equals("googFrameRateReceived")) {
                    this.stats.googFrameRateReceived = value.value;
                }
                if (value.name.equals("googFrameRateDecoded")) {
                    this.stats.googFrameRateDecoded = value.value;
                }
            }
        }

    }

    /**
     * Keeps STUN ping request and response counts from legacy candidate-pair reports; a later pair
     * overwrites an earlier one.
     */
    private void parseCandidatePairStats(@NonNull final StatsReport report) {
        if (report.type.equals("googCandidatePair")) {
            for (final StatsReport.Value value : report.values) {
                if (value.name.equals("requestsSent")) {
                    this.stats.stunPingRequest = value.value;
                }
                if (value.name.equals("responsesReceived")) {
                    this.stats.stunPingResponse = value.value;
                }
            }
        }
    }

    /**
     * The casts expect packetsReceived and nackCount as Long, packetsLost as Integer and
     * bytesReceived as BigInteger; an absent member leaves the snapshot field at zero.
     */
    private void parseInboundVideoStats(StatsSnapshot reportSnapshot, Map<String, Object> stats, String type, String kind) {
        if ("inbound-rtp".equalsIgnoreCase(type) && "video".equalsIgnoreCase(kind)) {
            if (stats.get("packetsReceived") != null) {
                reportSnapshot.packetsReceived = (long) stats.get("packetsReceived");
            }
            if (stats.get("packetsLost") != null) {
                reportSnapshot.packetsLost = (int) stats.get("packetsLost");
            }
            if (stats.get("nackCount") != null) {
                reportSnapshot.nackCount = (long) stats.get("nackCount");
            }
            if (stats.get("bytesReceived") != null) {
                reportSnapshot.bytesReceived = ((BigInteger) stats.get("bytesReceived")).longValue();
            }
        }
    }

    /**
     * Transport bytes count everything received on the connection and drive both the interval
     * bitrate and the session average bitrate.
     */
    private void parseTransportStats(StatsSnapshot reportSnapshot, Map<String, Object> stats, String type) {
        if ("transport".equalsIgnoreCase(type)) {
            if (stats.get("bytesReceived") != null) {
                reportSnapshot.transportBytesReceived = ((BigInteger) stats.get("bytesReceived")).longValue();
            }
        }
    }

    /**
     * Besides the totals, builds one AudioStats per audio inbound-rtp entry keyed by its ssrc, so
     * several audio streams stay separate; the snapshot totals hold only the last entry seen.
     */
    private void parseInboundAudioStats(StatsSnapshot reportSnapshot, Map<String, Object> stats, String type, String kind) {
        if ("inbound-rtp".equalsIgnoreCase(type) && "audio".equalsIgnoreCase(kind)) {
            AudioStats audioStats = new AudioStats();

            if (stats.get("packetsReceived") != null) {
                reportSnapshot.audioPacketsReceived = (long) stats.get("packetsReceived");
                audioStats.audioPacketsReceived = (long) stats.get("packetsReceived");
            }
            if (stats.get("packetsLost") != null) {
                reportSnapshot.audioPacketsLost = (int) stats.get("packetsLost");
                audioStats.audioPacketsLost = (int) stats.get("packetsLost");
            }
            if (stats.get("bytesReceived") != null) {
                reportSnapshot.audioBytesReceived = ((BigInteger) stats.get("bytesReceived")).longValue();
                audioStats.audioBytesReceived = ((BigInteger) stats.get("bytesReceived")).longValue();
            }

            // An entry without an ssrc member is stored under a null key, which HashMap allows.
            reportSnapshot.ssrcStatsMap.put((Long) stats.get("ssrc"), audioStats);
        }

    }

    /**
     * Outbound counters feed only the raw sent totals and the sent bitrates.
     */
    private void parseOutboundAudioStats(StatsSnapshot reportSnapshot, Map<String, Object> stats, String type, String kind) {
        if ("outbound-rtp".equalsIgnoreCase(type) && "audio".equalsIgnoreCase(kind)) {
            if (stats.get("packetsSent") != null) {
                reportSnapshot.audioPacketsSent = (long) stats.get("packetsSent");
            }
            if (stats.get("bytesSent") != null) {
                reportSnapshot.audioBytesSent = ((BigInteger) stats.get("bytesSent")).longValue();
            }
        }
    }

    private void parseOutboundVideoStats(StatsSnapshot reportSnapshot, Map<String, Object> stats, String type, String kind) {
        if ("outbound-rtp".equalsIgnoreCase(type) && "video".equalsIgnoreCase(kind)) {
            if (stats.get("packetsSent") != null) {
                reportSnapshot.videoPacketsSent = (long) stats.get("packetsSent");
            }
            if (stats.get("bytesSent") != null) {
                reportSnapshot.videoBytesSent = ((BigInteger) stats.get("bytesSent")).longValue();
            }
        }
    }

    /**
     * Frame size and frame counters come from the video track entry; totalFreezesDuration is in
     * seconds and both freeze values are running totals.
     */
    private void parseTrackVideoStats(StatsSnapshot reportSnapshot, Map<String, Object> stats, String type, String kind) {
        if ("track".equalsIgnoreCase(type) && "video".equalsIgnoreCase(kind)) {
            if (stats.get("frameWidth") != null) {
                reportSnapshot.frameWidth = (long) stats.get("frameWidth");
            }
            if (stats.get("frameHeight") != null) {
                reportSnapshot.frameHeight = (long) stats.get("frameHeight");
            }
            if (stats.get("framesReceived") != null) {
                reportSnapshot.framesReceived = (long) stats.get("framesReceived");
            }
            if (stats.get("framesDecoded") != null) {
                reportSnapshot.framesDecoded = (long) stats.get("framesDecoded");
            }
            if (stats.get("framesDropped") != null) {
                reportSnapshot.framesDropped = (long) stats.get("framesDropped");
            }
            if (stats.get("freezeCount") != null) {
                reportSnapshot.freezeCount = (long) stats.get("freezeCount");
            }
            if (stats.get("totalFreezesDuration") != null) {
                reportSnapshot.totalFreezesDurationSec = (double) stats.get("totalFreezesDuration");
            }
        }
    }

    /**
     * currentRoundTripTime is in seconds and is truncated to whole milliseconds: 0.0345 gives 34;
     * kind is not used for candidate pairs.
     */
    private void parseCandidatePairMetrics(StatsSnapshot reportSnapshot, Map<String, Object> stats, String type, String kind) {
        if ("candidate-pair".equalsIgnoreCase(type)) {
            if (stats.get("currentRoundTripTime") != null) {
                reportSnapshot.roundTripTimeMs = (long) ((double) stats.get("currentRoundTripTime") * 1000);
            }
            if (stats.get("totalRoundTripTime") != null) {
                reportSnapshot.totalRoundTripTimeSec = (double) stats.get("totalRoundTripTime");
            }
            if (stats.get("responsesReceived") != null) {
                reportSnapshot.responsesReceived = ((BigInteger) stats.get("responsesReceived")).longValue();
            }
        }
    }

    /**
     * Every parser is called for every entry and acts only on its own type, so their order does
     * not matter; when several entries share a type, the map's iteration order decides which one
     * is kept.
     */
    private void collectStats(StatsSnapshot reportSnapshot, RTCStatsReport report) {
        Map<String, RTCStats> statsMap = report.getStatsMap();
        reportSnapshot.timestampUs = (long) report.getTimestampUs();
        for (Map.Entry<String, RTCStats> elem : statsMap.entrySet()) {
            Map<String, Object> stats = elem.getValue().getMembers();
            String type = elem.getValue().getType();
            // kind is null for entries that lack it; each parser compares with a literal first, so
            // a null kind simply fails the match.
            String kind = (String) stats.get("kind");

            parseInboundVideoStats(reportSnapshot, stats, type, kind);
            parseTransportStats(reportSnapshot, stats, type);
            parseInboundAudioStats(reportSnapshot, stats, type, kind);
            parseOutboundAudioStats(reportSnapshot, stats, type, kind);
            parseOutboundVideoStats(reportSnapshot, stats, type, kind);
            parseTrackVideoStats(reportSnapshot, stats, type, kind);
            parseCandidatePairMetrics(reportSnapshot, stats, type, kind);
        }
    }

    /**
     * Dumps the timestamp and each stats entry at verbose level before any parsing.
     */
    private void logStatsReport(@NonNull final RTCStatsReport report) {
        int i = 0;
        LogUtils.v(LOG_TAG, "onStatsDelivered.timestampUs:" + report.getTimestampUs());
        for (final RTCStats stats : report.getStatsMap().values()) {
            LogUtils.v(LOG_TAG, String.format(Locale.ENGLISH, "onStatsDelivered.stat[%d]:%s", i++, stats));
        }

    }

    /**
     * Must get reports in time order: the first call after construction or reset only records
     * baselines, and derived values appear from the second call on.
     */
    public void onStatsReport(@NonNull final RTCStatsReport report) {
        logStatsReport(report);

        StatsSnapshot reportSnapshot = new StatsSnapshot();
        collectStats(reportSnapshot, report);

        // Set only once per session, so it stays the start point until reset.
        if (firstReport == null) {
            firstReport = reportSnapshot;
        }

        // With no earlier snapshot there is nothing to diff, so the first report leaves stats as
        // it was.
        if (previousReport != null) {
            // current report
            stats.framesReceived = reportSnapshot.framesReceived;
            stats.framesDecoded = reportSnapshot.framesDecoded;
            stats.framesDropped = reportSnapshot.framesDropped;
            stats.packetsLost = reportSnapshot.packetsLost;
            stats.nackCount = reportSnapshot.nackCount;
            stats.packetsReceived = reportSnapshot.packetsReceived;
            stats.audioPacketsLost = reportSnapshot.audioPacketsLost;
            stats.audioPacketsReceived = reportSnapshot.audioPacketsReceived;
            stats.audioPacketsSent = reportSnapshot.audioPacketsSent;
            stats.audioBytesSent = reportSnapshot.audioBytesSent;
            stats.videoPacketsSent = reportSnapshot.videoPacketsSent;
            stats.videoBytesSent = reportSnapshot.videoBytesSent;
            stats.frameWidth = reportSnapshot.frameWidth;
            stats.frameHeight = reportSnapshot.frameHeight;

            // HashMap.clone is shallow: stats gets its own map, but the AudioStats objects inside
            // are the snapshot's.
            stats.audioTracksData = (HashMap<Long, AudioStats>) reportSnapshot.ssrcStatsMap.clone();

            // diff-with-last report
            if (reportSnapshot.timestampUs != previousReport.timestampUs) {
                // Bitrate is the byte delta times 8 times 1e6 over the microsecond delta: 250000
                // more bytes in 2000000 us gives 250000*8*1e6/2e6 = 1000000 bit/s. The enclosing
                // timestamp check keeps the divisor non-zero, and a zero counter is read as not
                // reported, so the last bitrate stays.
                if (reportSnapshot.transportBytesReceived != 0) {
                    stats.bitrate = (long) ((reportSnapshot.transportBytesReceived - previousReport.transportBytesReceived) * 8 * 1e6 / (reportSnapshot.timestampUs - previousReport.timestampUs));
                }
                if (reportSnapshot.bytesReceived != 0) {
                    stats.videoBitrate = (long) ((reportSnapshot.bytesReceived - previousReport.bytesReceived) * 8 * 1e6 / (reportSnapshot.timestampUs - previousReport.timestampUs));
                }
                if (reportSnapshot.audioBytesReceived != 0) {
                    stats.audioBitrate = (long) ((reportSnapshot.audioBytesReceived - previousReport.audioBytesReceived) * 8 * 1e6 / (reportSnapshot.timestampUs - previousReport.timestampUs));
                }
                if (reportSnapshot.videoBytesSent != 0) {
                    stats.videoBitrateSent = (long) ((reportSnapshot.videoBytesSent - previousReport.videoBytesSent) * 8 * 1e6 / (reportSnapshot.timestampUs - previousReport.timestampUs));
                }
                if (reportSnapshot.audioBytesSent != 0) {
                    stats.audioBitrateSent = (long) ((reportSnapshot.audioBytesSent - previousReport.audioBytesSent) * 8 * 1e6 / (reportSnapshot.timestampUs - previousReport.timestampUs));
                }
                // Both freeze values become deltas for this interval, not totals: running totals 3
                // and 1.5 s after 2 and 1.0 s give 1 freeze and 0.5 s.
                if (reportSnapshot.freezeCount != 0) {
                    stats.freezeCount = reportSnapshot.freezeCount - previousReport.freezeCount;
                    stats.totalFreezesDuration = reportSnapshot.totalFreezesDurationSec - previousReport.totalFreezesDurationSec;
                    // The sum covers this interval and the nine before it. The loop shifts each
                    // entry one slot older, dropping the oldest, and adds the shifted ones; then
                    // this interval's duration is stored at index 0. The history advances only
                    // when freezeCount is non-zero.
                    stats.freezeDuringLast10s = stats.totalFreezesDuration;

                    for (int i = HISTORY_SIZE - 1; i > 0; i--) {
                        freezeDurationHistory[i] = freezeDurationHistory[i - 1];
                        stats.freezeDuringLast10s += freezeDurationHistory[i];
                    }
                    freezeDurationHistory[0] = stats.totalFreezesDuration;
                }
            }

            // Latest round-trip time in milliseconds, copied without averaging.
            stats.rtt = reportSnapshot.roundTripTimeMs;

            // diff-with-first report
            if (reportSnapshot.timestampUs != firstReport.timestampUs) {
                // Average decoded frame rate since the first report, kept as a double: 600 more
                // frames over 20000000 us gives 600*1e6/2e7 = 30 fps.
                if (reportSnapshot.framesDecoded != 0) {
                    stats.averageFrameRate = (reportSnapshot.framesDecoded - firstReport.framesDecoded) * 1e6 / (reportSnapshot.timestampUs - firstReport.timestampUs);
                }
                if (reportSnapshot.transportBytesReceived != 0) {
                    stats.averageBitRate = (long) ((reportSnapshot.transportBytesReceived - firstReport.transportBytesReceived) * 8 * 1e6 / (reportSnapshot.timestampUs - firstReport.timestampUs));
                }
            }

            // The cast applies before the long division, so the average is truncated: total 2.5 s
            // over 100 responses gives 2500/100 = 25 ms; the check keeps the divisor non-zero.
            if (reportSnapshot.responsesReceived != 0) {
                stats.averageRtt = (long) (reportSnapshot.totalRoundTripTimeSec * 1000) / reportSnapshot.responsesReceived;
            }

            // report unchanged fields
            stats.bytesReceived = reportSnapshot.transportBytesReceived;
            // Whole seconds since the first report, rounded down, plus one: 2500000 us gives 2 + 1
            // = 3.
            stats.playTime = ((reportSnapshot.timestampUs - firstReport.timestampUs) / 1000000) + 1;

            // audio packet loss rate since the previous report
            int packetsLost = reportSnapshot.audioPacketsLost - previousReport.audioPacketsLost;
            // Loss as a percentage of all packets expected in the interval: 5 lost and 95 received
            // gives 5*100/100 = 5, truncated by integer division; a zero total keeps the previous
            // percentage.
            long totalPackets = packetsLost + (reportSnapshot.audioPacketsReceived - previousReport.audioPacketsReceived);
            if (totalPackets != 0) {
                stats.audioPacketsLossPercentage = (int) (packetsLost * 100 / totalPackets);
            }

            // Microsecond timestamp of the report these values come from.
            stats.timestamp = reportSnapshot.timestampUs;
        }
        // Updated on every call, the first included, so the next call diffs against this snapshot.
        previousReport = reportSnapshot;
    }


    /**
     * Separate from onStatsReport: writes only the legacy string fields, with no baselines or
     * diffs, and logs each report and the resulting stats.
     */
    public void onStatsReports(@NonNull final StatsReport[] reports) {
        int i = 0;
        for (final StatsReport report : reports) {
            parseSsrcStats(report);
            parseCandidatePairStats(report);
            LogUtils.v(LOG_TAG, String.format(Locale.ENGLISH, "StatsReport[%d]:%s", i++, report));
        }

        LogUtils.v(LOG_TAG, "update perf:" + this.stats);
    }

    // 重置记录的历史数据
    public void reset() {
        // The next onStatsReport becomes a fresh baseline; the stats values are left as they were.
        firstReport = null;
        previousReport = null;
    }

    /**
     * Holds the single instance, created when this class is initialized.
     */
    public static class InstanceHolder {
        private static final PerfValueCollector INSTANCE = new PerfValueCollector();

        private InstanceHolder() {
        }

        public static PerfValueCollector getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Raw counters from one RTCStatsReport; members missing from the report stay zero, which
     * onStatsReport reads as not reported.
     */
    public static class StatsSnapshot {
        public long timestampUs;

        // values related to inbound-rtp video stats
        public long packetsReceived;
        public int packetsLost;
        public long nackCount;

        // received byte counters (transport, inbound-rtp video)
        public long transportBytesReceived;
        public long bytesReceived;

        // values related to track video stats
        public long frameWidth;
        public long frameHeight;
        public long framesReceived;
        public long framesDecoded;
        public long framesDropped;

        // values related to candidate-pair stats (freeze values come from track video stats)
        public long roundTripTimeMs;
        public long freezeCount;
        public double totalFreezesDurationSec;
        public double totalRoundTripTimeSec;
        public long responsesReceived;

        // values related to inbound-rtp audio stats
        public long audioPacketsReceived;
        public int audioPacketsLost;
        public long audioBytesReceived;
        /**
         * A new map for each snapshot, so entries from earlier reports never carry over.
         */
        @NonNull
        public HashMap<Long, AudioStats> ssrcStatsMap = new HashMap<>();

        // values related to outbound-rtp audio stats
        public long audioPacketsSent;
        public long audioBytesSent;

        // values related to outbound-rtp video stats
        public long videoPacketsSent;
        public long videoBytesSent;
    }
}
