/*
 * Runs a streaming XR session in a Robolectric activity that also serves as the SDK's observer.
 * onCreate calls initBasic and then init with the eye and resolution config, and the SDK reports
 * back through onEvent. STATE_INITED carries the client session, which goes to the backend. The
 * returned server session starts streaming on the main thread. Each REQUEST_VR_INFO is answered
 * with a head pose and, at most every 20 ms, a trigger input, while ON_FRAME counts frames. Pause
 * and resume map to pausing and resuming the stream, and destroy stops the session. The test waits
 * for frames, then pauses, resumes and closes the activity.
 */
package com.tencent.tcr.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tcr.xr.api.TcrXrConfig;
import com.tencent.tcr.xr.api.TcrXrObserver;
import com.tencent.tcr.xr.api.TcrXrSdk;
import com.tencent.tcr.xr.api.VideoFrame;
import com.tencent.tcr.xr.api.bean.BaseInput;
import com.tencent.tcr.xr.api.bean.EyeInfo;
import com.tencent.tcr.xr.api.bean.VrInfo;
import com.tencent.tcr.xr.api.bean.math.Fov;
import com.tencent.tcr.xr.api.bean.math.Pose;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.CloudServer;

/**
 * The XR SDK: the host app's immersive screen on a headset. It inits the XR SDK with the headset's eyes and
 * controller, sends the client session to its backend (here the cloud stand-in's POST /session) for a server
 * session, starts streaming, answers every pose request with the head pose and the controller inputs, and takes
 * the frames rendered for its poses; leaving the screen pauses streaming, coming back resumes it, closing stops.
 */
@RunWith(RobolectricTestRunner.class)
public class XrExample {

    /** The app's immersive screen; the backend's address comes in the intent. */
    public static class ImmersiveActivity extends Activity implements TcrXrObserver {
        final TcrXrSdk xr = TcrXrSdk.getInstance();
        /**
         * The counter is raised on the decoder thread and read by the test thread, so it is
         * volatile.
         */
        volatile int frames;
        /**
         * Holds the time of the last controller send. It starts at 0, so the first pose request
         * always sends controller input.
         */
        private long lastControllerMs;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // initBasic must come first, because getGLSharedContext and init are called after it.
            xr.initBasic(getApplicationContext());
            System.out.println("[xr] shared GL context " + Long.toHexString(xr.getGLSharedContext()));
            // what the headset runtime reports: each eye's field of view (radians) and the IPD (meters)
            Fov left = new Fov(-0.87f, 0.75f, 0.82f, -0.87f);
            // The right eye's first two values are the left eye's first two, swapped and negated.
            // The other two values are the same as the left eye's.
            Fov right = new Fov(-0.75f, 0.87f, 0.82f, -0.87f);
            // The session is configured for 1920x1920 with enableFFR on.
            TcrXrConfig config = TcrXrConfig.builder(this, "pico/neo3_controller", new EyeInfo(left, right, 0.063f))
                    .resolution(1920, 1920)
                    .enableFFR(true)
                    .build();
            xr.init(config);
        }

