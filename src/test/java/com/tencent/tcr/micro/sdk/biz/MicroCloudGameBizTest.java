/*
 * Plays whole sessions of MicroCloudGameBiz against the CloudServer through MicroFixture, which
 * setUp creates and tearDown closes. Each test calls the biz's public methods and checks three
 * things: the listener events recorded as strings, the HTTP calls and bodies the server got, and
 * the messages it got on data-channel labels. Queue polls and start retries are timed on the main
 * looper, so tests move its clock with skip or hurryUntil instead of waiting in real time.
 */
package com.tencent.tcr.micro.sdk.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.tencent.tcr.micro.sdk.MicroFixture;
import com.tencent.tcr.micro.sdk.utils.MicroUtils;
import com.tencent.tcr.micro.sdk.utils.SharedPreferenceUtils;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;
import com.tencent.tcr.sdk.SessionFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app queues for a cloud game through the business server (the stand-in) and plays it. */
@RunWith(RobolectricTestRunner.class)
public class MicroCloudGameBizTest {
    /**
     * Nothing listens on port 1 on localhost, so requests to this base fail to connect and surface
     * as noConnectionError.
     */
    private static final String DEAD_SERVER = "http://127.0.0.1:1/";
    private MicroFixture m;

    @Before
    public void setUp() throws Exception {
        m = new MicroFixture();
    }

    @After
    public void tearDown() throws Exception {
        m.close();
    }

    /** Idles until the cloud got a message on label that contains part. */
    private void received(String label, String part) {
        // Each message is turned into a String and searched for part, so a field such as
        // "max_bitrate":2000 matches wherever it sits in the JSON.
        assertTrue(label + " " + part, SessionFixture.idleUntil(() -> m.cloud.received(label).stream()
                .anyMatch(b -> new String(b).contains(part))));
    }

    /** The report events the stand-in got, by event_code, once it got {@code last}. */
    private List<String> reported(String last) {
        List<String> codes = new ArrayList<>();
        SessionFixture.idleUntil(() -> {
            codes.clear();
            for (String body : m.bodies("/report")) {
                // Reduces a body to its event_code value, e.g. {"event_code":"enqueue_start",...}
                // becomes enqueue_start.
                codes.add(body.replaceAll(".*\"event_code\":\"([a-z_]+)\".*", "$1"));
            }
            // The list is rebuilt on every pass so it holds all codes in arrival order once last
            // shows up; if last never comes, the partial list is returned and the caller's
            // assertion fails.
            return codes.contains(last);
        });
        return codes;
    }

    @Test
    public void queuesStartsAndConnectsTheGame() throws Exception {
        SharedPreferenceUtils.put(m.app, "user_bitrate", 1);
        m.start();
        // Before play only the init callbacks have come.
        assertEquals(Arrays.asList("initStart", "initSuccess"), m.events);

        m.play();

        // The full order from enqueue to a connected data channel, with nothing else in between.
        assertEquals(Arrays.asList("initStart", "initSuccess", "queuing:2", "queuing:1", "enqueueSuccess",
                "startSuccess", "connected", "dataChannel"), m.events);
        String start = m.bodies("/startGame").get(0);
        // The startGame body must carry the biz's client session and the resolution set in play.
        assertTrue(start, start.contains("\"clientSession\":\"" + m.biz.mClientSession + "\"")
                && start.contains("\"resolution\":\"1280x720\""));
        // One reportActive call follows the connection.
        assertEquals(1, m.awaitCalls("/reportActive", 1).size());
        // the saved bitrate level 1: 1000..2000 kbps at 60 fps
        received("ack", "\"max_bitrate\":2000");
        assertEquals(Arrays.asList("micro_start", "enqueue_start", "enqueue_success", "connect_success"),
                reported("connect_success"));
    }

