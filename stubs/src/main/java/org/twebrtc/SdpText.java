// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the SDP text of the stand-in's offers and answers: CRLF lines, one m= section
 * per media (audio, video, application), bundled on one transport.
 */
final class SdpText {
    static final String CRLF = "\r\n";

    static final class Codec {
        final int payloadType;
        final String name;
        final int clockRate;
        final int channels;
        String fmtp;

        Codec(int payloadType, String name, int clockRate, int channels, String fmtp) {
            this.payloadType = payloadType;
            this.name = name;
            this.clockRate = clockRate;
            this.channels = channels;
            this.fmtp = fmtp;
        }
    }

    static final class Candidate {
        final String transport;
        final String address;
        final int port;

        Candidate(String transport, String address, int port) {
            this.transport = transport;
            this.address = address;
            this.port = port;
        }
    }

    /**
     * One m= section, as read from a description or as the stand-in writes it.
     */
    static final class Section {
        final String kind;
        int port = 9;
        String mid;
        String direction = "sendrecv";
        String iceUfrag;
        String msidStream;
        String msidTrack;
        long ssrc;
        int sctpPort = 5000;
        final List<Integer> payloadOrder = new ArrayList<>();
        final List<Codec> codecs = new ArrayList<>();
        final List<Candidate> candidates = new ArrayList<>();

        Section(String kind) {
            this.kind = kind;
        }

        Codec codec(int payloadType) {
            for (Codec codec : codecs) {
                if (codec.payloadType == payloadType) {
                    return codec;
                }
            }
            return null;
        }

        /**
         * The codecs in the order of the m= line.
         */
        List<Codec> orderedCodecs() {
            List<Codec> ordered = new ArrayList<>();
            for (Integer pt : payloadOrder) {
                Codec codec = codec(pt);
                if (codec != null) {
                    ordered.add(codec);
                }
            }
            return ordered;
        }
    }

    final List<Section> sections = new ArrayList<>();
    String iceUfrag;

    private SdpText() {
    }

