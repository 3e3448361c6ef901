// Stand-in for the shared utility library com.tencent.component; only the members this project calls.
package com.tencent.component.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File hashes.
 */
public class SecurityUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Returns the SHA-256 digest of the file's content as lowercase hex, or null when the file cannot
     * be read (no path, a directory, an IO error), so a hash check never takes a failure for a match.
     */
    public static String digest(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            byte[] hash = md.digest();
            char[] out = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                out[i * 2] = HEX[(hash[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[hash[i] & 0xf];
            }
            return new String(out);
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
