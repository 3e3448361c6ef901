/*
 * Exercises seat and mic management in a two-member room. Each test connects the app's session as
 * one member through join and registers a listener that records every callback as a string in
 * heard. It then drives the manager through Result, which turns each asynchronous answer into
 * "success" or the failure code as text. Assertions wait for exact strings in heard, or for
 * messages the cloud collected on its "ack" channel. setUp makes a fresh fixture for each test and
 * tearDown closes it, so no room state passes from one test to the next.
 */
package com.tencent.tcr.sdk.api.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.AsyncCallback;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.api.data.MultiUser;
import com.tencent.tcr.sdk.api.data.MultiUser.Role;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Seats and mics of a multi-user game, against the cloud stand-in's room. The app's session is one
 * member; the other member ("guest" or "host") joins the room through its own server session without a link.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiUserManagerTest {
    private SessionFixture f;
    private MultiUserManager manager;
    /** What the SeatsListener heard: "applied:user:role:seat", "seats:me:players:viewers:max:left". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
        // The member named "host" gets host rights in every test, so which side the app's session
        // takes decides what it may do. The guest test shows this with its 101002 refusals.
        f.cloud.setHostUserId("host");
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** Connects the app as {@code me}, with {@code other} in the same room. */
    private void join(String me, String other) {
        f.create(TcrSessionConfig.builder().build());
        f.init();
        // The other member's server session is made first, under the other id, from the app's
        // client session. The id is then switched back so start connects the app as me, which
        // leaves both members in one room.
        f.cloud.setUserId(other);
        f.cloud.serverSession(f.clientSession);
        f.cloud.setUserId(me);
        f.start();
        manager = f.session.getMultiUserManager();
        // The listener is set only after start, so nothing from before the session started is
        // recorded.
        manager.setMultiUserListener(new SeatsListener() {
            @Override
            public void onRoleApplied(String userId, Role role, int seatIndex) {
                heard.add("applied:" + userId + ":" + role + ":" + seatIndex);
            }

            @Override
            public void onSeatChanged(String userId, List<MultiUser> players, List<MultiUser> viewers, int maxPlayers,
                                      int playerLeft) {
                // The player and viewer lists go in through their toString, so the expected
                // strings below depend on the "user:... seat:... mic:..." form of each MultiUser.
                heard.add("seats:" + userId + ":" + players + ":" + viewers + ":" + maxPlayers + ":" + playerLeft);
            }
        });
    }

    private static final class Result implements AsyncCallback<Void> {
        /**
         * Volatile because the callback may run on another thread while await polls this field.
         */
        volatile String value;

        @Override
        public void onSuccess(Void v) {
            value = "success";
        }

        @Override
        public void onFailure(int code, String msg) {
            // Failure codes are kept as decimal text so tests can compare them directly with
            // values such as "101004".
            value = String.valueOf(code);
        }

        String await() {
            // If the wait times out, the value may still be null, which then fails the caller's
            // assertEquals.
            SessionFixture.idleUntil(() -> value != null);
            return value;
        }
    }

    private String changeSeat(String user, Role role, int seat) {
        Result r = new Result();
        manager.changeSeat(user, role, seat, r);
        return r.await();
    }

    private String applyChangeSeat(String user, Role role, int seat) {
        Result r = new Result();
        manager.applyChangeSeat(user, role, seat, r);
        return r.await();
    }

    private String setMicMute(String user, int status) {
        Result r = new Result();
        manager.setMicMute(user, status, r);
        return r.await();
    }

    private void await(String what) {
        // Matching is exact: a whole recorded string must equal what. The failure message lists
        // everything heard so far.
        assertTrue(what + " in " + heard, SessionFixture.idleUntil(() -> heard.contains(what)));
    }

    private String ackTexts() {
        StringBuilder sb = new StringBuilder();
        // Every message the cloud got on "ack" is decoded as UTF-8 and joined by newlines, so one
        // substring search covers all of them.
        for (byte[] bytes : f.cloud.received("ack")) {
            sb.append(new String(bytes, StandardCharsets.UTF_8)).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void theHostSyncsTheRoomAndMovesAGuestToASeat() {
        join("host", "guest");

        manager.syncRoomInfo();
        // With at most 4 players and only the host seated, 4 - 1 leaves 3 seats. The guest starts
        // as a viewer with its mic at 0.
        await("seats:host:[user:host seat:0 mic:1]:[user:guest seat:0 mic:0]:4:3");
        // After this move the pushed state has two players, so 4 - 2 leaves 2 seats and the viewer
        // list is empty.
        assertEquals("success", changeSeat("guest", Role.PLAYER, 1));

        // the room's change comes back as a "sync_seats" push
        await("seats:host:[user:guest seat:1 mic:1, user:host seat:0 mic:1]:[]:4:2");
    }

    @Test
    public void seatAndMicRefusalsAreMappedToTheSdkCodes() {
        join("host", "guest");

        // the cloud's 1001, 1004, 1005, 1007 and the mic's 1004
        assertEquals("101001", changeSeat("guest", Role.PLAYER, 9));
        // An unknown user comes back as 101004, the cloud's 1004 plus 100000. The mic call below
        // gives the same code.
        assertEquals("101004", changeSeat("nobody", Role.PLAYER, 1));
        assertEquals("101005", changeSeat("guest", Role.PLAYER, 0));
        // The host applying for a seat, instead of moving one, is refused with 101006.
        assertEquals("101006", applyChangeSeat("host", Role.PLAYER, 1));
        assertEquals("101004", setMicMute("nobody", 1));
        // refused before anything is sent
        int sent = f.cloud.received("ack").size();
        // Mic status 3 and seat -1 are rejected locally with 100011, so the count of "ack"
        // messages taken above must stay the same.
        assertEquals("100011", setMicMute("guest", 3));
        assertEquals("100011", changeSeat("guest", Role.PLAYER, -1));
        assertEquals(sent, f.cloud.received("ack").size());
    }

    @Test
    public void aGuestAppliesForASeatButMayNotMoveOthersOrTheirMics() {
        join("guest", "host");

        // A guest may apply for a seat for itself and switch its own mic. Changing the host's seat
        // or mic comes back as 101002.
        assertEquals("success", applyChangeSeat("guest", Role.PLAYER, 2));
        // the cloud's 1002 for both
        assertEquals("101002", changeSeat("host", Role.VIEWER, 0));
        assertEquals("101002", setMicMute("host", 0));
        assertEquals("success", setMicMute("guest", 1));
    }

    @Test
    public void theHostHearsASeatApplicationPushedByTheCloud() throws Exception {
        join("host", "guest");

        // The pushed message tells the host that guest asked for seat 3 as a player. The listener
        // prints the role as "player".
        f.cloud.push("ack", "{\"seq\":1234567890,\"data\":{\"type\":\"submit_seat_change\",\"user_id\":\"guest\","
                + "\"to_role\":\"player\",\"seat_index\":3}}");

        await("applied:guest:player:3");
    }

    @Test
    public void aGuestMicTurnedOnIsOfferedAnsweredAndItsVolumeSet() throws Exception {
        join("host", "guest");

        // Turning the guest's mic on is what makes the cloud send the guest's audio offer.
        assertEquals("success", setMicMute("guest", MultiUser.MIC_STATUS_ON));

        // the cloud offers the guest's audio ("user_update"); the session answers it on "ack"
        assertTrue(ackTexts(), SessionFixture.idleUntil(() -> ackTexts().contains("{\"type\":\"user_update\",\"sdp\":\"v")));
        // setVolume returns false until the session holds a track for the guest, so it is retried
        // until the answer has set one up.
        assertTrue(SessionFixture.idleUntil(() -> manager.setVolume("guest", 0.25f)));
        assertTrue(guestTrack(), guestTrack().endsWith("{volume=0.25}"));
        // A user with no track is refused.
        assertFalse(manager.setVolume("nobody", 0.5f));
    }

    /** The remote audio track the session keeps for the guest's stream, as the WebRTC stand-in prints it. */
    private String guestTrack() throws ReflectiveOperationException {
        // Reads the session's private mWebRTC, asks it for its audio track manager and takes that
        // manager's private tracks map, which is keyed by user id. String.valueOf turns a missing
        // entry into "null", so the endsWith check fails with a readable message.
        Field webRtc = f.session.getClass().getDeclaredField("mWebRTC");
        webRtc.setAccessible(true);
        Object tracksManager = webRtc.get(f.session).getClass().getMethod("getAudioTrackManager")
                .invoke(webRtc.get(f.session));
        Field tracks = tracksManager.getClass().getDeclaredField("tracks");
        tracks.setAccessible(true);
        return String.valueOf(((Map<?, ?>) tracks.get(tracksManager)).get("guest"));
    }
}
