// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
// Link framing: see the comment in standin/cloud/CloudServer.java
package org.twebrtc;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to the far end (the cloud stand-in).
 * <p>
 * Signaling: createOffer/createAnswer write CRLF SDP (audio with opus/111, video with the codecs
 * of the factory's decoder and encoder factories, H264 first, application when data channels
 * exist; numeric mids, or "audio"/"video"/"data" under Plan B) and call the SdpObserver on the
 * calling thread, as do setLocalDescription/setRemoteDescription.
 * <p>
 * Transport: once both descriptions are set, the connection opens its link (CloudLink) to the
 * first candidate of the remote description, which must be a TCP candidate on 127.0.0.1, and
 * sends HELLO with the remote ice-ufrag. From then on the Observer is called on the link's reader
 * thread: CONNECTING, then CONNECTED once the link is up; data channels go OPEN; onAddTrack and
 * onTrack for each remote audio and video section; far-end messages reach their channels; video
 * frames reach the remote video track's sinks; FAILED when the link cannot connect or breaks.
 * Nothing is called after dispose().
 */
public class PeerConnection {
    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        FAILED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum BundlePolicy {
        BALANCED,
        MAXBUNDLE,
        MAXCOMPAT
    }

    public enum SdpSemantics {
        PLAN_B,
        UNIFIED_PLAN
    }

    /**
     * A STUN/TURN server; the stand-in's link needs none.
     */
    public static class IceServer {
        private IceServer() {
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);

        void onTrack(RtpTransceiver transceiver);
    }

    private static final String TAG = "PeerConnection";
    private static final String LOCALHOST = "127.0.0.1";
    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int OPUS_PAYLOAD_TYPE = 111;

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final boolean planB;
    private final String iceUfrag = randomIceString(8);
    private final String icePwd = randomIceString(24);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final ReceivePipeline pipeline;
    private final Object lock = new Object();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();

