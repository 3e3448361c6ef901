/*
 * Gives tests a connected TcrSession built in steps. The constructor starts the CloudServer,
 * create() re-inits TcrSdk and attaches a recording listener, init() obtains the client session,
 * start() exchanges it for a server session, and close() undoes it all. The steps must run in that
 * order, because each reads what the previous one filled in: selfInit from create, clientSession
 * from init or the observer, serverSession from start. Every wait goes through idleUntil, which
 * drives Robolectric's paused main looper in step with real time. The event lists are
 * copy-on-write so tests can read them while callbacks append.
 */
package com.tencent.tcr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.TcrSessionListener;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.impl.TcrSdkPlugin;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/**
 * The cloud stand-in and one core session, driven the way an app drives them: TcrSdk.init, createTcrSession,
 * init, a server session from the stand-in, start. Typical use:
 * <pre>
 *   f = new SessionFixture();                    // @Before; set f.cloud's options (plan, platform) here
 *   f.connect(TcrSessionConfig.builder().observer(f.observer).build());
 *   ... f.cloud.awaitReceived("ack", 1, SessionFixture.TIMEOUT_MS); f.idleUntil(() -> ...);
 *   f.close();                                   // @After
 * </pre>
 * Robolectric's main looper is paused: every wait here idles it, moving its clock on with real time, until its
 * condition holds or TIMEOUT_MS pass. The stand-in's server sessions carry no metric_key unless a test sets one
 * (f.cloud.setMetricKey); the reconnect proxy and metrics settings point at the stand-in until close(),
 * NetworkMonitor's ping settings at 127.0.0.1.
 */
public class SessionFixture {
    /**
     * The default wait for idleUntil and for tests' awaitReceived calls: five seconds.
     */
    public static final long TIMEOUT_MS = 5000;

    public final CloudServer cloud;
    public TcrSession session;
    /** The Base64 client session (from init's callback or STATE_INITED) and the stand-in's server session. */
    public volatile String clientSession;
    public String serverSession;
    /** The listener's events as "event:value" and its errors as "error:code:msg", in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** What {@link #observer} saw, in order; {@link #observedData} holds each event's data at the same index. */
    public final List<TcrSession.Event> observed = new CopyOnWriteArrayList<>();
    public final List<Object> observedData = new CopyOnWriteArrayList<>();
    /** Pass to TcrSessionConfig.Builder.observer(); init() then waits for STATE_INITED instead of calling init. */
    public final TcrSession.Observer observer = (event, data) -> {
        // Data is added before its event, so a reader who sees an event at index i always finds
        // its data at index i too.
        observedData.add(data);
        observed.add(event);
        if (event == TcrSession.Event.STATE_INITED) {
            clientSession = (String) data;
        }
    };
    /**
     * Set by create(): true when the config carries an observer. init() then waits for
     * STATE_INITED instead of calling session.init, which would init a second time.
     */
    private boolean selfInit;

    /** Starts the cloud stand-in on free ports and points the fixed hosts' settings at it (or 127.0.0.1). */
    public SessionFixture() throws IOException {
        cloud = CloudServer.start();
        cloud.setMetricKey("");
        // The URLs are built from the server's HTTP base, so they point at the ports it picked
        // when it started.
        System.setProperty("tcrsdk.reconnect.url", cloud.httpBase() + "/reconnect");
        System.setProperty("tcrsdk.metrics.log_url", cloud.httpBase() + "/report_log_bulk");
        System.setProperty("tcrsdk.metrics.metric_url", cloud.httpBase() + "/report_metric_bulk");
        // every session runs NetworkMonitor: its pings stay on this machine
        System.setProperty("tcrsdk.netmon.ping_host", "127.0.0.1");
        System.setProperty("tcrsdk.netmon.route_host", "127.0.0.1");
    }

    /**
     * Robolectric gives each test a new Application while TcrSdk, a process-wide singleton, stays inited with the
     * first one: this makes the next TcrSdk.init start from the beginning, as an app start does.
     */
    public static void resetSdk() {
        try {
            // A missing field or a refused access becomes an IllegalStateException, which fails
            // the test.
            Field inited = TcrSdk.class.getDeclaredField("mInited");
            inited.setAccessible(true);
            inited.setBoolean(TcrSdk.getInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Stops the plugin's request queue when an earlier init left one; a null queue means none
        // exists yet.
        if (TcrSdkPlugin.getRequestQueue() != null) {
            TcrSdkPlugin.getRequestQueue().stop();
        }
    }

    /** resetSdk, then TcrSdk.init(app, null, cb) through the built-in plugin; fails the test unless it succeeds. */
    public static void initSdk() {
        resetSdk();
        // One-element array so the anonymous callback can write the result; null means the
        // callback has not run yet.
        final String[] result = new String[1];
        TcrSdk.getInstance().init(RuntimeEnvironment.getApplication(), null, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                result[0] = "success";
            }

            @Override
            public void onFailure(int code, String msg) {
                result[0] = code + ":" + msg;
            }
        });
        // The boolean is ignored: on timeout result[0] stays null and the assertEquals below
        // fails.
        idleUntil(() -> result[0] != null);
        assertEquals("TcrSdk.init", "success", result[0]);
    }

