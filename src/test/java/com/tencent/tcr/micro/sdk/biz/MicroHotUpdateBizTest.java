/*
 * Exercises MicroHotUpdateBiz end to end under Robolectric. The CloudServer serves the files, Aria
 * downloads them, and then patches are applied and the installer or a relaunch is started. Each
 * test calls start, which clears MicroContext's and the biz's state by reflection, runs one app
 * start and records listener callbacks as strings in events. Progress is watched by polling: await
 * idles the main looper every 10 ms of real time, drainIo waits on the IO executor, and timed
 * steps move the looper clock. The biz's status numbers are checked as they come: 0 paused, 2
 * downloaded, 3 failed, 5 patched, 6 patch failed, 7 installing.
 */
package com.tencent.tcr.micro.sdk.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.arialyy.aria.core.AriaConfig;
import com.arialyy.aria.core.AriaManager;
import com.arialyy.aria.util.CommonUtil;
import com.tencent.tcr.micro.sdk.MicroContext;
import com.tencent.tcr.micro.sdk.constant.MicroConstant;
import com.tencent.tcr.micro.sdk.utils.MicroUtils;
import com.tencent.tcr.micro.sdk.utils.SharedPreferenceUtils;
import com.tencent.tcr.micro.sdk.utils.ThreadUtils;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import standin.cloud.CloudServer;