        @Override
        public void onEvent(Event event, Object data) {
            switch (event) {
                case STATE_INITED:
                    // For STATE_INITED the event data is the client session as a String, so it is
                    // cast here.
                    System.out.println("[xr] client session ready (" + ((String) data).length() + " chars)");
                    askBackend((String) data);
                    break;
                case REQUEST_VR_INFO:
                    // about every 5 ms, off the main thread: the head pose now, a head turning slowly
                    double yaw = (System.currentTimeMillis() % 8000) / 8000.0 * Math.PI;
                    // The position is 1.6 m up. The rotation is the unit quaternion (x, y, z, w)
                    // for turning by yaw about the vertical axis, so yaw π/2 gives (0, 0.707, 0,
                    // 0.707).
                    Pose pose = new Pose(new float[]{0f, 1.6f, 0f},
                            new float[]{0f, (float) Math.sin(yaw / 2), 0f, (float) Math.cos(yaw / 2)});
                    // The label gives the yaw in whole degrees, so yaw π/2 is labelled 90.
                    xr.sendVrInfo(new VrInfo(pose, "eye buffers for yaw " + (int) Math.toDegrees(yaw), 0.063f));
                    long now = System.currentTimeMillis();
                    // Controller input is sent at most once every 20 ms. For example, requests at
                    // 1000 ms and 1005 ms send only at 1000 ms, and the next send needs 1020 ms or
                    // later.
                    if (now - lastControllerMs >= 20) {
                        lastControllerMs = now;
                        // The trigger value |sin(yaw)| stays between 0 and 1. It is 0 at yaw 0 and
                        // 1 at yaw π/2.
                        xr.sendControllerEvent(Collections.singletonList(
                                new BaseInput("/user/hand/right/input/trigger/value", (float) Math.abs(Math.sin(yaw)))));
                    }
                    break;
                case ON_FRAME:
                    // the app draws the SDK's texture of the frame into its eye buffers here, on the decoder thread
                    VideoFrame frame = (VideoFrame) data;
                    // Only the 1st, 16th, 31st and so on frame are logged, since ++frames % 15 ==
                    // 1 holds once in every 15 frames.
                    if (++frames % 15 == 1) {
                        System.out.println("[xr] frame " + frame.frame.getRotatedWidth() + "x"
                                + frame.frame.getRotatedHeight() + " as texture " + frame.texture.width + "x"
                                + frame.texture.height + " for " + frame.associateData + ", pose age "
                                + frame.timeCostMs + " ms");
                    }
                    break;
                default:
                    System.out.println("[xr] " + event);
                    break;
            }
        }

        /** The app's own backend call, off the main thread; the answer is handed back to it. */
        private void askBackend(final String clientSession) {
            final String backend = getIntent().getStringExtra("backend");
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(backend + "/session").openConnection();
                    http.setRequestMethod("POST");
                    http.setDoOutput(true);
                    try (OutputStream out = http.getOutputStream()) {
                        out.write(clientSession.getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = http.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    final String serverSession = new String(body.toByteArray(), StandardCharsets.UTF_8);
                    // The server session is used on the main thread, where xr.start is called and
                    // its result printed.
                    main.post(() -> System.out.println("[xr] start " + xr.start(serverSession)));
                } catch (Exception e) {
                    System.out.println("[xr] backend call failed: " + e);
                }
            }).start();
        }

        @Override
        protected void onResume() {
            super.onResume();
            xr.resumeStreaming();
        }

        @Override
        protected void onPause() {
            // Streaming is paused before the activity finishes pausing.
            xr.pauseStreaming();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            // Stopping the SDK on destroy ends streaming. The log reports how many frames arrived
            // in total.
            xr.stop();
            System.out.println("[xr] stopped after " + frames + " frames");
            super.onDestroy();
        }
    }

    /** The host's main loop for ms milliseconds. */
    private static void loop(long ms) throws InterruptedException {
        // The loop runs ms / 10 passes. Each pass advances the main looper by 10 ms and sleeps 10
        // ms, so loop(1000) makes 100 passes.
        for (long i = 0; i < ms; i += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        CloudServer cloud = CloudServer.start();
        // server sessions without a metric_key: the SDK's reports would go to the real metrics host
        cloud.setMetricKey("");
        // the SDK's other fixed hosts (reconnect proxy, network pings) on this machine
        System.setProperty("tcrsdk.reconnect.url", cloud.httpBase() + "/reconnect");
        // Both network probe hosts point at the local machine.
        System.setProperty("tcrsdk.netmon.ping_host", "127.0.0.1");
        System.setProperty("tcrsdk.netmon.route_host", "127.0.0.1");
        try {
            ActivityController<ImmersiveActivity> screen = Robolectric.buildActivity(ImmersiveActivity.class,
                    new android.content.Intent().putExtra("backend", cloud.httpBase())).setup();
            // up to 10 s: until the session streams, then a second of it
            for (int i = 0; i < 100 && screen.get().frames == 0; i++) {
                loop(100);
            }
            loop(1000);
            // Pausing calls pauseStreaming. After 500 ms, resume calls resumeStreaming, and after
            // another 500 ms the activity is destroyed, which stops the session.
            screen.pause();
            System.out.println("[xr] headset off, " + screen.get().frames + " frames");
            loop(500);
            screen.resume();
            loop(500);
            screen.pause().stop().destroy();
        } finally {
            cloud.stop();
        }
    }
}
