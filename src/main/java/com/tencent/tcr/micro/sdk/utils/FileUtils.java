/*
 * Small file helpers: an existence check that turns any exception into false, a recursive delete
 * that logs failures instead of throwing, and a close that swallows IOException.
 */
package com.tencent.tcr.micro.sdk.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtils {

    private static final String TAG = "FileUtils";

    public static boolean fileIsExists(String strFile) {
        // A null path makes the File constructor throw, which lands in the catch and yields false.
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                // A directory whose listing comes back null is left in place without any log.
                return;
            }
            // Children are deleted first because File.delete fails on a non-empty directory.
            for (File child : files) {
                deleteFile(child.getPath());
            }

            if (!file.delete()) {
                Log.e(TAG, "deleteFile() fail. path=" + file.getPath());
            }
        } else if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "deleteFile() fail. path=" + file.getPath());
            }
        }
    }

    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
