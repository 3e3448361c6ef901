/*
 * Process-wide singleton whose synchronized applyPatch runs a fixed sequence: notify start,
 * validate, take the version, copy, record, notify the result. The listener and reporter are
 * volatile fields read into locals before each use, so they can be replaced from any thread. Every
 * early return after the start goes through fail, so a run that returns normally ends with
 * onApplyFailure or onApplySuccess, never both.
 */
package com.tencent.tcr.micro.updatesdk;

import android.content.Context;
import android.util.Log;

import com.tencent.component.utils.SecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipFile;

/**
 * Applies a patch as far as the app can do it itself: loading the patched code into the running
 * process is the host's work at its next start. applyPatch checks the patch file (a non-empty
 * zip, as a patch apk is), takes its digest (SecurityUtils) as the patch version, copies it to
 * {@code <files dir>/tinker/patch-<version>.apk} and records it in {@code tinker/patch.info}
 * (keys "version" and "file"), which is what the next start reads. The listener hears success with
 * the version, or failure with a message.
 */
public class TinkerManager {
    private static final String TAG = "TinkerManager";
    private static final String PATCH_DIR = "tinker";
    private static final String PATCH_INFO = "patch.info";

    /**
     * Read into a local before use, so a concurrent set to null between the check and the call
     * cannot cause a null dereference.
     */
    private volatile TinkerListener mListener;
    private volatile TinkerReport.Reporter mReporter;

    private TinkerManager() {
    }

    public static TinkerManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM initialises this class once, on the first getInstance call, which
     * creates INSTANCE.
     */
    private static class SingletonHolder {
        private static final TinkerManager INSTANCE = new TinkerManager();
    }

    public void setTinkerListener(TinkerListener listener) {
        mListener = listener;
    }

    public void setTinkerReport(TinkerReport.Reporter reporter) {
        mReporter = reporter;
    }

    /**
     * Runs on the caller's thread (it reads and writes files) and calls the listener there.
     */
    public synchronized void applyPatch(Context context, String patchPath) {
        Log.i(TAG, "applyPatch: " + patchPath);
        // The listener is taken once here and success goes to it, while fail reads the field
        // again.
        TinkerListener listener = mListener;
        if (listener != null) {
            listener.onPatchStart();
        }
        report(TinkerReport.STAGE_START);
        File patch = patchPath == null ? null : new File(patchPath);
        String error = checkPatch(patch);
        if (error != null) {
            fail(error);
            return;
        }
        // A null result ends the call before anything is written.
        String version = SecurityUtils.digest(patch);
        if (version == null) {
            fail("patch not readable");
            return;
        }
        report(TinkerReport.STAGE_CHECKED);

        File dir = new File(context.getFilesDir(), PATCH_DIR);
        // isDirectory is tested first because mkdirs returns false when the directory already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            fail("cannot create " + dir);
            return;
        }
        File target = new File(dir, "patch-" + version + ".apk");
        try {
            // Copying under a .tmp name and renaming afterwards means patch-<version>.apk only
            // appears once its bytes are fully written.
            File temp = new File(dir, target.getName() + ".tmp");
            copy(patch, temp);
            // On a failed rename the temp copy is removed so it does not stay in the directory.
            if (!rename(temp, target)) {
                temp.delete();
                fail("patch copy failed");
                return;
            }
            // patch.info is written only after the apk is in place, so a reader that finds the
            // record also finds the file it names.
            Properties info = new Properties();
            info.setProperty("version", version);
            info.setProperty("file", target.getName());
            File infoTemp = new File(dir, PATCH_INFO + ".tmp");
            OutputStream out = new FileOutputStream(infoTemp);
            try {
                info.store(out, null);
            } finally {
                out.close();
            }
            // Replacing patch.info last switches the recorded patch; an older patch-*.apk is left
            // in the directory.
            if (!rename(infoTemp, new File(dir, PATCH_INFO))) {
                fail("cannot write " + PATCH_INFO);
                return;
            }
        } catch (IOException e) {
            fail("patch install failed: " + e.getMessage());
            return;
        }
        report(TinkerReport.STAGE_INSTALLED);
        report("patch " + version + " installed at " + target);
        if (listener != null) {
            listener.onApplySuccess(version);
        }
    }

    /**
     * @return why the file is no patch, or null when it is one
     */
    private static String checkPatch(File patch) {
        // Checks go from cheapest to dearest: existence, then length, then opening it as a zip.
        if (patch == null || !patch.isFile()) {
            return "patch file not found: " + patch;
        }
        if (patch.length() == 0) {
            return "patch file is empty";
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(patch);
            if (zip.size() == 0) {
                return "patch has no entries";
            }
        } catch (IOException e) {
            return "patch is not a zip: " + e.getMessage();
        } finally {
            // The zip is closed on every path, including the early return inside try; a close
            // error is ignored since the answer is already known.
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    private void fail(String msg) {
        Log.e(TAG, "applyPatch failed: " + msg);
        report(TinkerReport.STAGE_FAILED);
        report(msg);
        TinkerListener listener = mListener;
        if (listener != null) {
            listener.onApplyFailure(msg);
        }
    }

    private void report(int stage) {
        TinkerReport.Reporter reporter = mReporter;
        if (reporter != null) {
            reporter.onReport(stage);
        }
    }

    private void report(String msg) {
        TinkerReport.Reporter reporter = mReporter;
        if (reporter != null) {
            reporter.onReport(msg);
        }
    }

    private static boolean rename(File from, File to) {
        // An existing target is deleted first because File.renameTo may fail when the target
        // exists; false if either step fails, leaving from in place.
        return (!to.exists() || to.delete()) && from.renameTo(to);
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * For each applyPatch call, onPatchStart comes before exactly one of the other two.
     */
    public interface TinkerListener {
        void onPatchStart();

        void onApplySuccess(String patchVersion);

        void onApplyFailure(String msg);
    }
}