/** The app's hot update, files from the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MicroHotUpdateBizTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * 64 KB filled with (byte)(i * 31), so neighbouring bytes differ and a misplaced piece changes
     * the content compared at the end.
     */
    private final byte[] apk = new byte[64 * 1024];
    private CloudServer cloud;
    private Application app;
    private MicroHotUpdateBiz biz;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        cloud = CloudServer.start();
        cloud.putFile("app.apk", apk);
        app = RuntimeEnvironment.getApplication();
        // the device: mounted storage (Aria logs failures there) with free space (checked before a download)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1000 blocks total, free and available, so the free-space check before a download passes.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
        // Cleared before putting so settings from an earlier test class do not remain.
        MicroConfig.SETTINGS.clear();
        MicroConfig.SETTINGS.put("apk_url", cloud.fileUrl("app.apk"));
        MicroConfig.SETTINGS.put("patch_url", cloud.fileUrl("patch.apk"));
        MicroConfig.SETTINGS.put("server_url", cloud.httpBase() + "/");
    }

    @After
    public void tearDown() {
        cloud.stop();
        MicroConfig.SETTINGS.clear();
    }

    /** One app start: the settings, MicroContext, then the biz (both init once per process). */
    private void start(String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) {
            MicroConfig.SETTINGS.put(settings[i], settings[i + 1]);
        }
        // The biz is a singleton, so its status and download size are zeroed together with both
        // init flags before each start.
        biz = MicroHotUpdateBiz.getInstance();
        set(null, MicroContext.class, "sInited", false);
        set(null, MicroHotUpdateBiz.class, "sInited", false);
        set(biz, MicroHotUpdateBiz.class, "mCurrentStatus", 0);
        set(biz, MicroHotUpdateBiz.class, "mCurrentDownloadSize", 0L);
        MicroContext.getInstance().initConfig("1.0");
        MicroContext.getInstance().init(app);
        biz.setMicroHotUpdateListener(new MicroHotUpdateBiz.MicroHotUpdateListener() {
            public void onDownloadStart() { events.add("start"); }
            public void onDownloadRunning(int percent, long progress, long size) {
                events.add("running");
                // The size each progress call reports must be the whole apk, and progress must
                // never pass it.
                assertTrue(percent >= 0 && percent <= 100 && progress <= size && size == apk.length);
            }
            public void onDownloadSuccess() { events.add("success"); }
            public void onDownloadFailed(Exception e) { events.add("failed"); }
            public void onCopyPatchSuccess() { events.add("copied"); }
            public void onApplyPatchStart() { events.add("apply"); }
            public void onPatchSuccess() { events.add("patched"); }
            public void onPatchFailed(String msg) { events.add("patch failed"); }
            public void onInstallApkStart() { events.add("install"); }
        });
        // The listener is set before init so that every callback of this start is recorded.
        biz.init(app);
    }

    private static void set(Object target, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Waits up to 15 seconds of real time: each pass runs what the main looper holds, then sleeps
     * 10 ms so Aria's and the IO threads can move on.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private void await(String event) throws Exception {
        await(() -> events.contains(event));
    }

    /** Waits for what the biz runs on its IO thread (copy, patch) to end. */
    private static void drainIo() throws Exception {
        // Submits an empty task and blocks on its result, then idles the main looper so callbacks
        // posted by the IO work run.
        ThreadUtils.getIOExecutor().submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File updateFile() {
        return new File(MicroContext.getInstance().getSavedUpdateFilePath());
    }

    /** The bytes written for the update: the file, or Aria's part files while it downloads. */
    private long written() {
        long n = 0;
        // Sums every file in the update's directory whose name starts with "update", so Aria's
        // part files count while the download is unfinished.
        for (File f : updateFile().getParentFile().listFiles((dir, name) -> name.startsWith("update"))) {
            n += f.length();
        }
        return n;
    }

    /**
     * A one-entry zip whose content is the entry's own name in UTF-8.
     */
    private static byte[] zip(String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private String savedPatchVersion() throws Exception {
        Properties info = new Properties();
        // The patch version is read as the "version" property of tinker/patch.info in the app's
        // files directory.
        try (InputStream in = new FileInputStream(new File(app.getFilesDir(), "tinker/patch.info"))) {
            info.load(in);
        }
        return info.getProperty("version");
    }

    @Test
    public void downloadSavesTheUpdate() throws Exception {
        // At 32 KB/s the 64 KB apk takes about 2 seconds, long enough for progress callbacks
        // between start and success.
        start("download_speed_low", "32");
        biz.startDownload();
        await("success");
        assertEquals("start", events.get(0));
        assertEquals("running", events.get(1));
        assertEquals(2, biz.getCurrentStatus());
        assertArrayEquals(apk, Files.readAllBytes(updateFile().toPath()));
        // 65536 bytes are 0.0625 MB, shown with two decimals as 0.06MB.
        assertEquals("0.06MB", MicroUtils.byteToMb(apk.length));
    }

    @Test
    public void missingFileFails() throws Exception {
        // none.apk is not on the server, so the download fails with status 3, no file and the task
        // id cleared to -1.
        start("apk_url", cloud.fileUrl("none.apk"));
        biz.startDownload();
        await("failed");
        assertEquals(3, biz.getCurrentStatus());
        assertFalse(updateFile().exists());
        assertEquals(-1L, MicroContext.getInstance().getDownloadTaskId());
        // then Aria writes its failure log to the device's storage
        File logs = new File(CommonUtil.getAppPath(AriaConfig.getInstance().getAPP()), "log");
        // Aria writes the log after the failure callback, so the test waits for the directory to
        // fill.
        await(() -> logs.list() != null && logs.list().length > 0);
    }

    @Test
    public void pausedDownloadResumesWithRange() throws Exception {
        start("download_speed_low", "16");
        biz.startDownload();
        await("running");
        biz.pauseDownload();
        assertEquals(0, biz.getCurrentStatus());
        // Aria's thread may still write the 8 KB piece it holds (at 16 KB/s: one each half second):
        // wait until what it wrote stops growing
        long written;
        // Sleeps 750 ms, longer than the half second between pieces, and repeats until two
        // readings agree.
        do {
            written = written();
            Thread.sleep(750);
        } while (written() != written);
        // Resumes at high speed so the rest arrives quickly.
        biz.setDownloadSpeed(MicroConstant.DOWNLOAD_SPEED_HIGH);
        biz.resumeDownload();
        await("success");
        List<CloudServer.HttpCall> calls = cloud.httpCalls("/files/app.apk");
        String last = calls.get(calls.size() - 1).toString();
        // The last request was answered 206 and not with all 65536 bytes, so only the missing
        // range was fetched.
        assertTrue(last, last.contains(" 206 ") && !last.endsWith(" " + apk.length + " bytes"));
        assertArrayEquals(apk, Files.readAllBytes(updateFile().toPath()));
    }

    @Test
    public void speedFollowsPacketLossAndDelay() throws Exception {
        start("download_speed_low", "8", "download_speed_middle", "9", "download_speed_high", "10");
        biz.startDownload();
        await("running");
        // {packets lost in ten seconds, the value given, the speed chosen ten seconds later}
        long[][] cases = {{0, 10, 10}, {2, 10, 9}, {0, 200, 8}, {0, 80, 9}, {5, 10, 8}};
        for (long[] c : cases) {
            MicroCloudGameBiz.getInstance().setPacketLostCountInTenSecond((int) c[0]);
            biz.checkNetWorkCondition(false, c[1]);
            // The speed is chosen 10 seconds after the call, so moving the clock 10 seconds runs
            // that choice.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(c[2], AriaManager.getInstance().getDownloadConfig().getMaxSpeed());
        }
        // full speed cancels the pending check
        biz.checkNetWorkCondition(false, 10);
        // true cancels the check false just scheduled, so after 10 seconds the speed stays at 8
        // from the last case.
        biz.checkNetWorkCondition(true, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(8, AriaManager.getInstance().getDownloadConfig().getMaxSpeed());
        // Pausing stops Aria before the test ends.
        biz.pauseDownload();
    }

    @Test
    public void downloadedPatchIsApplied() throws Exception {
        byte[] patch = zip("classes.dex");
        cloud.putFile("patch.apk", patch);
        start("hot_update", "true");
        biz.startDownload();
        await("patched");
        drainIo();
        // Progress callbacks are dropped from the string because how many come varies between
        // runs.
        assertEquals("[start, success, apply, patched]", events.toString().replace("running, ", ""));
        assertEquals(5, biz.getCurrentStatus());
        assertTrue(SharedPreferenceUtils.get(app, "patch_success", false));
        // The saved version is the patch's SHA-256 as 64 lowercase hex digits; %064x keeps leading
        // zeros.
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(patch))),
                savedPatchVersion());
    }

    @Test
    public void finishedDownloadIsNotFetchedAgain() throws Exception {
        // A stored 2 marks the apk as finished, so startDownload reports success at once, without
        // any request or await.
        SharedPreferenceUtils.put(app, "apk_download_success", 2);
        start();
        biz.startDownload();
        assertEquals("[success]", events.toString());
        SharedPreferenceUtils.put(app, "apk_download_success", -1);
        SharedPreferenceUtils.put(app, "patch_download_success", 2);
        // With only the patch marked finished and its file in place, startDownload applies that
        // file directly.
        Files.write(updateFile().toPath(), zip("classes.dex"));
        biz.startDownload();
        await("patched");
        assertEquals("[success, success, apply, patched]", events.toString());
        // Neither run asked the server for a file.
        assertTrue(cloud.httpCalls("/files/app.apk").isEmpty() && cloud.httpCalls("/files/patch.apk").isEmpty());
    }

    @Test
    public void copiedPatchIsCheckedAndAFailedCopyIsNoSuccess() throws Exception {
        start();
        Uri broken = Uri.parse("content://com.android.providers.downloads.documents/document/1/patch.apk");
        // The registered stream throws on its first read, so the copy fails partway.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(broken, () -> new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("document gone");
            }
        });
        biz.copyPatchToSdcard(broken);
        // A failed copy gives status 3 and calls no listener method at all.
        await(() -> biz.getCurrentStatus() == 3);
        drainIo();
        assertEquals("[]", events.toString());

        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/2/patch.apk");
        // The apk bytes copy fine but are no valid patch: the first event is apply, the status
        // ends at 6, and the file keeps the copied bytes.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(apk));
        biz.copyPatchToSdcard(picked);
        await(() -> events.contains("copied") && events.contains("patch failed"));
        assertEquals("apply", events.get(0));
        assertEquals(6, biz.getCurrentStatus());
        assertArrayEquals(apk, Files.readAllBytes(updateFile().toPath()));
    }

    @Test
    public void installApkStartsTheInstallerAfterSeconds() throws Exception {
        start();
        Files.write(updateFile().toPath(), apk);
        biz.installApk(2);
        // A delay of 2 means 2000 ms: nothing at 1999 ms, the install starts at the next
        // millisecond.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals("[]", events.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[install]", events.toString());
        assertEquals(7, biz.getCurrentStatus());

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        MicroUtils.install(activity, updateFile().getPath());
        // install starts a VIEW intent for a package archive through the content URI of the update
        // file, allowed to read it from a new task.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.tencent.tcr.micro.sdk.provider/update/update", intent.getData().toString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void restartAppStopsTheGameThenRelaunches() throws Exception {
        ComponentName launcher = new ComponentName(app, "com.example.game.MainActivity");
        // A launcher activity with a MAIN/LAUNCHER filter gives the relaunch an activity to
        // resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        start();
        biz.restartApp(3);
        // A delay of 3 means 3000 ms: no stopGame yet at 2999 ms; at 3000 ms the game is stopped
        // and then the process is killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertTrue(cloud.httpCalls("/stopGame").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
        // The stopGame body carries MicroContext's user id.
        assertEquals(MicroContext.getInstance().getUserId(),
                new org.json.JSONObject(cloud.httpCalls("/stopGame").get(0).body).getString("userId"));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, relaunch.getComponent());
        // Only the new-task and clear-task flags are compared; any other flags on the intent are
        // masked out.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
