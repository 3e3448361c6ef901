// Stand-in for the shared utility library com.tencent.component; only the members this project calls.
package com.tencent.component.utils;

import java.io.File;

/**
 * File operations.
 */
public class FileUtils {

    /**
     * Deletes a file, or a directory with everything under it. Returns true when nothing is left.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
