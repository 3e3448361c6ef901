/*
 * Two Robolectric tests exercise the micro SDK's hot update and cloud game flows against a local
 * HTTP server. Each test first puts its keys into MicroConfig.SETTINGS, then calls MicroContext
 * initConfig and init. After that it registers a listener on a business singleton and calls that
 * singleton's init. From there the listener callbacks start each next step. A loop then turns the
 * main looper and sleeps in 10 ms steps until the flow signals its end or 20 s of wall time pass.
 */
package com.tencent.tcr.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.tencent.tcr.micro.sdk.MicroContext;
import com.tencent.tcr.micro.sdk.biz.MicroCloudGameBiz;
import com.tencent.tcr.micro.sdk.biz.MicroHotUpdateBiz;
import com.tencent.tcr.micro.sdk.view.MicroCloudGameViewHelper;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import standin.cloud.CloudServer;

/**
 * The micro SDK: the host app's part. MicroContext starts once per process, so each part sets the settings it
 * needs before MicroContext.initConfig/init.
 */
@RunWith(RobolectricTestRunner.class)
public class MicroExample {

    /**
     * Hot update: the update settings point at the app's update server (here the cloud stand-in's file server); the
     * patch is downloaded, checked and installed for the next start; then the app stops its game through the business
     * server and relaunches itself.
     */
    @Test
    public void hotUpdate() throws Exception {
        CloudServer cloud = CloudServer.start();
        // The patch is an in-memory zip with a single classes.dex entry holding plain text. The
        // server then serves it under the name patch.apk.
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(patch)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("patched code".getBytes(StandardCharsets.UTF_8));
        }
        cloud.putFile("patch.apk", patch.toByteArray());

        // the device: mounted storage with free space (checked before a download), the app's launcher activity
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 total, free and available blocks for the external files dir, so
        // free-space queries on that path report space.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
        // Registers a launcher activity with a MAIN/LAUNCHER filter, so the package manager has a
        // launch target for the restart. The relaunch is read back at the end through
        // getNextStartedActivity.
        ComponentName launcher = new ComponentName(app, "com.example.game.MainActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        // These keys must be in SETTINGS before initConfig runs, because initConfig copies them
        // into MicroConstant. server_url keeps its trailing slash.
        MicroConfig.SETTINGS.put("hot_update", "true");
        MicroConfig.SETTINGS.put("patch_url", cloud.fileUrl("patch.apk"));
        MicroConfig.SETTINGS.put("server_url", cloud.httpBase() + "/");
        MicroContext.getInstance().initConfig("1.0");
        MicroContext.getInstance().init(app);

        MicroHotUpdateBiz update = MicroHotUpdateBiz.getInstance();
        Handler ui = new Handler(Looper.getMainLooper());
        // The listener is set before init and startDownload, so that callbacks from the download
        // have a receiver.
        update.setMicroHotUpdateListener(new MicroHotUpdateBiz.MicroHotUpdateListener() {
            public void onDownloadStart() { System.out.println("[micro] downloading the update"); }
            public void onDownloadRunning(int percent, long progress, long size) {
                System.out.println("[micro] " + percent + "% of " + size + " bytes");
            }
            public void onDownloadSuccess() { System.out.println("[micro] downloaded"); }
            public void onDownloadFailed(Exception e) { System.out.println("[micro] download failed: " + e); }
            public void onCopyPatchSuccess() { }
            public void onApplyPatchStart() { System.out.println("[micro] applying the patch"); }
            public void onPatchSuccess() {
                System.out.println("[micro] patched, restarting in 1 s");
                // restartApp is posted to the main looper instead of being called on the
                // callback's thread. It runs when the loop below idles the looper, and the 1
                // matches the "restarting in 1 s" message.
                ui.post(() -> update.restartApp(1));
            }
            public void onPatchFailed(String msg) { System.out.println("[micro] patch failed: " + msg); }
            public void onInstallApkStart() { }
        });
        update.init(app);
        update.startDownload();

        // the app's main loop, until the restart ends this process
        long end = System.currentTimeMillis() + 20000;
        // The loop ends when Robolectric records this pid as killed, which the restart brings
        // about, or after 20 s.
        while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Prints the intent of the next started activity, which is the relaunch. It is null if no
        // restart happened.
        System.out.println("[micro] relaunched: " + shadowOf(app).getNextStartedActivity());
        cloud.stop();
    }