    @Test
    public void controlsAndStopsTheGame() throws Exception {
        m.start();
        m.play();

        m.biz.sendKeyToCloudGame(29);
        // sendKeyToCloudGame sends a key press and then a release. After the release arrives, the
        // last two km messages must be that pair in that order.
        received("km", "\"key\":29,\"down\":false");
        List<byte[]> km = m.cloud.received("km");
        assertEquals("{\"key\":29,\"down\":true,\"caps\":0,\"type\":\"keyboard\"}{\"key\":29,\"down\":false,\"caps\":0,\"type\":\"keyboard\"}",
                new String(km.get(km.size() - 2)) + new String(km.get(km.size() - 1)));
        m.biz.pauseCloudGame();
        received("ack", "\"op\":\"pause\"");
        m.biz.resumeCloudGame();
        received("ack", "\"op\":\"resume\"");
        m.biz.changeBitRate(2);
        received("ack", "\"max_bitrate\":5000");
        m.biz.sendDataToCloudGame("hello");
        m.await("message:hello");
        // After closeDataChannel a send is not delivered: 300 idle passes give it time, and the
        // label still holds only the one "hello".
        assertTrue(m.biz.isDataChannelConnected());
        m.biz.closeDataChannel();
        assertFalse(m.biz.isDataChannelConnected());
        m.biz.sendDataToCloudGame("gone");
        SessionFixture.idleUntil(() -> false, 300);
        assertEquals(1, m.cloud.received("custom_trans_6666").size());

        m.biz.stopCloudGame();
        m.await("stopSuccess");
        m.await("stopped:");
        // No other event comes between the echoed message and the start of the stop.
        assertEquals("stopStart", m.events.get(m.events.indexOf("message:hello") + 1));
        assertEquals(1, m.cloud.httpCalls("/stopGame").size());
        // By then the report sink has a connect_failed event.
        assertTrue(reported("connect_failed").contains("connect_failed"));
    }

    @Test
    public void sessionEventsReachTheListener() throws Exception {
        // With the server's platform set to android, the session reports its configuration as
        // landscape 1280x720.
        m.cloud.setPlatform("android");
        m.start("idle_threshold", "5000");
        m.play();

        assertTrue(m.events.contains("config:landscape:1280x720"));
        SessionFixture.idleUntil(() -> m.statusChanges > 0);
        assertTrue(m.statusChanges > 0);
        // With idle_threshold 5000, moving the clock 5 seconds with no input makes the biz call
        // onClientIdle.
        MicroFixture.skip(5000);
        m.await("idle");
    }

    @Test
    public void cancelStopsTheQueuePollsAndResumePollsAtOnce() throws Exception {
        m.start();
        m.biz.setResolution("1280x720");
        m.biz.startEnqueue();
        m.await("queuing:2");

        // After the cancel, 5 seconds of looper time pass with no new poll: /enqueue keeps its
        // single call.
        m.biz.cancelEnqueue();
        MicroFixture.skip(5000);
        SessionFixture.idleUntil(() -> false, 200);
        assertEquals(1, m.cloud.httpCalls("/enqueue").size());

        // Resuming polls at once: place 1 arrives without moving the clock.
        m.biz.resumeEnqueue();
        m.await("queuing:1");
        // a cancel right after startEnqueue stops the queue too: the answer still to come (10203) is dropped
        m.biz.cancelEnqueue();
        m.biz.startEnqueue();
        m.biz.cancelEnqueue();
        // Three calls in all: the first start, the resume and the new start; the third one's
        // answer must then be ignored.
        m.awaitCalls("/enqueue", 3);
        SessionFixture.idleUntil(() -> false, 200);
        MicroFixture.skip(5000);
        assertFalse(m.events.toString(), m.events.contains("enqueueSuccess"));
        // The reports read up to resume_enqueue include cancel_enqueue, so the cancel was reported
        // before the resume.
        assertTrue(reported("resume_enqueue").contains("cancel_enqueue"));
    }

    @Test
    public void anotherQueueCodeEndsTheQueueSilently() throws Exception {
        // Without game_id the enqueue answer carries 10400; after that the biz neither polls again
        // nor calls any listener method.
        MicroConfig.SETTINGS.remove("game_id");
        m.start();
        m.biz.startEnqueue();
        assertTrue(m.awaitCalls("/enqueue", 1).get(0).response.contains("10400"));
        SessionFixture.idleUntil(() -> false, 200);
        MicroFixture.skip(5000);

        assertEquals(1, m.cloud.httpCalls("/enqueue").size());
        assertEquals(Arrays.asList("initStart", "initSuccess"), m.events);
    }

