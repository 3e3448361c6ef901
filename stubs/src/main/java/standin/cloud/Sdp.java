/*
 * Stands in for the cloud and the app's backends (see CloudServer): the cloud's side of the SDP
 * exchange. It reads the client's offer and writes the answer (or, for a renegotiation the cloud
 * starts, an offer) that the WebRTC stand-in applies. Link framing: see the comment in
 * standin/cloud/CloudServer.java.
 */
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * SDP reading and writing. Every description made here keeps the offer's m-sections in order with
 * their mids and payload types, and names the cloud's own address in each section:
 * {@code a=candidate:1 1 tcp 2130706431 127.0.0.1 <linkPort> typ host} and
 * {@code a=ice-ufrag:<session token>}. Lines end with CRLF.
 */
final class Sdp {

    /** The stream id the cloud's game audio and video are sent under (a=msid). */
    static final String GAME_STREAM = "cloud_game";

    private Sdp() {
    }

    /** One m-section of a description. */
    static final class Section {
        String media;
        String port;
        String proto;
        final List<String> formats = new ArrayList<>();
        String mid;
        String direction = "sendrecv";
        String setup;
        /** a=rtpmap, a=fmtp, a=rtcp-fb, a=sctpmap, a=sctp-port, a=max-message-size lines, as given. */
        final List<String> formatLines = new ArrayList<>();

        boolean isApplication() {
            return "application".equals(media);
        }
    }