    /**
     * Parses a description; IllegalArgumentException when it is no SDP or a section lacks a mid.
     */
    static SdpText parse(String text) {
        if (text == null || !text.startsWith("v=0")) {
            throw new IllegalArgumentException("not an SDP (no leading v=0 line)");
        }
        SdpText sdp = new SdpText();
        Section section = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) {
                    throw new IllegalArgumentException("bad media line: " + line);
                }
                section = new Section(parts[0]);
                section.port = parseInt(parts[1], line);
                for (int i = 3; i < parts.length; i++) {
                    if (parts[i].matches("\\d+")) {
                        section.payloadOrder.add(Integer.parseInt(parts[i]));
                    }
                }
                sdp.sections.add(section);
            } else if (line.startsWith("a=")) {
                parseAttribute(sdp, section, line.substring(2));
            }
        }
        if (sdp.sections.isEmpty()) {
            throw new IllegalArgumentException("no media section");
        }
        for (Section s : sdp.sections) {
            if (s.mid == null) {
                throw new IllegalArgumentException("m=" + s.kind + " section has no a=mid");
            }
            if (s.iceUfrag == null) {
                s.iceUfrag = sdp.iceUfrag;
            }
        }
        if (sdp.iceUfrag == null) {
            sdp.iceUfrag = sdp.sections.get(0).iceUfrag;
        }
        return sdp;
    }

    private static void parseAttribute(SdpText sdp, Section section, String attribute) {
        int colon = attribute.indexOf(':');
        String name = colon < 0 ? attribute : attribute.substring(0, colon);
        String value = colon < 0 ? "" : attribute.substring(colon + 1).trim();
        if (name.equals("ice-ufrag")) {
            if (section == null) {
                sdp.iceUfrag = value;
            } else {
                section.iceUfrag = value;
            }
            return;
        }
        if (section == null) {
            return;
        }
        String[] parts = value.split(" ");
        switch (name) {
            case "mid":
                section.mid = value;
                break;
            case "sendrecv":
            case "sendonly":
            case "recvonly":
            case "inactive":
                section.direction = name;
                break;
            case "msid":
                if (parts.length >= 2) {
                    section.msidStream = parts[0];
                    section.msidTrack = parts[1];
                }
                break;
            case "ssrc":
                if (section.ssrc == 0) {
                    section.ssrc = parseLong(parts[0], attribute);
                }
                if (parts.length >= 3 && parts[1].startsWith("msid:") && section.msidStream == null) {
                    section.msidStream = parts[1].substring("msid:".length());
                    section.msidTrack = parts[2];
                }
                break;
            case "rtpmap": {
                String[] format = parts.length >= 2 ? parts[1].split("/") : new String[0];
                if (format.length < 2) {
                    throw new IllegalArgumentException("bad rtpmap: " + attribute);
                }
                section.codecs.add(new Codec(parseInt(parts[0], attribute), format[0], parseInt(format[1], attribute),
                        format.length > 2 ? parseInt(format[2], attribute) : 1, null));
                break;
            }
            case "fmtp": {
                Codec codec = section.codec(parseInt(parts[0], attribute));
                if (codec != null && parts.length >= 2) {
                    codec.fmtp = value.substring(parts[0].length()).trim();
                }
                break;
            }
            case "sctp-port":
                section.sctpPort = parseInt(value, attribute);
                break;
            case "candidate":
                // foundation component transport priority address port "typ" type ...
                if (parts.length < 8 || !parts[6].equals("typ")) {
                    throw new IllegalArgumentException("bad candidate: " + attribute);
                }
                section.candidates.add(new Candidate(parts[2], parts[4], parseInt(parts[5], attribute)));
                break;
            // Attributes not named above, a=fingerprint among them, are skipped here, so a
            // description with no DTLS fingerprint parses without error; WebRTC instead rejects
            // such a remote description when DTLS is on, as it is by default.
            default:
                break;
        }
    }

    /**
     * The first candidate of the description (in section order), or null.
     */
    Candidate firstCandidate() {
        for (Section section : sections) {
            if (!section.candidates.isEmpty()) {
                return section.candidates.get(0);
            }
        }
        return null;
    }

    Section section(String mid) {
        for (Section section : sections) {
            if (section.mid.equals(mid)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Writes a description: session lines, then each section with the local ICE credentials and
     * DTLS role (setup "actpass" in offers, "active" in answers).
     */
    static String write(long sessionId, long version, String iceUfrag, String icePwd, String setup, boolean planB,
                        List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        sdp.append("a=group:BUNDLE");
        for (Section section : sections) {
            if (section.port != 0) {
                sdp.append(' ').append(section.mid);
            }
        }
        sdp.append(CRLF);
        sdp.append("a=msid-semantic: WMS").append(CRLF);
        for (Section section : sections) {
            writeSection(sdp, section, iceUfrag, icePwd, setup, planB);
        }
        return sdp.toString();
    }

    private static void writeSection(StringBuilder sdp, Section section, String iceUfrag, String icePwd, String setup,
                                     boolean planB) {
        boolean application = section.kind.equals("application");
        sdp.append("m=").append(section.kind).append(' ').append(section.port);
        if (application) {
            sdp.append(" UDP/DTLS/SCTP webrtc-datachannel");
        } else {
            sdp.append(" UDP/TLS/RTP/SAVPF");
            for (Codec codec : section.codecs) {
                sdp.append(' ').append(codec.payloadType);
            }
        }
        sdp.append(CRLF);
        sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
        if (!application) {
            sdp.append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
        }
        sdp.append("a=ice-ufrag:").append(iceUfrag).append(CRLF);
        sdp.append("a=ice-pwd:").append(icePwd).append(CRLF);
        sdp.append("a=ice-options:trickle").append(CRLF);
        // No a=fingerprint line is written, unlike WebRTC, whose offers and answers carry the DTLS
        // certificate fingerprint in every media section next to a=setup.
        sdp.append("a=setup:").append(setup).append(CRLF);
        sdp.append("a=mid:").append(section.mid).append(CRLF);
        if (application) {
            sdp.append("a=sctp-port:").append(section.sctpPort).append(CRLF);
            sdp.append("a=max-message-size:262144").append(CRLF);
            return;
        }
        sdp.append("a=").append(section.direction).append(CRLF);
        if (section.msidTrack != null && !planB) {
            sdp.append("a=msid:").append(section.msidStream).append(' ').append(section.msidTrack).append(CRLF);
        }
        sdp.append("a=rtcp-mux").append(CRLF);
        if (section.kind.equals("video")) {
            sdp.append("a=rtcp-rsize").append(CRLF);
        }
        for (Codec codec : section.codecs) {
            sdp.append("a=rtpmap:").append(codec.payloadType).append(' ').append(codec.name).append('/')
                    .append(codec.clockRate);
            if (codec.channels > 1) {
                sdp.append('/').append(codec.channels);
            }
            sdp.append(CRLF);
            if (section.kind.equals("video")) {
                // Video codecs get four feedback lines here, with no "ccm fir" line, unlike
                // WebRTC, which also offers ccm fir for each video codec.
                sdp.append("a=rtcp-fb:").append(codec.payloadType).append(" goog-remb").append(CRLF);
                sdp.append("a=rtcp-fb:").append(codec.payloadType).append(" transport-cc").append(CRLF);
                sdp.append("a=rtcp-fb:").append(codec.payloadType).append(" nack").append(CRLF);
                sdp.append("a=rtcp-fb:").append(codec.payloadType).append(" nack pli").append(CRLF);
            } else {
                sdp.append("a=rtcp-fb:").append(codec.payloadType).append(" transport-cc").append(CRLF);
            }
            if (codec.fmtp != null && !codec.fmtp.isEmpty()) {
                sdp.append("a=fmtp:").append(codec.payloadType).append(' ').append(codec.fmtp).append(CRLF);
            }
        }
        if (section.ssrc != 0) {
            sdp.append("a=ssrc:").append(section.ssrc).append(" cname:").append(iceUfrag).append(CRLF);
            if (section.msidTrack != null) {
                sdp.append("a=ssrc:").append(section.ssrc).append(" msid:").append(section.msidStream).append(' ')
                        .append(section.msidTrack).append(CRLF);
            }
        }
    }

    /**
     * Format parameters as "key=value;key=value", profile-level-id first.
     */
    static String fmtp(Map<String, String> params) {
        StringBuilder fmtp = new StringBuilder();
        String profile = params.get("profile-level-id");
        if (profile != null) {
            fmtp.append("profile-level-id=").append(profile);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("profile-level-id")) {
                fmtp.append(fmtp.length() == 0 ? "" : ";").append(param.getKey()).append('=').append(param.getValue());
            }
        }
        return fmtp.toString();
    }

    private static int parseInt(String value, String line) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number in: " + line);
        }
    }

    private static long parseLong(String value, String line) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad number in: " + line);
        }
    }
}
