/*
 * Extracts a zip archive onto disk by streaming it entry by entry through one ZipInputStream,
 * creating folders as they are met and copying each file through a shared 8 KB buffer. Any failure
 * is logged under TAG and reported as false, and the outer finally closes the archive stream on
 * every path, early returns included.
 */
package com.tencent.tcr.utils;

import com.tencent.component.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Extracts the zip archive into outDir (created if missing), keeping its folders. Returns false on
     * any failure; files already written stay.
     */
    public static boolean unZipFolder(String zipPath, String outDir) {
        // Null paths fail before outDir is created or the archive is opened.
        if (zipPath == null || outDir == null) {
            return false;
        }
        ZipInputStream zis = null;
        try {
            File root = new File(outDir);
            // An existing outDir is reused and mkdirs runs only when it is missing; a regular file
            // already at that path makes the call fail.
            if (!root.isDirectory() && !root.mkdirs()) {
                LogUtils.e(TAG, "unZipFolder() mkdirs failed:" + outDir);
                return false;
            }
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names resolve relative to root, so an entry "a/b.txt" lands in
                // outDir/a/b.txt.
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        LogUtils.e(TAG, "unZipFolder() mkdirs failed:" + target);
                        return false;
                    }
                    continue;
                }
                // An archive may list a file without a directory entry for its folder, so the
                // parents are made here as well.
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    LogUtils.e(TAG, "unZipFolder() mkdirs failed:" + parent);
                    return false;
                }
                // FileOutputStream replaces an existing file of the same name; the inner finally
                // closes it even when a read or write fails.
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    // zis.read returns -1 at the end of the current entry, not of the whole
                    // archive, so this loop copies exactly one file.
                    while ((n = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                zis.closeEntry();
            }
            return true;
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.e(TAG, "unZipFolder() failed:" + e);
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