    /**
     * Splits a description into its m-sections. Throws IllegalArgumentException when the text has
     * no "v=" line or no m-section.
     */
    static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.trim().startsWith("v=")) {
            throw new IllegalArgumentException("not an SDP: no v= line");
        }
        List<Section> sections = new ArrayList<>();
        Section current = null;
        String sessionSetup = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 3) {
                    throw new IllegalArgumentException("bad m= line: " + line);
                }
                current = new Section();
                current.media = parts[0];
                current.port = parts[1];
                current.proto = parts[2];
                for (int i = 3; i < parts.length; i++) {
                    current.formats.add(parts[i]);
                }
                current.setup = sessionSetup;
                sections.add(current);
            } else if (line.startsWith("a=setup:")) {
                if (current == null) {
                    sessionSetup = line.substring(8);
                } else {
                    current.setup = line.substring(8);
                }
            } else if (current != null) {
                if (line.startsWith("a=mid:")) {
                    current.mid = line.substring(6);
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                        || line.equals("a=inactive")) {
                    current.direction = line.substring(2);
                } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:") || line.startsWith("a=rtcp-fb:")
                        || line.startsWith("a=sctpmap:") || line.startsWith("a=sctp-port:")
                        || line.startsWith("a=max-message-size:")) {
                    current.formatLines.add(line);
                }
            }
        }
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("SDP has no m-section");
        }
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).mid == null) {
                sections.get(i).mid = String.valueOf(i);
            }
        }
        return sections;
    }

    /** The answer to {@code offerSdp}: each direction turned round, setup passive (or active). */
    static String answer(String offerSdp, String token, int linkPort) {
        return write(parse(offerSdp), token, linkPort, false, new ArrayList<String>());
    }

    /**
     * An offer made by the cloud from the client's last offer, with one more sendonly audio section
     * per entry of {@code micUsers} (a=msid:&lt;userId&gt;), used when another user's mic comes on.
     */
    static String offer(String clientOfferSdp, String token, int linkPort, List<String> micUsers) {
        return write(parse(clientOfferSdp), token, linkPort, true, micUsers);
    }

    private static String write(List<Section> sections, String token, int linkPort, boolean asOffer,
                                List<String> micUsers) {
        StringBuilder sb = new StringBuilder();
        List<String> mids = new ArrayList<>();
        int maxMid = -1;
        Section audioTemplate = null;
        for (Section s : sections) {
            mids.add(s.mid);
            try {
                maxMid = Math.max(maxMid, Integer.parseInt(s.mid));
            } catch (NumberFormatException ignored) {
                // textual mids (Plan B style) do not take part in numbering the added sections
            }
            if (audioTemplate == null && "audio".equals(s.media)) {
                audioTemplate = s;
            }
        }
        List<Section> all = new ArrayList<>(sections);
        List<String> streamOf = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            streamOf.add(GAME_STREAM);
        }
        if (audioTemplate != null) {
            for (String user : micUsers) {
                Section extra = new Section();
                extra.media = "audio";
                extra.port = "9";
                extra.proto = audioTemplate.proto;
                extra.formats.addAll(audioTemplate.formats);
                extra.formatLines.addAll(audioTemplate.formatLines);
                extra.mid = String.valueOf(++maxMid);
                // seen from the client this section only receives, as the offer of a recvonly one
                extra.direction = "recvonly";
                all.add(extra);
                streamOf.add(user);
                mids.add(extra.mid);
            }
        }
        long version = Math.abs((long) token.hashCode()) + 1;
        sb.append("v=0\r\n");
        // The origin line's session id is taken from the token's hash, and its version is fixed at
        // 2 for every answer and 3 for every offer. So two offers made by the cloud for one token
        // carry the same version. The SDP rules instead require the version to rise whenever the
        // description changes.
        sb.append("o=- ").append(version).append(' ').append(asOffer ? 3 : 2).append(" IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\n");
        sb.append("t=0 0\r\n");
        sb.append("a=group:BUNDLE");
        for (String mid : mids) {
            sb.append(' ').append(mid);
        }
        sb.append("\r\n");
        sb.append("a=msid-semantic: WMS ").append(GAME_STREAM).append("\r\n");
        String pwd = icePwd(token);
        String fingerprint = fingerprint(token);
        for (int i = 0; i < all.size(); i++) {
            Section s = all.get(i);
            boolean rejected = "0".equals(s.port);
            sb.append("m=").append(s.media).append(' ').append(rejected ? "0" : "9").append(' ').append(s.proto);
            for (String f : s.formats) {
                sb.append(' ').append(f);
            }
            sb.append("\r\n");
            sb.append("c=IN IP4 127.0.0.1\r\n");
            sb.append("a=candidate:1 1 tcp 2130706431 127.0.0.1 ").append(linkPort).append(" typ host\r\n");
            sb.append("a=ice-ufrag:").append(token).append("\r\n");
            sb.append("a=ice-pwd:").append(pwd).append("\r\n");
            sb.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sb.append("a=setup:").append(asOffer ? "actpass" : ("passive".equals(s.setup) ? "active" : "passive"))
                    .append("\r\n");
            sb.append("a=mid:").append(s.mid).append("\r\n");
            if (s.isApplication()) {
                for (String l : s.formatLines) {
                    sb.append(l).append("\r\n");
                }
                continue;
            }
            // The cloud's direction: the reverse of what the client said (or, for an added
            // section, what the client will see reversed).
            String ours = reverse(s.direction);
            sb.append("a=").append(ours).append("\r\n");
            if (ours.startsWith("send")) {
                String stream = streamOf.get(i);
                String track = s.media + "_" + stream;
                sb.append("a=msid:").append(stream).append(' ').append(track).append("\r\n");
            }
            sb.append("a=rtcp-mux\r\n");
            for (String l : s.formatLines) {
                sb.append(l).append("\r\n");
            }
            if (ours.startsWith("send")) {
                long ssrc = (Math.abs((long) (token + s.mid).hashCode()) % 4000000000L) + 1;
                sb.append("a=ssrc:").append(ssrc).append(" cname:").append(token).append("\r\n");
            }
        }
        return sb.toString();
    }

    private static String reverse(String direction) {
        switch (direction) {
            case "sendonly":
                return "recvonly";
            case "recvonly":
                return "sendonly";
            case "inactive":
                return "inactive";
            default:
                return "sendrecv";
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Here the ICE password is a fixed function of the token: the first 24 Base64 characters of
     * SHA-256 over "pwd:" plus the token, so one token always gives the same password. ICE instead
     * asks for a password drawn at random.
     */
    private static String icePwd(String token) {
        return Base64.getEncoder().encodeToString(sha256("pwd:" + token)).substring(0, 24);
    }

    /**
     * Here the fingerprint is SHA-256 over "dtls:" plus the token, written as colon-separated hex
     * pairs. A DTLS endpoint instead advertises the hash of its own certificate, so nothing here
     * matches a certificate.
     */
    private static String fingerprint(String token) {
        byte[] d = sha256("dtls:" + token);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", d[i] & 0xff));
        }
        return sb.toString();
    }
}
