// Stand-in for the WebRTC library (org.twebrtc): a small Java replacement written for this project,
// no native code, no GL, no real media.
package org.twebrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value constraints for createOffer, createAnswer and createAudioSource. The stand-in reads
 * OfferToReceiveAudio / OfferToReceiveVideo when it builds an offer.
 */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /**
     * The value of the last mandatory pair named key, or null.
     */
    String get(String key) {
        String found = null;
        for (KeyValuePair pair : mandatory) {
            if (pair != null && key.equals(pair.key)) {
                found = pair.value;
            }
        }
        return found;
    }

    @Override
    public String toString() {
        // Prints only the mandatory pairs; the library's toString also appends the optional list,
        // which this stub lacks.
        return "mandatory: " + mandatory;
    }
}
