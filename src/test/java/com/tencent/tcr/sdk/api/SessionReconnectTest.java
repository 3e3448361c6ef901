/*
 * Drops the link of the fixture's cloud and checks how the session reconnects. On plan 2 it calls
 * /reconnect with the heartbeat token; on plan 1 it calls the pull-stream endpoint with a new
 * request id. A refused reconnect must end in reconnect_failed on both plans. connect builds,
 * inits and starts a session with the fixture's observer. dropLinkAndAwait waits for an event and
 * requires on_event_reconnecting before it. The server session is Base64 JSON, whose sdp or
 * request_id is compared with the HTTP calls the cloud recorded.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** The cloud stand-in drops the link and the session gets a new server session for a new offer. */
@RunWith(RobolectricTestRunner.class)
public class SessionReconnectTest {
    private SessionFixture f;

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    private void connect() {
        f.create(TcrSessionConfig.builder().observer(f.observer).build());
        f.session.setRenderer(frame -> { }); // plan 1 connects on the first frame
        f.init();
        f.start();
    }

    /**
     * Callers pass the final event they expect, success or failure.
     */
    private void dropLinkAndAwait(String event) {
        f.cloud.dropLink();
        assertTrue(f.events.toString(), SessionFixture.idleUntil(() -> f.events.contains(event)));
        assertTrue(f.events.toString(), f.events.indexOf("on_event_reconnecting:") < f.events.indexOf(event));
    }

    @Test
    public void onPlanTwoTheReconnectProxyAnswersTheNewOfferForTheHeartbeatToken() throws Exception {
        connect();
        // the token comes with the heartbeat replies
        assertTrue(SessionFixture.idleUntil(() -> f.cloud.received("hb").size() >= 2));

        dropLinkAndAwait("on_event_reconnect_success:");

        // Exactly one reconnect call is made for the single drop.
        List<CloudServer.HttpCall> calls = f.cloud.httpCalls("/reconnect");
        assertEquals(calls.toString(), 1, calls.size());
        String sdp = new JSONObject(new String(Base64.decode(f.serverSession, Base64.NO_WRAP),
                StandardCharsets.UTF_8)).getString("sdp");
        // The token expected in the query is the ice-ufrag value of the server session's SDP.
        Matcher token = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(sdp);
        assertTrue(token.find());
        assertTrue(calls.get(0).query, calls.get(0).query.contains("token=" + token.group(1)));
        assertTrue(calls.get(0).response, calls.get(0).response.contains("\"code\":0"));
        // Only STATE_ events are kept, and the last two must be reconnecting, then connected.
        List<TcrSession.Event> states = f.observed.stream().filter(e -> e.name().startsWith("STATE_"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(TcrSession.Event.STATE_RECONNECTING, TcrSession.Event.STATE_CONNECTED),
                states.subList(states.size() - 2, states.size()));
        // the new link carries the session's requests
        f.session.pasteText("again");
        // The paste must reach the cloud as an ack request after the reconnect.
        assertTrue(SessionFixture.idleUntil(() -> f.cloud.received("ack").stream()
                .anyMatch(m -> new String(m, StandardCharsets.UTF_8).contains("again"))));
    }

    @Test
    public void onPlanOneThePullStreamEndpointAnswersTheNewOfferWithANewRequestId() throws Exception {
        f.cloud.setPlan("1");
        connect();
        String requestId = new JSONObject(new String(Base64.decode(f.serverSession, Base64.NO_WRAP),
                StandardCharsets.UTF_8)).getString("request_id");

        dropLinkAndAwait("on_event_reconnect_success:");

        List<CloudServer.HttpCall> calls = f.cloud.httpCalls("/webrtc/v1/pullstream");
        assertEquals(calls.toString(), 1, calls.size());
        JSONObject body = new JSONObject(calls.get(0).body);
        String url = body.getString("streamurl");
        // The new pull request must carry a request id different from the one in the first server
        // session.
        assertTrue(url, url.startsWith("webrtc://gs.liveplay.myqcloud.com/cloudgame?session_id=")
                && url.contains("request_id=") && !url.contains(requestId));
        assertTrue(body.getJSONObject("localsdp").getString("sdp").startsWith("v=0"));
        // Here the last two observed events overall, not only the state events, must be
        // reconnecting, then connected.
        assertEquals(TcrSession.Event.STATE_RECONNECTING, f.observed.get(f.observed.size() - 2));
        assertEquals(TcrSession.Event.STATE_CONNECTED, f.observed.get(f.observed.size() - 1));
    }

    @Test
    public void aRefusedReconnectReportsReconnectFailedOnBothPlans() {
        for (String plan : new String[]{"2", "1"}) {
            f.events.clear();
            // setPlan returns the cloud, so refuseReconnect chains onto it; one fixture serves
            // both plans, and each round releases its session.
            f.cloud.setPlan(plan).refuseReconnect(true);
            connect();

            dropLinkAndAwait("on_event_reconnect_failed:");

            assertTrue(plan + f.events, !f.events.contains("on_event_reconnect_success:"));
            f.session.release();
        }
    }
}
