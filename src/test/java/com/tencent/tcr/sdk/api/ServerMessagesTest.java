/*
 * Pushes messages from the fixture's cloud onto the session's labels and checks what the session
 * sends back and reports. Reports come through f.events, as "name:data" strings, and through
 * f.observed with f.observedData, which share indices. Covered are the heartbeat RTT, dropped
 * malformed messages, heartbeat stop codes, screen config, stats, idle, low fps and the
 * first-frame timeout. sawEvent and observed read those lists after the session is connected.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.api.data.StatsInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the cloud sends on "hb", "svr" and "km", the stats, idle, low-fps and first-frame events. */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    private SessionFixture f;

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /**
     * True once any event starts with the prefix; false if the wait ends first, which the callers
     * assert on.
     */
    private boolean sawEvent(String prefix) {
        return SessionFixture.idleUntil(() -> f.events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private Object observed(TcrSession.Event event) {
        // The two lists share indices, so this takes the data of the latest occurrence of the
        // event, or null if it never came.
        int i = f.observed.lastIndexOf(event);
        return i < 0 ? null : f.observedData.get(i);
    }

    @Test
    public void aHeartbeatReplyGivesTheRttOfTheNextHeartbeat() throws Exception {
        f.connect(TcrSessionConfig.builder().build());
        // Waits for one heartbeat more than already received and keeps that count, so only later
        // heartbeats are searched below.
        int sent = f.cloud.awaitReceived("hb", f.cloud.received("hb").size() + 1, SessionFixture.TIMEOUT_MS).size();
        // the stand-in answers each message before it reads the next: once a later "km" arrived, its own reply to
        // that heartbeat is ahead of the one pushed here (the next heartbeat is a second away)
        int km = f.cloud.received("km").size();
        f.session.getKeyBoard().onKey(65, true);
        f.cloud.awaitReceived("km", km + 1, SessionFixture.TIMEOUT_MS);

        // a reply to a heartbeat sent 100 s ago: the next heartbeat carries that round trip
        f.cloud.push("hb", "{\"timestamp\":" + (System.currentTimeMillis() - 100000) + ",\"token\":\"tk-test\"}");

        // Polled by hand so that every new heartbeat can be parsed on each pass; idling the main
        // looper lets the session's queued work run.
        long end = System.nanoTime() + SessionFixture.TIMEOUT_MS * 1000000L;
        boolean found = false;
        while (!found && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<byte[]> hbs = f.cloud.received("hb");
            for (byte[] hb : hbs.subList(sent, hbs.size())) {
                long rtt = new JSONObject(new String(hb, StandardCharsets.UTF_8)).getLong("rtt");
                // The pushed timestamp is 100000 ms old, so the expected RTT lies between 100000
                // and 100000 plus the timeout.
                found |= rtt >= 100000 && rtt < 100000 + SessionFixture.TIMEOUT_MS;
            }
            Thread.sleep(5);
        }
        assertTrue(f.cloud.received("hb").size() + " heartbeats", found);
    }

    @Test
    public void badMessagesAreDroppedAndTheNextOneArrives() throws Exception {
        f.connect(TcrSessionConfig.builder().build());
        // One malformed message per label, then a valid one. The test passes only if that last
        // message still produces its event and no error event was raised.
        f.cloud.push("hb", "not json");
        f.cloud.push("svr", "[1]");
        f.cloud.push("ack", "{");
        f.cloud.push("cg_publisher", "{");
        f.cloud.push("cd", "x");
        f.cloud.push("km", "{}");
        f.cloud.push("svr", "{\"type\":\"archive_save_status\",\"data\":{\"code\":0}}");

        assertTrue(f.events.toString(), sawEvent("archive_save_status:{\"code\":0}"));
        assertFalse(f.events.toString(), f.events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void heartbeatCodesZeroToTwoReportError5AndStop() throws Exception {
        String[] reasons = {"disconnect by cloud api stop game.", "disconnect by duplicate connect.",
                "disconnect by remote peer."};
        // The same fixture connects again for each code; events is cleared so that indexOf finds
        // this round's stop.
        for (int code = 0; code < 3; code++) {
            f.events.clear();
            f.connect(TcrSessionConfig.builder().observer(f.observer).build());

            f.cloud.push("hb", "{\"code\":" + code + "}");

            assertTrue(f.events.toString(), sawEvent("on_session_stopped:"));
            int stop = f.events.indexOf("on_session_stopped:");
            // The error must be the event just before on_session_stopped, with code 5 and the
            // reason for that heartbeat code, e.g. code 1 gives "disconnect by duplicate
            // connect.".
            assertEquals("error:5:" + reasons[code], f.events.get(stop - 1));
            assertEquals(reasons[code], observed(TcrSession.Event.STATE_CLOSED));
        }
    }

    @Test
    public void screenConfigChangeReachesTheListenerWithTheSessionsVideoSize() throws Exception {
        f.cloud.setPlatform("android").setVideoSize(720, 1280);
        f.connect(TcrSessionConfig.builder().observer(f.observer).build());

        // The pushed width 1 and height 2 are replaced by the session's video size, 720x1280, both
        // in the event and in the ScreenConfig.
        f.cloud.push("svr", "{\"type\":\"screen_config_change\",\"data\":{\"orientation\":\"landscape\","
                + "\"width\":1,\"height\":2}}");

        assertTrue(f.events.toString(), sawEvent("screen_config_change:{\"orientation\":\"landscape\","
                + "\"width\":720,\"height\":1280}"));
        ScreenConfig config = (ScreenConfig) observed(TcrSession.Event.SCREEN_CONFIG_CHANGE);
        assertEquals("landscape", config.orientation);
        assertEquals(720, config.videoWidth);
        assertEquals(1280, config.videoHeight);
    }

    @Test
    public void statsArriveEverySecondAsAnEventAndAsStatsInfo() throws Exception {
        f.connect(TcrSessionConfig.builder().observer(f.observer).build());

        // Waiting for two stats events shows that they repeat; the first one is then checked for
        // the four keys.
        assertTrue(SessionFixture.idleUntil(() -> f.events.stream().filter(e -> e.startsWith("on_event_stats:"))
                .count() >= 2));
        String stats = f.events.stream().filter(e -> e.startsWith("on_event_stats:")).findFirst().get();
        JSONObject json = new JSONObject(stats.substring("on_event_stats:".length()));
        for (String key : new String[]{"fps", "rtt", "bitrate", "packet_lost"}) {
            assertTrue(stats, json.has(key));
        }
        assertTrue(observed(TcrSession.Event.CLIENT_STATS) instanceof StatsInfo);
    }

    @Test
    public void noInputForTheIdleThresholdReportsIdle() {
        // An idle threshold of 300 with no input sent lets the idle event fire within the wait.
        f.connect(TcrSessionConfig.builder().observer(f.observer).idleThreshold(300).build());

        assertTrue(f.events.toString(), sawEvent("on_event_idle:"));
        assertTrue(f.observed.contains(TcrSession.Event.CLIENT_IDLE));
    }

    @Test
    public void lowFpsIsReportedOnceFramesAreDrawnAndAgainAfterAReconnect() {
        // frames reach a sink (no render view: its output fps counts as 0), so the first frame cancels the timeout
        f.create(TcrSessionConfig.builder().lowFpsThreshold(10, 2).connectTimeout(1000).build());
        f.session.setRenderer(frame -> { });
        f.init();
        f.start();

        assertTrue(f.events.toString(), sawEvent("on_event_low_fps:"));
        assertFalse(f.events.toString(), f.events.stream().anyMatch(e -> e.startsWith("error")));

        // a reconnected session watches again
        f.cloud.dropLink();
        assertTrue(f.events.toString(), sawEvent("on_event_reconnect_success:"));
        // Cleared after the reconnect, so the next wait needs a new low-fps event rather than the
        // first one.
        f.events.clear();
        assertTrue(f.events.toString(), sawEvent("on_event_low_fps:"));
    }

    @Test
    public void noFirstFrameWithinTheConnectTimeoutReportsError4AndStops() {
        // without a render view no frame is ever drawn, whether or not "km" connected the session first
        f.create(TcrSessionConfig.builder().observer(f.observer).connectTimeout(300).build());
        f.init();
        f.start(f.cloud.serverSession(f.clientSession));

        assertTrue(f.events.toString(), sawEvent("on_session_stopped:"));
        // Code 4 comes with "first frame timeout", and the same text is the STATE_CLOSED data.
        assertTrue(f.events.toString(), f.events.contains("error:4:first frame timeout"));
        assertEquals("first frame timeout", observed(TcrSession.Event.STATE_CLOSED));
    }
}
