/*
 * Drives MicroContext and MicroCloudGameBiz as one app per test. Both are singletons with static
 * sInited flags. The constructor starts a SessionFixture and points the server, report and game
 * settings at its CloudServer. start clears flags and biz fields by reflection, then runs one app
 * start with a listener that turns each callback into a short string. play, await, skip and
 * hurryUntil advance Robolectric's main looper until those strings appear. close resets the static
 * state for the next test.
 */
package com.tencent.tcr.micro.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.tcr.micro.sdk.biz.MicroCloudGameBiz;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;
import com.tencent.tcr.sdk.SessionFixture;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/**
 * A micro app against the cloud stand-in: the settings point the business server and the report sink at it; start()
 * is one app start (MicroContext.initConfig/init, then MicroCloudGameBiz.init with a listener that records its calls
 * into {@link #events}); play() goes through the queue to a connected game.
 */
public class MicroFixture {
    /**
     * Owns the CloudServer and the session; start copies the biz's session into it so close
     * releases that session too.
     */
    public final SessionFixture core;
    public final CloudServer cloud;
    public final Application app = RuntimeEnvironment.getApplication();
    public final MicroCloudGameBiz biz = MicroCloudGameBiz.getInstance();
    /**
     * Synchronized so callbacks can append while the test thread reads or streams the list.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** How often onCloudGameStatusChange came (stats, every second); kept out of {@link #events}. */
    public volatile int statusChanges;

    public MicroFixture() throws Exception {
        core = new SessionFixture();
        cloud = core.cloud;
        MicroConfig.SETTINGS.put("server_url", cloud.httpBase() + "/");
        MicroConfig.SETTINGS.put("report_url", cloud.httpBase() + "/report");
        MicroConfig.SETTINGS.put("game_id", "game-1");
    }