    /**
     * Cloud game: the business server setting points at the app's backend (here the cloud stand-in); the app queues,
     * plays the game on its screen through the view helper, exchanges a message with the cloud game and stops it.
     */
    @Test
    public void cloudGame() throws Exception {
        CloudServer cloud = CloudServer.start();
        // server sessions without a metric_key: the SDK's reports would go to the real metrics host
        cloud.setMetricKey("");
        // Every SDK request goes to the local server's base URL. game_id names the game that the
        // queue and start requests ask for.
        MicroConfig.SETTINGS.put("server_url", cloud.httpBase() + "/");
        MicroConfig.SETTINGS.put("game_id", "game-1");
        Application app = RuntimeEnvironment.getApplication();
        MicroContext.getInstance().initConfig("1.0");
        MicroContext.getInstance().init(app);

        // A plain activity, already driven through setup, hosts the game view.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MicroCloudGameBiz game = MicroCloudGameBiz.getInstance();
        // One-element arrays let the anonymous listener store the view helper and the end flag,
        // which a lambda or inner class could not do with assigned locals.
        MicroCloudGameViewHelper[] view = new MicroCloudGameViewHelper[1];
        boolean[] over = new boolean[1];
        game.setMicroCloudGameListener(new MicroCloudGameBiz.MicroCloudGameListener() {
            public void onInitSdkStart() { System.out.println("[micro] starting the SDK"); }
            public void onSdkInitSuccess() {
                System.out.println("[micro] SDK ready, queuing");
                // The view helper is created only once the SDK is ready. Later callbacks such as
                // onConfigurationChanged and onCloudGameStopped depend on view[0] having been set
                // here.
                view[0] = new MicroCloudGameViewHelper(screen);
                screen.setContentView(view[0].getGameView());
                // The resolution is set before startEnqueue, so that it comes before the queue and
                // start requests.
                game.setResolution("1280x720");
                game.startEnqueue();
            }
            public void onSdkInitFailure(int code) { System.out.println("[micro] SDK failed: " + code); }
            public void onQueuing(int index) { System.out.println("[micro] queuing, " + index + " ahead"); }
            public void onEnqueueSuccess() { System.out.println("[micro] our turn, starting the game"); }
            public void onEnqueueFailed(String errorType) { System.out.println("[micro] queue failed: " + errorType); }
            public void onStartGameSuccess() { System.out.println("[micro] game started, connecting"); }
            public void onStartGameFailed(String errorType) { System.out.println("[micro] start failed: " + errorType); }
            public void onSdkConnectionSuccess() { System.out.println("[micro] connected"); }
            public void onDrawFirstFrame() { System.out.println("[micro] first frame on screen"); }
            public void onConfigurationChanged(String orientation, int width, int height) {
                System.out.println("[micro] game screen " + orientation + " " + width + "x" + height);
                // The view helper receives the orientation and size reported by the cloud game.
                view[0].updateRotation(orientation, width, height);
            }
            public void onCloudGameStatusChange(long rtt) { }
            // One message is sent as soon as the data channel connects. The cloud game's answer
            // arrives in onReceiveCloudGameMessage, which then stops the game.
            public void onDataChannelConnectSuccess() { game.sendDataToCloudGame("hello, cloud game"); }
            public void onReceiveCloudGameMessage(String message) {
                System.out.println("[micro] the cloud game says: " + message + "; stopping");
                game.stopCloudGame();
            }
            public void onCloudGameStopped(String reason) {
                System.out.println("[micro] game over: " + reason);
                // The game view is released before the loop is told to end, so the screen holds no
                // game view when the test finishes.
                view[0].releaseGameView();
                over[0] = true;
            }
            public void onStopGameStart() { }
            public void onStopGameSuccess() { System.out.println("[micro] the backend stopped the game"); }
            public void onStopGameFailed(String errorType, String errorMsg) { System.out.println("[micro] stop failed: " + errorMsg); }
            public void onClientIdle() { System.out.println("[micro] idle"); }
        });
        game.init(app);

        // the app's main loop, for up to 20 s: until the game is over
        long end = System.currentTimeMillis() + 20000;
        // The loop waits up to 20 s of wall time. over[0] is set only in onCloudGameStopped, so a
        // flow that never reaches the stop runs until the time limit.
        while (!over[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        cloud.stop();
    }
}
