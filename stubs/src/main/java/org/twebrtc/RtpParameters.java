// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Send parameters of an RtpSender: one entry per encoding.
 */
public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;

        Encoding() {
        }

        Encoding(Encoding other) {
            maxBitrateBps = other.maxBitrateBps;
            maxFramerate = other.maxFramerate;
        }
    }

    /**
     * Only encodings are kept; WebRTC's class also holds transactionId, codecs and header
     * extensions.
     */
    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {
    }

    RtpParameters copy() {
        RtpParameters copy = new RtpParameters();
        for (Encoding encoding : encodings) {
            copy.encodings.add(new Encoding(encoding));
        }
        return copy;
    }
}
