/*
 * Drives TcrSession through SessionFixture: create, then init, which yields a base64 client
 * session carrying the local SDP offer, then start with a server session from f.cloud, then
 * release. Events and observer callbacks recorded by the fixture are compared as lists, and
 * refusals are read from the callback as "code:message" strings. setUp makes a fresh fixture for
 * each test and tearDown closes it.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A session inits, connects to the cloud stand-in and stops. */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionTest {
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
     * Base64 without line wrapping, then UTF-8, then JSON; any invalid step throws and fails the
     * test.
     */
    private static JSONObject decode(String base64) throws Exception {
        return new JSONObject(new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    /**
     * An offer passes if its type matches regardless of case, its SDP starts with the version line
     * and carries a video media line with H264 at a 90000 clock rate, and sdkType is exactly
     * Android.
     */
    private static void assertOffer(String clientSession) throws Exception {
        JSONObject json = decode(clientSession);
        assertEquals("offer", json.getString("type").toLowerCase());
        String sdp = json.getString("sdp");
        assertTrue(sdp, sdp.startsWith("v=0\r\n") && sdp.contains("m=video") && sdp.contains(" H264/90000"));
        assertEquals(json.toString(), "Android", json.getString("sdkType"));
    }

    /**
     * Calls init again and returns "success" or "code:msg", or null if neither callback ran before
     * idleUntil gave up.
     */
    private String initFailure() {
        final String[] failure = new String[1];
        f.session.init(new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                failure[0] = "success";
            }

            @Override
            public void onFailure(int code, String msg) {
                failure[0] = code + ":" + msg;
            }
        });
        SessionFixture.idleUntil(() -> failure[0] != null);
        return failure[0];
    }

    @Test
    public void initYieldsTheClientSessionWithTheLocalOfferOnce() throws Exception {
        f.create(TcrSessionConfig.builder().build());

        assertOffer(f.init());
        // A second init is refused with code 0, so the offer is produced only once per session.
        assertEquals("0:init() has called before.", initFailure());
    }

    @Test
    public void aSessionWithAnObserverInitsItselfAndReportsStateInited() throws Exception {
        f.create(TcrSessionConfig.builder().observer(f.observer).build());

        String clientSession = f.init();

        // With an observer in the config, the only event so far is STATE_INITED, reported once.
        assertEquals(Collections.singletonList(TcrSession.Event.STATE_INITED), f.observed);
        assertOffer(clientSession);
    }

    @Test
    public void startConnectsOnTheFirstKmMessage() throws Exception {
        // plan 2 (the stand-in's default) and no render view: only the "km" message can complete the start
        f.connect(TcrSessionConfig.builder().observer(f.observer).build());

        assertTrue(f.cloud.awaitLink(0));
        assertTrue(f.observed.toString(), f.observed.contains(TcrSession.Event.STATE_CONNECTED));
    }

    @Test
    public void startOnPlanOneConnectsOnTheFirstFrame() {
        // On plan 1 the start completes on the first frame, so a render view is attached before
        // init.
        f.cloud.setPlan("1");
        f.create(TcrSessionConfig.builder().observer(f.observer).build());
        f.session.setRenderView(TcrSdk.getInstance().createTcrRenderView(RuntimeEnvironment.getApplication(),
                f.session, TcrRenderViewType.SURFACE));
        f.init();

        f.start();

        assertTrue(f.events.toString(), f.events.contains("on_event_first_frame_draw:"));
        assertTrue(f.observed.toString(), f.observed.contains(TcrSession.Event.STATE_CONNECTED));
    }

    @Test
    public void startRefusesAServerSessionThatIsNotBase64OrNotValid() throws Exception {
        f.create(TcrSessionConfig.builder().build());
        f.init();
        String badJson = Base64.encodeToString("{\"code\":0,\"sdp\":".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // Empty input and non-base64 input get the same message; base64 of truncated JSON gets a
        // different one.
        assertEquals("0:serverSession is valid.", f.start(""));
        assertEquals("0:serverSession is valid.", f.start("not base64!"));
        assertEquals("0:session not valid", f.start(badJson));
        // start returns false at once for a refused server session.
        assertFalse(f.session.start(""));
        // the refusals leave the session as it was: the stand-in's server session, here without game_id, connects it
        JSONObject server = new JSONObject(new String(Base64.decode(f.cloud.serverSession(f.clientSession),
                Base64.NO_WRAP), StandardCharsets.UTF_8));
        // Removing game_id shows that it is not required for a valid server session.
        server.remove("game_id");
        assertEquals("success", f.start(Base64.encodeToString(server.toString().getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP)));
    }

    @Test
    public void releaseStopsTheSessionOnceAndLaterCallsReturn() {
        f.connect(TcrSessionConfig.builder().observer(f.observer).build());

        f.session.release();

        // The last event and the last observer entry are the stop, with empty data.
        assertTrue(f.events.toString(), f.events.get(f.events.size() - 1).equals("on_session_stopped:"));
        assertEquals(TcrSession.Event.STATE_CLOSED, f.observed.get(f.observed.size() - 1));
        assertEquals("", f.observedData.get(f.observedData.size() - 1));
        // Counts are taken before the repeated calls to show that those calls add no events or
        // observer callbacks.
        int events = f.events.size();
        int observed = f.observed.size();
        f.session.release();
        assertEquals("0:session has stopped.", f.start(f.serverSession));
        assertEquals("0:sdk has stopped.", initFailure());
        assertEquals(events, f.events.size());
        assertEquals(observed, f.observed.size());
    }
}
