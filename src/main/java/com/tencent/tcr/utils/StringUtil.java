/*
 * Signs report bodies with HMAC-SHA256 and hex-encodes the 32-byte result into 64 lowercase
 * characters through toHex.
 */
package com.tencent.tcr.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Signature of a metrics report body: HMAC-SHA256 of the exact bytes sent, keyed with the UTF-8
     * bytes of the server's signature key, as lowercase hex (safe in a URL query). "" when there is
     * no key.
     */
    public static String metricSig(byte[] content, String key) {
        if (content == null || key == null || key.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is turned into bytes as UTF-8 explicitly, so the signature doesn't depend on
            // the device's default charset.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(content));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return "";
        }
    }

    /**
     * Each byte becomes two characters, high nibble first; the & 0xf after the shift drops the
     * sign bits, e.g. byte 0xAB (-85) gives -6 & 0xf = 10, so 'a', then 11, so 'b'.
     */
    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
