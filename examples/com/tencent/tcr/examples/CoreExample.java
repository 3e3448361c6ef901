/*
 * Runs the core SDK's full start-up chain in a Robolectric activity and keeps the activity's main
 * loop turning until a session is streaming. Each step starts from the success callback of the
 * step before it: SDK init, then the session and its render view, then session init, which yields
 * a client session. Next comes a backend POST on a worker thread, and finally session start with
 * the returned server session, back on the main thread. The test learns that the chain finished
 * only through the started flag. Destroying the activity releases the session.
 */
package com.tencent.tcr.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.api.TcrRenderViewType;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionListener;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.cloud.CloudServer;

/**
 * The core SDK: the host app's game screen. It inits the SDK, creates a session and a render view, sends the client
 * session to its backend (here the cloud stand-in's POST /session) for a server session, starts the session and
 * shows the game; leaving the screen releases the session.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExample {

    /** The app's game screen; the backend's address comes in the intent. */
    public static class GameActivity extends Activity {
        /**
         * The session is assigned in startGame and used by startSession and onDestroy. It stays
         * null if SDK init fails.
         */
        TcrSession session;
        /**
         * The flag is volatile because the start callback writes it while the test thread polls it
         * in its loop.
         */
        volatile boolean started;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Init is asynchronous. startGame runs only from onSuccess, so a failed init leaves no
            // session and no render view.
            TcrSdk.getInstance().init(getApplicationContext(), null, new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    System.out.println("[core] sdk inited");
                    startGame();
                }

                @Override
                public void onFailure(int code, String msg) {
                    System.out.println("[core] sdk init failed: " + code + " " + msg);
                }
            });
        }

        private void startGame() {
            session = TcrSdk.getInstance().createTcrSession(TcrSessionConfig.builder().build());
            session.setListener(new TcrSessionListener() {
                @Override
                public void onError(int reason, String msg) {
                    System.out.println("[core] error " + reason + ": " + msg);
                }

                @Override
                public void onEvent(String event, String value) {
                    if (!"on_event_stats".equals(event)) {
                        System.out.println("[core] event " + event + " " + value);
                    }
                }
            });
            // The render view is built for this session, made the screen's content, and attached
            // to the session before session init and start run.
            TcrRenderView renderView = TcrSdk.getInstance().createTcrRenderView(this, session, TcrRenderViewType.SURFACE);
            setContentView(renderView);
            session.setRenderView(renderView);
            // Init's success result is the client session string. The backend needs it to produce
            // a server session.
            session.init(new AsyncCallback<String>() {
                @Override
                public void onSuccess(String clientSession) {
                    System.out.println("[core] client session ready (" + clientSession.length() + " chars)");
                    askBackend(clientSession);
                }

                @Override
                public void onFailure(int code, String msg) {
                    System.out.println("[core] session init failed: " + code + " " + msg);
                }
            });
        }

        /** The app's own backend call, off the main thread; the answer is handed back to it. */
        private void askBackend(final String clientSession) {
            // The backend base URL comes from the "backend" intent extra. Without the extra, the
            // URL becomes "null/session", and the resulting exception is caught and printed below.
            final String backend = getIntent().getStringExtra("backend");
            // The handler is bound to the main looper so that startSession runs on the main thread
            // and not on the network thread.
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    // The request goes to <backend>/session. The client session is the POST body,
                    // and the whole response body is taken as the server session.
                    HttpURLConnection http = (HttpURLConnection) new URL(backend + "/session").openConnection();
                    http.setRequestMethod("POST");
                    http.setDoOutput(true);
                    try (OutputStream out = http.getOutputStream()) {
                        out.write(clientSession.getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // A non-2xx status makes getInputStream throw IOException. That exception
                    // lands in the catch below, and the session is never started.
                    try (InputStream in = http.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        // The loop copies 4 KB chunks until read returns -1 at end of stream.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    final String serverSession = new String(body.toByteArray(), StandardCharsets.UTF_8);
                    System.out.println("[core] backend answered " + http.getResponseCode()
                            + " with a server session (" + serverSession.length() + " chars)");
                    // The posted task runs only when the main looper is idled, which the test's
                    // loop does every 10 ms.
                    main.post(() -> startSession(serverSession));
                } catch (Exception e) {
                    System.out.println("[core] backend call failed: " + e);
                }
            }).start();
        }

        private void startSession(String serverSession) {
            session.start(serverSession, new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    System.out.println("[core] session started");
                    // Setting the flag is the signal that ends the test's wait.
                    started = true;
                }

                @Override
                public void onFailure(int code, String msg) {
                    System.out.println("[core] session start failed: " + code + " " + msg);
                }
            });
        }

        @Override
        protected void onDestroy() {
            // The null check covers the case where SDK init never succeeded and startGame never
            // ran.
            if (session != null) {
                session.release();
                System.out.println("[core] session released");
            }
            super.onDestroy();
        }
    }

    @Test
    public void run() throws Exception {
        // Starts a local HTTP server. It answers POST /session, and its base address is handed to
        // the activity below.
        CloudServer cloud = CloudServer.start();
        // server sessions without a metric_key: the SDK's reports would go to the real metrics host
        cloud.setMetricKey("");
        try {
            // setup drives the activity through onCreate, onStart and onResume, and onCreate
            // begins the SDK init chain.
            ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class,
                    new android.content.Intent().putExtra("backend", cloud.httpBase())).setup();
            // the host's main loop, for up to 10 s: until the session has started and shown a second of the game
            long startedAt = 0;
            // Each pass advances the main looper by 10 ms and also sleeps 10 ms of real time, so
            // the network thread can progress. The loop is capped at 1000 passes, about 10 s. Once
            // the session has started at pass startedAt, it runs 100 more passes, about 1 s. For
            // example, a start at pass 250 stops the loop at pass 350.
            for (int i = 0; i < 1000 && (startedAt == 0 || i < startedAt + 100); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
                if (startedAt == 0 && screen.get().started) {
                    startedAt = i;
                }
            }
            // Pausing, stopping and destroying the activity runs onDestroy, which releases the
            // session.
            screen.pause().stop().destroy();
        } finally {
            // The server is stopped even when the activity or the loop throws.
            cloud.stop();
        }
    }
}