    /** initSdk, then createTcrSession(config) with a listener that records into {@link #events}. */
    public TcrSession create(TcrSessionConfig config) {
        initSdk();
        selfInit = config.getObserver() != null;
        session = TcrSdk.getInstance().createTcrSession(config);
        session.setListener(new TcrSessionListener() {
            @Override
            public void onError(int reason, String msg) {
                events.add("error:" + reason + ":" + msg);
            }

            @Override
            public void onEvent(String event, String value) {
                events.add(event + ":" + value);
            }
        });
        return session;
    }

    /**
     * session.init(cb), or for a session created with {@link #observer} its own init's STATE_INITED; returns the
     * Base64 client session and fails the test if none comes.
     */
    public String init() {
        final String[] failure = new String[1];
        // For a self-initializing session nothing is called here; clientSession arrives through
        // the observer's STATE_INITED.
        if (!selfInit) {
            session.init(new AsyncCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    clientSession = result;
                }

                @Override
                public void onFailure(int code, String msg) {
                    failure[0] = code + ":" + msg;
                }
            });
        }
        // Either outcome ends the wait; on failure the callback's code, message and the listener's
        // events go into the assertion text.
        idleUntil(() -> clientSession != null || failure[0] != null);
        assertTrue("init: " + failure[0] + " " + events, clientSession != null);
        return clientSession;
    }

    /** The stand-in's server session for the client session, then start(serverSession, cb) until it succeeds. */
    public void start() {
        // The server session is derived from clientSession, so init() must have succeeded first.
        serverSession = cloud.serverSession(clientSession);
        assertEquals("start " + events, "success", start(serverSession));
    }

    /** start(serverSession, cb); returns "success" or "code:msg" once the callback ran, null if it did not in time. */
    public String start(String serverSession) {
        // On timeout result[0] stays null, which is what this method returns.
        final String[] result = new String[1];
        session.start(serverSession, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                result[0] = "success";
            }

            @Override
            public void onFailure(int code, String msg) {
                result[0] = code + ":" + msg;
            }
        });
        idleUntil(() -> result[0] != null);
        return result[0];
    }

    /** create(config), init(), start(): a connected session. */
    public TcrSession connect(TcrSessionConfig config) {
        create(config);
        init();
        start();
        return session;
    }

    /** Idles the main looper until {@code done} holds; false after TIMEOUT_MS. */
    public static boolean idleUntil(BooleanSupplier done) {
        return idleUntil(done, TIMEOUT_MS);
    }

    /**
     * Each round runs what is due on the main looper, checks done, and moves the looper clock
     * forward by the real time not yet advanced. For example, with 7 ms elapsed and 5 ms already
     * advanced, idleFor moves it 2 ms, so delayed tasks fire about when they would in real time.
     * done is checked before the timeout, so with () -> false this is a fixed wait of just over
     * timeoutMs.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        // Robolectric fakes System.currentTimeMillis() in the code it loads; java.time's clock is the real one.
        Clock clock = Clock.systemUTC();
        long start = clock.millis();
        long advanced = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            long elapsed = clock.millis() - start;
            if (elapsed > timeoutMs) {
                return false;
            }
            // Skips idleFor when no real millisecond has passed since the last advance.
            if (elapsed > advanced) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed - advanced));
                advanced = elapsed;
            }
            try {
                // A short sleep gives other threads time to progress between rounds instead of
                // spinning.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reporting false as a timeout does.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Releases the session (if any), stops the cloud stand-in and clears the settings that point at it; call from
     * @After. The report key goes first, so a report still made after the release is dropped instead of going to the
     * default hosts; the stats go back to a fresh PerfValue. The ping settings stay on 127.0.0.1.
     */
    public void close() {
        if (session != null) {
            session.release();
            // Runs the main-looper tasks that release posted while the server is still up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ReportManager.getInstance().setSignatureKey("");
        // Replaces the singleton's stats so counters such as srFrameRateOutput do not carry into
        // the next test.
        PerfValueCollector.getInstance().stats = new PerfValue();
        // Stopped after the release, so the session's last messages still reach the server.
        cloud.stop();
        System.clearProperty("tcrsdk.reconnect.url");
        System.clearProperty("tcrsdk.metrics.log_url");
        System.clearProperty("tcrsdk.metrics.metric_url");
    }
}
