// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * H264 format parameters.
 */
public class H264Utils {
    private static final String PROFILE_CONSTRAINED_BASELINE_3_1 = "42e01f";
    private static final String PROFILE_CONSTRAINED_HIGH_3_1 = "640c1f";

    private H264Utils() {
    }

    /**
     * profile-level-id (constrained high or constrained baseline, level 3.1) first, then
     * level-asymmetry-allowed=1 and packetization-mode=1.
     */
    public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("profile-level-id", isHighProfile ? PROFILE_CONSTRAINED_HIGH_3_1 : PROFILE_CONSTRAINED_BASELINE_3_1);
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        return params;
    }

    /**
     * Whether streams with B-frames may be negotiated: the stand-in's decoders handle no B-frames.
     */
    public static boolean isBFrameEnabled() {
        return false;
    }
}
