/*
 * Locates and checks an unpacked plugin directory that holds classes.dex, an odx directory and
 * per-ABI native libraries under lib. The constructor resolves each path once from the plugin
 * directory. isValid checks file digests before the getters hand the paths out, and clean removes
 * the directory.
 */
package com.tencent.tcr.sdk.hide.loader;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.component.utils.FileUtils;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.SecurityUtils;

import java.io.File;
import java.io.FileFilter;

public class PluginLoader {
    private final static String TAG = "Plugin";

    private final File pluginDir, dexFile, odxDir;
    private final String libDir;

    public PluginLoader(File pluginDir) {
        this.pluginDir = pluginDir;
        this.dexFile = new File(pluginDir, "classes.dex");
        this.libDir = findAbiDir(pluginDir);
        this.odxDir = new File(pluginDir, "odx");
        // mkdir also returns false when the directory already exists, so this log line alone does
        // not mean the odx directory is missing.
        if (!this.odxDir.mkdir()) { // create directory in advance
            LogUtils.d(TAG, "create dir failed:" + this.odxDir.getAbsolutePath());
        }
    }

    /**
     * Picks an expected digest by Build.CPU_ABI, with branches for arm64-v8a, armeabi-v7a and
     * armeabi and a fallback for any other ABI.
     */
    private String getExpectedWebrtcHash() {
        String abi = Build.CPU_ABI;
        if ("arm64-v8a".equals(abi)) {
            return "";
        }
        else if ("armeabi-v7a".equals(abi)) {
            return "";
        }
        else if ("armeabi".equals(abi)) {
            return "";
        }
        return "";
    }

    public static String findAbiDir(File pluginDir) {
        String abi = Build.CPU_ABI;
        LogUtils.d(TAG, "current abi:" + abi);

        if (pluginDir == null || !pluginDir.exists()) {
            LogUtils.d(TAG, "pluginDir not exists:" + pluginDir);
            return null;
        }

        // Matches by substring, so on an armeabi device a directory named armeabi-v7a also passes.
        // listFiles gives no order, so which match comes back is not fixed.
        File[] files = new File(pluginDir, "lib").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && pathname.getName().contains(Build.CPU_ABI);
            }
        });
        // listFiles returns null when lib is absent or unreadable, and that case is handled the
        // same as finding no match.
        if (files == null || files.length < 1) {// not found dir
            LogUtils.d(TAG, "not arch dir for current abi:" + abi);
            return null;
        }
        return files[0].getAbsolutePath();
    }

    public boolean isValid() {
        // The checks run in order, and the first one that fails logs and returns false: dex
        // presence and digest, expected hash, .so presence, .so digest, then the comparison.
        if (!dexFile.exists() || !"".equals(SecurityUtils.digest(dexFile))) {
            LogUtils.d(TAG, dexFile + " not complete");
            return false;
        }
        String webrtcHash = getExpectedWebrtcHash();
        if (TextUtils.isEmpty(webrtcHash)) {
            LogUtils.d(TAG, "webrtcHash is empty.");
            return false;
        }
        File twebrtc = new File(libDir + "/libtwebrtc_so.so");
        if (!twebrtc.exists()) {
            LogUtils.d(TAG, "file not exists:" + twebrtc.getAbsolutePath());
            return false;
        }
        String soHash = SecurityUtils.digest(twebrtc);
        if (TextUtils.isEmpty(soHash)){
            LogUtils.d(TAG, "soHash is empty.");
            return false;
        }
        if (!webrtcHash.equals(soHash)) {
            LogUtils.d(TAG, twebrtc + " not complete.");
            return false;
        }

        return true;
    }

    public void clean() {
        FileUtils.delete(pluginDir);
    }

    public String getLibDir() {
        return libDir;
    }

    public String getOdxDir() {
        return odxDir.getAbsolutePath();
    }

    public String getDexPath() {
        return dexFile.getAbsolutePath();
    }
}