    // guarded by lock
    private long sessionVersion;
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SdpText remoteSdp;
    private final List<String> localKinds = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final Map<RtpTransceiver, Long> remoteSsrcs = new HashMap<>();
    private final List<RtpTransceiver> announced = new ArrayList<>();
    private boolean gathered;
    private CloudLink link;
    private long lastStatsTimestampUs;
    private long connectMicros;

    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        // Only sdpSemantics is read from the configuration; ICE servers, bundle policy and
        // jitter-buffer settings have no effect here, whereas the library applies them to the
        // connection.
        this.planB = config != null && config.sdpSemantics == SdpSemantics.PLAN_B;
        this.pipeline = new ReceivePipeline(factory);
    }

    // ---------------------------------------------------------------------------------------------
    // signaling

    public SessionDescription getLocalDescription() {
        synchronized (lock) {
            return localDescription;
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            return;
        }
        String sdp;
        synchronized (lock) {
            if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                sdp = null;
            } else {
                sdp = SdpText.write(sessionId, ++sessionVersion, iceUfrag, icePwd, "actpass", planB,
                        offerSections(constraints));
            }
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("CreateOffer called in wrong state: have-remote-offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (disposed) {
            return;
        }
        String sdp = null;
        // The constraints argument is ignored here; the library turns it into answer options.
        synchronized (lock) {
            if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                sdp = SdpText.write(sessionId, ++sessionVersion, iceUfrag, icePwd, "active", planB, answerSections());
            }
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return;
        }
        String error = null;
        SignalingState newState = null;
        boolean startGathering = false;
        synchronized (lock) {
            if (sdp == null || sdp.type == null || sdp.description == null) {
                error = "SessionDescription is NULL.";
            } else if (sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.HAVE_REMOTE_OFFER
                    || sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_REMOTE_OFFER
                    || sdp.type == SessionDescription.Type.PRANSWER) {
                // Here and in setRemoteDescription a PRANSWER is always refused; the library
                // accepts a provisional answer while an offer is pending.
                error = "Failed to set local " + sdp.type + " sdp: Called in wrong state: " + signalingState;
            } else {
                try {
                    SdpText.parse(sdp.description);
                    localDescription = sdp;
                    newState = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                            : SignalingState.STABLE;
                    signalingState = newState;
                    startGathering = !gathered;
                    gathered = true;
                } catch (IllegalArgumentException e) {
                    error = "Failed to set local " + sdp.type + " sdp: " + e.getMessage();
                }
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        observer.onSignalingChange(newState);
        if (startGathering) {
            // the link's address comes from the far end; there are no local candidates to gather
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        sdpObserver.onSetSuccess();
        if (newState == SignalingState.STABLE) {
            negotiationDone();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (disposed) {
            return;
        }
        String error = null;
        SignalingState newState = null;
        synchronized (lock) {
            if (sdp == null || sdp.type == null || sdp.description == null || sdp.description.isEmpty()) {
                error = "SessionDescription is NULL.";
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER
                    || sdp.type == SessionDescription.Type.OFFER && signalingState == SignalingState.HAVE_LOCAL_OFFER
                    || sdp.type == SessionDescription.Type.PRANSWER) {
                error = "Failed to set remote " + sdp.type + " sdp: Called in wrong state: " + signalingState;
            } else {
                try {
                    SdpText parsed = SdpText.parse(sdp.description);
                    if (link == null) {
                        // The library accepts a remote description without candidates or with any
                        // address, and takes candidates later through addIceCandidate; this stub
                        // has no addIceCandidate and refuses such descriptions.
                        checkLinkAddress(parsed);
                    }
                    remoteSdp = parsed;
                    remoteDescription = sdp;
                    newState = sdp.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                            : SignalingState.HAVE_REMOTE_OFFER;
                    signalingState = newState;
                    applyRemoteSections(parsed);
                } catch (IllegalArgumentException e) {
                    error = "Failed to set remote " + sdp.type + " sdp: " + e.getMessage();
                }
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        observer.onSignalingChange(newState);
        sdpObserver.onSetSuccess();
        if (newState == SignalingState.STABLE) {
            negotiationDone();
        }
    }

    /**
     * The remote description must name a TCP candidate on 127.0.0.1 and an ice-ufrag (sent in
     * HELLO); IllegalArgumentException otherwise.
     */
    private static void checkLinkAddress(SdpText remote) {
        SdpText.Candidate candidate = remote.firstCandidate();
        if (candidate == null) {
            throw new IllegalArgumentException("no a=candidate line");
        }
        if (!candidate.transport.equalsIgnoreCase("tcp")) {
            throw new IllegalArgumentException("candidate transport " + candidate.transport + " is not tcp");
        }
        if (!LOCALHOST.equals(candidate.address)) {
            throw new IllegalArgumentException("refusing candidate address " + candidate.address + ": only "
                    + LOCALHOST + " is allowed");
        }
        if (candidate.port <= 0 || candidate.port > 65535) {
            throw new IllegalArgumentException("bad candidate port " + candidate.port);
        }
        if (remote.iceUfrag == null || remote.iceUfrag.isEmpty()) {
            throw new IllegalArgumentException("no a=ice-ufrag");
        }
    }

    /**
     * Both descriptions are set: open the link if there is none yet, else announce remote tracks
     * that the new descriptions added.
     */
    private void negotiationDone() {
        CloudLink newLink = null;
        boolean linkUp;
        synchronized (lock) {
            if (link == null && remoteSdp != null) {
                SdpText.Candidate candidate = remoteSdp.firstCandidate();
                try {
                    newLink = new CloudLink(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), candidate.port,
                            remoteSdp.iceUfrag, linkListener);
                } catch (UnknownHostException e) {
                    throw new IllegalStateException(e);
                }
                link = newLink;
            }
            linkUp = connectionState == PeerConnectionState.CONNECTED;
        }
        if (newLink != null) {
            Logging.log(Logging.Severity.LS_INFO, TAG, "connecting to " + LOCALHOST + ":"
                    + remoteSdp.firstCandidate().port);
            newLink.start();
        } else if (linkUp) {
            announceTracks();
        }
    }

    /**
     * The sections of a new offer: those of earlier offers (same order and mids), plus audio and
     * video when asked for or sent, plus application once a data channel exists.
     */
    private List<SdpText.Section> offerSections(MediaConstraints constraints) {
        // Only OfferToReceiveAudio and OfferToReceiveVideo are read; the library also honours
        // other keys such as IceRestart and VoiceActivityDetection.
        boolean audio = hasSender(MediaStreamTrack.AUDIO_TRACK_KIND)
                || constraints != null && "true".equalsIgnoreCase(constraints.get("OfferToReceiveAudio"));
        boolean video = hasSender(MediaStreamTrack.VIDEO_TRACK_KIND)
                || constraints != null && "true".equalsIgnoreCase(constraints.get("OfferToReceiveVideo"));
        if (audio && !localKinds.contains("audio")) {
            localKinds.add("audio");
        }
        if (video && !localKinds.contains("video")) {
            localKinds.add("video");
        }
        if (!dataChannels.isEmpty() && !localKinds.contains("application")) {
            localKinds.add("application");
        }
        List<SdpText.Section> sections = new ArrayList<>();
        for (int i = 0; i < localKinds.size(); i++) {
            String kind = localKinds.get(i);
            SdpText.Section section = new SdpText.Section(kind);
            section.mid = planB ? (kind.equals("application") ? "data" : kind) : String.valueOf(i);
            if (!kind.equals("application")) {
                section.codecs.addAll(kind.equals("audio") ? audioCodecs() : videoCodecs());
                describeSender(section, "recvonly", "sendrecv");
            }
            sections.add(section);
        }
        return sections;
    }

    /**
     * The sections of an answer to the remote offer: the offer's sections in order with the codecs
     * both sides have, directions turned around.
     */
    private List<SdpText.Section> answerSections() {
        List<SdpText.Section> sections = new ArrayList<>();
        for (SdpText.Section remote : remoteSdp.sections) {
            SdpText.Section section = new SdpText.Section(remote.kind);
            section.mid = remote.mid;
            section.sctpPort = remote.sctpPort;
            if (!remote.kind.equals("application")) {
                List<SdpText.Codec> ours = remote.kind.equals("audio") ? audioCodecs() : videoCodecs();
                for (SdpText.Codec codec : remote.orderedCodecs()) {
                    for (SdpText.Codec own : ours) {
                        // Codecs match by name alone here; the library also compares format
                        // parameters such as the H264 profile and packetization mode.
                        if (own.name.equalsIgnoreCase(codec.name)) {
                            section.codecs.add(codec);
                            break;
                        }
                    }
                }
                if (section.codecs.isEmpty() || remote.direction.equals("inactive")) {
                    section.port = 0;
                    section.direction = "inactive";
                    if (section.codecs.isEmpty() && !remote.codecs.isEmpty()) {
                        section.codecs.add(remote.codecs.get(0));
                    }
                } else if (remote.direction.equals("sendonly")) {
                    section.direction = "recvonly";
                } else if (remote.direction.equals("recvonly")) {
                    describeSender(section, "inactive", "sendonly");
                } else {
                    describeSender(section, "recvonly", "sendrecv");
                }
            }
            sections.add(section);
        }
        return sections;
    }

    /**
     * Sets the direction (withoutSender or withSender) and, with a local track of the section's
     * kind, its msid and ssrc.
     */
    private void describeSender(SdpText.Section section, String withoutSender, String withSender) {
        section.direction = withoutSender;
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(section.kind)) {
                section.direction = withSender;
                section.msidStream = "-";
                section.msidTrack = sender.track().id();
                section.ssrc = sender.ssrc();
                return;
            }
        }
    }

    private boolean hasSender(String kind) {
        for (RtpSender sender : senders) {
            if (sender.track().kind().equals(kind)) {
                return true;
            }
        }
        return false;
    }

    private static List<SdpText.Codec> audioCodecs() {
        // Only opus is offered here; the library's audio section also lists its other built-in
        // codecs such as G722, PCMU and PCMA.
        return Collections.singletonList(new SdpText.Codec(OPUS_PAYLOAD_TYPE, "opus", 48000, 2,
                "minptime=10;useinbandfec=1"));
    }

    /**
     * The codecs of the decoder factory, then those of the encoder factory not yet listed, with
     * payload types from 96 on.
     */
    private List<SdpText.Codec> videoCodecs() {
        List<SdpText.Codec> codecs = new ArrayList<>();
        List<VideoCodecInfo> infos = new ArrayList<>();
        Collections.addAll(infos, factory.videoDecoderFactory.getSupportedCodecs());
        Collections.addAll(infos, factory.videoEncoderFactory.getSupportedCodecs());
        int payloadType = 96;
        for (VideoCodecInfo info : infos) {
            String fmtp = SdpText.fmtp(info.params != null ? info.params : new HashMap<String, String>());
            boolean listed = false;
            for (SdpText.Codec codec : codecs) {
                listed |= codec.name.equalsIgnoreCase(info.name) && fmtp.equals(codec.fmtp);
            }
            if (!listed && payloadType < OPUS_PAYLOAD_TYPE) {
                // No rtx, red or ulpfec payload types are listed here; the library's video section
                // adds them alongside the codecs.
                codecs.add(new SdpText.Codec(payloadType++, info.name, 90000, 1, fmtp));
            }
        }
        return codecs;
    }

    /**
     * Makes a transceiver, with its remote track and stream, for each audio/video section the
     * remote description brings in; picks the video codec from the first video section.
     */
    private void applyRemoteSections(SdpText remote) {
        boolean codecChosen = false;
        for (SdpText.Section section : remote.sections) {
            if (section.kind.equals("application") || section.port == 0) {
                continue;
            }
            if (section.kind.equals("video") && !codecChosen) {
                List<SdpText.Codec> codecs = section.orderedCodecs();
                if (!codecs.isEmpty()) {
                    pipeline.setVideoCodec(codecs.get(0).name, codecs.get(0).fmtp);
                    codecChosen = true;
                }
            }
            if (transceiver(section.mid) != null) {
                continue;
            }
            String trackId = section.msidTrack != null ? section.msidTrack : section.kind + section.mid;
            MediaStreamTrack track = section.kind.equals("video") ? new VideoTrack(trackId) : new AudioTrack(trackId);
            RtpTransceiver transceiver = new RtpTransceiver(section.mid, new RtpReceiver(track));
            String streamId = section.msidStream != null && !section.msidStream.equals("-") ? section.msidStream
                    : "default";
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
            }
            if (track instanceof VideoTrack) {
                stream.videoTracks.add((VideoTrack) track);
            } else {
                stream.audioTracks.add((AudioTrack) track);
            }
            remoteSsrcs.put(transceiver, section.ssrc != 0 ? section.ssrc
                    : 1 + ((long) (section.kind + section.mid + trackId).hashCode() & 0x7ffffffeL));
            transceivers.add(transceiver);
        }
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMid().equals(mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private MediaStream streamOf(MediaStreamTrack track) {
        for (MediaStream stream : remoteStreams.values()) {
            if (stream.audioTracks.contains(track) || stream.videoTracks.contains(track)) {
                return stream;
            }
        }
        return null;
    }

    /**
     * The first remote track of the kind (the one the link's media frames are for).
     */
    private RtpTransceiver firstTransceiver(String kind) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind().equals(kind)) {
                return transceiver;
            }
        }
        return null;
    }

    /**
     * onAddTrack and onTrack for each remote track not announced yet.
     */
    private void announceTracks() {
        List<RtpTransceiver> fresh = new ArrayList<>();
        List<MediaStream> streams = new ArrayList<>();
        synchronized (lock) {
            for (RtpTransceiver transceiver : transceivers) {
                if (!announced.contains(transceiver)) {
                    announced.add(transceiver);
                    fresh.add(transceiver);
                    streams.add(streamOf(transceiver.getReceiver().track()));
                }
            }
        }
        for (int i = 0; i < fresh.size() && !disposed; i++) {
            MediaStream stream = streams.get(i);
            // onAddStream is never called here; under Plan B the library reports each new remote
            // stream through it.
            observer.onAddTrack(fresh.get(i).getReceiver(), stream != null ? new MediaStream[]{stream} : new MediaStream[0]);
            observer.onTrack(fresh.get(i));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // tracks and data channels

    public RtpSender addTrack(MediaStreamTrack track) {
        if (disposed) {
            throw new IllegalStateException("PeerConnection has been disposed.");
        }
        for (RtpSender sender : senders) {
            if (sender.track() == track) {
                throw new IllegalStateException("Track " + track.id() + " has been added already.");
            }
        }
        RtpSender sender = new RtpSender(track);
        senders.add(sender);
        // Fired synchronously on the caller's thread; the library fires onRenegotiationNeeded
        // later from its signaling thread.
        observer.onRenegotiationNeeded();
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        if (disposed || !senders.remove(sender)) {
            return false;
        }
        observer.onRenegotiationNeeded();
        return true;
    }

    public List<RtpTransceiver> getTransceivers() {
        // Holds only transceivers made from remote sections; under Unified Plan the library also
        // lists the transceivers that addTrack creates.
        return new ArrayList<>(transceivers);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (disposed) {
            return null;
        }
        // The Init argument is ignored, so ordering, retransmit limits and negotiated ids have no
        // effect; the library passes them to the native data channel.
        DataChannel channel = new DataChannel(this, label);
        boolean firstChannel = dataChannels.isEmpty();
        dataChannels.add(channel);
        if (connectionState == PeerConnectionState.CONNECTED) {
            channel.open();
        }
        if (firstChannel) {
            observer.onRenegotiationNeeded();
        }
        return channel;
    }

    boolean sendData(String label, ByteBuffer message) {
        CloudLink current;
        synchronized (lock) {
            current = link;
        }
        return !disposed && current != null && connectionState == PeerConnectionState.CONNECTED
                && current.sendData(label, message);
    }

    void removeDataChannel(DataChannel channel) {
        dataChannels.remove(channel);
    }

    // ---------------------------------------------------------------------------------------------
    // the link

    private final CloudLink.Listener linkListener = new CloudLink.Listener() {
        @Override
        public void onConnecting() {
            if (disposed) {
                return;
            }
            connectionState = PeerConnectionState.CONNECTING;
            guard("connecting", new Runnable() {
                @Override
                public void run() {
                    observer.onIceConnectionChange(IceConnectionState.CHECKING);
                    observer.onConnectionChange(PeerConnectionState.CONNECTING);
                }
            });
        }

        @Override
        public void onLinkUp(long micros) {
            synchronized (lock) {
                connectMicros = micros;
            }
            if (disposed) {
                return;
            }
            connectionState = PeerConnectionState.CONNECTED;
            Logging.log(Logging.Severity.LS_INFO, TAG, "link up in " + micros + " us");
            guard("connected", new Runnable() {
                @Override
                public void run() {
                    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                    observer.onConnectionChange(PeerConnectionState.CONNECTED);
                }
            });
            for (final DataChannel channel : dataChannels) {
                if (disposed) {
                    return;
                }
                guard("open " + channel.label(), new Runnable() {
                    @Override
                    public void run() {
                        channel.open();
                    }
                });
            }
            if (!disposed) {
                guard("tracks", new Runnable() {
                    @Override
                    public void run() {
                        announceTracks();
                    }
                });
            }
        }

        @Override
        public void onData(final String label, final byte[] data) {
            DataChannel target = null;
            for (DataChannel channel : dataChannels) {
                if (channel.label().equals(label)) {
                    target = channel;
                }
            }
            if (target == null || disposed) {
                Logging.log(Logging.Severity.LS_WARNING, TAG, "dropped message for unknown channel " + label);
                return;
            }
            final DataChannel channel = target;
            guard("message on " + label, new Runnable() {
                @Override
                public void run() {
                    channel.deliver(data);
                }
            });
        }

        @Override
        public void onVideo(final int width, final int height, final int rotation, final long timestampNs,
                            final byte[][] augmentedData, final byte[] picture, final int frameBytes) {
            if (disposed) {
                return;
            }
            final RtpTransceiver transceiver;
            synchronized (lock) {
                transceiver = firstTransceiver(MediaStreamTrack.VIDEO_TRACK_KIND);
            }
            guard("video frame", new Runnable() {
                @Override
                public void run() {
                    pipeline.onVideo(transceiver != null ? transceiver.getReceiver() : null, width, height, rotation,
                            timestampNs, augmentedData, picture, frameBytes);
                }
            });
        }

        @Override
        public void onAudio(final byte[] payload, final int frameBytes) {
            if (disposed) {
                return;
            }
            final RtpTransceiver transceiver;
            synchronized (lock) {
                transceiver = firstTransceiver(MediaStreamTrack.AUDIO_TRACK_KIND);
            }
            guard("audio", new Runnable() {
                @Override
                public void run() {
                    pipeline.onAudio(transceiver != null ? transceiver.getReceiver() : null, payload, frameBytes);
                }
            });
        }

        @Override
        public void onMalformed(byte type, int frameBytes, String reason) {
            if (type == CloudLink.VIDEO) {
                pipeline.onMalformedVideo(frameBytes);
            }
            Logging.log(Logging.Severity.LS_WARNING, TAG, "dropped frame of type " + (char) type + ": " + reason);
        }

        @Override
        public void onLinkDown(String reason) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, reason);
            pipeline.release();
            if (disposed) {
                return;
            }
            connectionState = PeerConnectionState.FAILED;
            guard("failed", new Runnable() {
                @Override
                public void run() {
                    observer.onIceConnectionChange(IceConnectionState.FAILED);
                    observer.onConnectionChange(PeerConnectionState.FAILED);
                }
            });
        }
    };

    /**
     * Runs a callback on the link's thread; an exception thrown by the project's code is logged so
     * that the link keeps running.
     */
    private void guard(String what, Runnable callback) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            Logging.log(Logging.Severity.LS_ERROR, TAG, what + ": callback threw " + e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // stats

    /**
     * Delivers (on the calling thread) a report of what crossed the link so far: transport bytes,
     * the TCP handshake as the candidate pair's round trip, received video/audio and the video
     * frames, and the local senders (which send no media).
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        if (disposed) {
            return;
        }
        long timestampUs;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        synchronized (lock) {
            timestampUs = Math.max(lastStatsTimestampUs + 1, System.currentTimeMillis() * 1000);
            lastStatsTimestampUs = timestampUs;
            Map<String, Object> transport = new LinkedHashMap<>();
            transport.put("bytesSent", BigInteger.valueOf(link != null ? link.bytesSent() : 0));
            transport.put("bytesReceived", BigInteger.valueOf(link != null ? link.bytesReceived() : 0));
            transport.put("dtlsState", connectionState == PeerConnectionState.CONNECTED ? "connected" : "new");
            stats.put("RTCTransport_0_1", new RTCStats(timestampUs, "transport", "RTCTransport_0_1", transport));
            if (connectMicros > 0) {
                Map<String, Object> pair = new LinkedHashMap<>();
                double rttSeconds = connectMicros / 1e6;
                pair.put("state", connectionState == PeerConnectionState.CONNECTED ? "succeeded" : "failed");
                pair.put("currentRoundTripTime", rttSeconds);
                pair.put("totalRoundTripTime", rttSeconds);
                pair.put("requestsSent", BigInteger.ONE);
                pair.put("responsesReceived", BigInteger.ONE);
                stats.put("RTCIceCandidatePair_link", new RTCStats(timestampUs, "candidate-pair",
                        "RTCIceCandidatePair_link", pair));
            }
            RtpTransceiver video = firstTransceiver(MediaStreamTrack.VIDEO_TRACK_KIND);
            RtpTransceiver audio = firstTransceiver(MediaStreamTrack.AUDIO_TRACK_KIND);
            pipeline.addStats(stats, timestampUs, video != null ? video.getMid() : null,
                    video != null ? remoteSsrcs.get(video) : 0, audio != null ? audio.getMid() : null,
                    audio != null ? remoteSsrcs.get(audio) : 0);
            for (RtpSender sender : senders) {
                Map<String, Object> outbound = new LinkedHashMap<>();
                outbound.put("ssrc", sender.ssrc());
                outbound.put("kind", sender.track().kind());
                outbound.put("packetsSent", 0L);
                outbound.put("bytesSent", BigInteger.ZERO);
                String id = "RTCOutboundRTP" + sender.track().kind() + "Stream_" + sender.ssrc();
                stats.put(id, new RTCStats(timestampUs, "outbound-rtp", id, outbound));
            }
        }
        // The library delivers the report asynchronously from its own thread; here the callback
        // runs before getStats returns.
        callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
    }

    /**
     * Delivers (on the calling thread) the legacy stats: the received video's "ssrc" entry and the
     * link's "googCandidatePair". With a track, only that track's entry.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        if (disposed) {
            return false;
        }
        List<StatsReport> reports = new ArrayList<>();
        double now = System.currentTimeMillis();
        RtpTransceiver video;
        long videoSsrc;
        long micros;
        CloudLink current;
        synchronized (lock) {
            video = firstTransceiver(MediaStreamTrack.VIDEO_TRACK_KIND);
            videoSsrc = video != null ? remoteSsrcs.get(video) : 0;
            micros = connectMicros;
            current = link;
        }
        if (video != null && (track == null || track == video.getReceiver().track())) {
            reports.add(pipeline.legacyVideoReport(videoSsrc, now));
        }
        if (track == null && micros > 0 && current != null) {
            reports.add(new StatsReport("Conn-link", "googCandidatePair", now, new StatsReport.Value[]{
                    new StatsReport.Value("googActiveConnection",
                            String.valueOf(connectionState == PeerConnectionState.CONNECTED)),
                    new StatsReport.Value("googRtt", String.valueOf(micros / 1000)),
                    new StatsReport.Value("requestsSent", "1"),
                    new StatsReport.Value("responsesReceived", "1"),
                    new StatsReport.Value("bytesSent", String.valueOf(current.bytesSent())),
                    new StatsReport.Value("bytesReceived", String.valueOf(current.bytesReceived()))}));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Closes the link and every channel and remote track; no callback follows. Safe to repeat.
     */
    public void dispose() {
        CloudLink current;
        synchronized (lock) {
            if (disposed) {
                return;
            }
            disposed = true;
            signalingState = SignalingState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
            current = link;
        }
        if (current != null) {
            current.close();
        }
        if (current == null || !current.isReaderThread()) {
            pipeline.release();
        }
        for (DataChannel channel : dataChannels) {
            channel.closeSilently();
        }
        for (RtpTransceiver transceiver : transceivers) {
            transceiver.getReceiver().track().dispose();
        }
    }

    private static String randomIceString(int length) {
        StringBuilder value = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            value.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return value.toString();
    }
}