    /** The settings as key, value pairs, then one app start; waits for onSdkInitSuccess. */
    public void start(String... settings) throws Exception {
        // Settings come in key, value pairs; an odd count throws on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            MicroConfig.SETTINGS.put(settings[i], settings[i + 1]);
        }
        set(null, MicroContext.class, "sInited", false);
        set(null, MicroCloudGameBiz.class, "sInited", false);
        // The biz is a singleton, so state left by an earlier test would otherwise leak into this
        // start: a queue in progress or an open data channel.
        for (String field : new String[] {"isQueuing", "isDataChannelConnected"}) {
            set(biz, MicroCloudGameBiz.class, field, false);
        }
        for (String field : new String[] {"mTcrSession", "mDataChannel", "mResolution", "mClientSession"}) {
            set(biz, MicroCloudGameBiz.class, field, null);
        }
        set(biz, MicroCloudGameBiz.class, "mStartGameRequestTimes", 0);
        SessionFixture.resetSdk();
        MicroContext.getInstance().initConfig("1.0");
        MicroContext.getInstance().init(app);
        // The listener is set before biz.init so that onInitSdkStart is recorded; tests expect
        // events to begin with initStart.
        biz.setMicroCloudGameListener(new MicroCloudGameBiz.MicroCloudGameListener() {
            public void onInitSdkStart() { events.add("initStart"); }
            public void onSdkInitSuccess() { events.add("initSuccess"); }
            public void onSdkInitFailure(int code) { events.add("initFailure:" + code); }
            public void onQueuing(int index) { events.add("queuing:" + index); }
            public void onEnqueueSuccess() { events.add("enqueueSuccess"); }
            public void onEnqueueFailed(String errorType) { events.add("enqueueFailed:" + errorType); }
            public void onStartGameSuccess() { events.add("startSuccess"); }
            public void onStartGameFailed(String errorType) { events.add("startFailed:" + errorType); }
            public void onSdkConnectionSuccess() { events.add("connected"); }
            public void onDrawFirstFrame() { events.add("firstFrame"); }
            public void onConfigurationChanged(String orientation, int width, int height) {
                // Yields strings such as "config:landscape:1280x720".
                events.add("config:" + orientation + ":" + width + "x" + height);
            }
            public void onCloudGameStatusChange(long rtt) { statusChanges++; }
            public void onDataChannelConnectSuccess() { events.add("dataChannel"); }
            public void onReceiveCloudGameMessage(String message) { events.add("message:" + message); }
            public void onCloudGameStopped(String reason) { events.add("stopped:" + reason); }
            public void onStopGameStart() { events.add("stopStart"); }
            public void onStopGameSuccess() { events.add("stopSuccess"); }
            public void onStopGameFailed(String errorType, String errorMsg) { events.add("stopFailed:" + errorType + ":" + errorMsg); }
            public void onClientIdle() { events.add("idle"); }
        });
        biz.init(app);
        await("initSuccess");
        // Handed to core so that close releases the session the biz created.
        core.session = biz.getTcrSession();
    }

    /** From startEnqueue through the queue (2 places, a poll each index seconds) to a connected game. */
    public void play() {
        // The resolution is set before enqueueing because it is sent in the startGame body.
        biz.setResolution("1280x720");
        biz.startEnqueue();
        // The server reports place 2. The next poll comes index seconds later, so skip(2000) runs
        // it and gives place 1, then skip(1000) runs the poll that leads to the start and the
        // connection.
        await("queuing:2");
        skip(2000);
        await("queuing:1");
        skip(1000);
        await("connected");
        await("dataChannel");
    }

    /** Idles the main looper, its clock following real time, until the listener heard {@code event}. */
    public void await(String event) {
        // Matching by prefix lets await("stopped:") accept any reason and await("initFailure") any
        // code.
        assertTrue(event + " in " + events, SessionFixture.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith(event))));
    }

    /** Idles the main looper with its clock running 50 times faster than real time, until done holds. */
    public static void hurryUntil(BooleanSupplier done) {
        // The real-time clock bounds the whole wait to SessionFixture.TIMEOUT_MS. Each pass moves
        // the looper 100 ms but idles about 2 ms of real time, which is the 50-times speed-up.
        Clock clock = Clock.systemUTC();
        long end = clock.millis() + SessionFixture.TIMEOUT_MS;
        while (!done.getAsBoolean() && clock.millis() < end) {
            skip(100);
            SessionFixture.idleUntil(() -> false, 2);
        }
        // Fails the test if the condition still does not hold at the deadline.
        assertTrue(done.getAsBoolean());
    }

    /** Moves the main looper's clock on by ms, running what falls due (queue polls, start retries). */
    public static void skip(long ms) {
        // idleFor runs every task whose due time falls within the next ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper (where the app's HTTP answers arrive) until the stand-in got n calls on path. */
    public List<CloudServer.HttpCall> awaitCalls(String path, int n) {
        // Uses >= n, so extra calls do not fail the wait; returns every call recorded on that
        // path.
        assertTrue(path + " " + n, SessionFixture.idleUntil(() -> cloud.httpCalls(path).size() >= n));
        return cloud.httpCalls(path);
    }

    /** The JSON bodies the stand-in got on that path, in order. */
    public List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        for (CloudServer.HttpCall call : cloud.httpCalls(path)) {
            bodies.add(call.body);
        }
        return bodies;
    }

    /**
     * Releases the session, stops the stand-in, ends the app start (its request queue stops; the next init starts
     * afresh) and clears the settings; from @After.
     */
    public void close() throws Exception {
        // The session is released first, then the request queue stops; the biz flag is cleared so
        // the next test's biz.init runs in full.
        core.close();
        endApp();
        set(null, MicroCloudGameBiz.class, "sInited", false);
        MicroConfig.SETTINGS.clear();
    }

    /** Stops MicroContext's request queue and lets the next MicroContext.init start afresh. */
    public static void endApp() throws Exception {
        MicroContext.getInstance().getRequestQueue().stop();
        set(null, MicroContext.class, "sInited", false);
    }

    /**
     * setAccessible lets private fields be written; a null target sets a static field.
     */
    public static void set(Object target, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