    @Test
    public void startGameRetries10303AtMostFiveTimesPerStart() throws Exception {
        m.start();
        // Two busy starts and no queue ahead: enqueue goes straight to startGame, which is
        // answered busy twice and succeeds on the third call.
        m.cloud.setBusyStarts(2).setQueueAhead(0);
        m.biz.setResolution("1280x720");
        m.biz.startEnqueue();
        // the retries come one a second
        MicroFixture.hurryUntil(() -> m.events.contains("startSuccess"));
        assertEquals(3, m.cloud.httpCalls("/startGame").size());
        m.await("connected");

        m.biz.stopCloudGame();
        m.await("stopSuccess");
        // Six busy answers: the first try plus five retries all fail, startFailed:10303 follows,
        // and 5 more seconds bring no seventh call, for 3 + 6 in total.
        m.cloud.setBusyStarts(6);
        m.biz.startEnqueue();
        MicroFixture.hurryUntil(() -> m.events.contains("startFailed:10303"));
        MicroFixture.skip(5000);
        assertEquals(3 + 6, m.cloud.httpCalls("/startGame").size());
        assertEquals(1, Collections.frequency(m.events, "startSuccess"));
    }

    @Test
    public void httpErrorsReachTheListenerAsErrorTypes() throws Exception {
        // A wrong path makes the server answer 404, which reaches the listener as clientError-404.
        MicroConfig.SETTINGS.put("server_url", m.cloud.httpBase() + "/none/");
        m.start();
        m.biz.startEnqueue();
        m.await("enqueueFailed:clientError-404");

        MicroConfig.SETTINGS.put("server_url", m.cloud.httpBase() + "/");
        m.cloud.setBusyStarts(1).setQueueAhead(0);
        m.biz.setResolution("1280x720");
        m.biz.startEnqueue();
        m.awaitCalls("/startGame", 1);
        // The first startGame is answered busy; moving the server to the dead port makes the retry
        // fail to connect.
        MicroConfig.SETTINGS.put("server_url", DEAD_SERVER);
        MicroFixture.hurryUntil(() -> m.events.contains("startFailed:noConnectionError"));

        m.biz.stopCloudGame();
        // The stop fails the same way, and the message comes along after the error type.
        m.await("stopFailed:noConnectionError:No connection to the server");
        // the failed request reset the retries: the next start gets all 5 again
        MicroConfig.SETTINGS.put("server_url", m.cloud.httpBase() + "/");
        // Five busy answers fit only if the count starts at zero again: five tries are busy and
        // the sixth succeeds.
        m.cloud.setBusyStarts(5);
        m.biz.startEnqueue();
        MicroFixture.hurryUntil(() -> m.events.contains("startSuccess") || m.events.contains("startFailed:10303"));
        assertTrue(m.events.toString(), m.events.contains("startSuccess"));
        // The reports read up to start_game_failed still include enqueue_failed from the 404.
        assertTrue(reported("start_game_failed").contains("enqueue_failed"));
    }

    @Test
    public void volleyErrorsMapToErrorTypes() {
        // Status code with an empty body and no headers, enough for the error types that carry a
        // response.
        NetworkResponse unauthorized = new NetworkResponse(401, new byte[0], false, 0, Collections.emptyList());
        NetworkResponse serverFault = new NetworkResponse(500, new byte[0], false, 0, Collections.emptyList());
        assertEquals("timeoutError", MicroUtils.getErrorType(new TimeoutError()));
        assertEquals("parseError", MicroUtils.getErrorType(new ParseError(new Exception())));
        assertEquals("authFailureError-401", MicroUtils.getErrorType(new AuthFailureError(unauthorized)));
        // An auth failure keeps its status code in the type, while a server error with 500 maps to
        // unknownError.
        assertEquals("unknownError", MicroUtils.getErrorType(new ServerError(serverFault)));
    }
}
