/*
 * Stands in for the cloud and the app's backends (see CloudServer): the seats of one multi-user
 * game. Sessions whose server session names the same host user share a room.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Players sit on seats 0..maxPlayers-1, viewers watch. The host (the user the room is named
 * after) joins as a player, everyone else as a viewer. Seat and mic requests are checked the way
 * the SDK's result codes describe (1001 invalid seat, 1002 not the host, 1003 no such role, 1004 no
 * such user, 1005 seat taken, 1007 host cannot apply); after every change each member with a link
 * gets a "sync_seats" message on "ack".
 */
final class Room {

    static final int MAX_PLAYERS = 4;
    static final String PLAYER = "player";
    static final String VIEWER = "viewer";
    /** mic_status values, as data.MultiUser defines them. */
    static final int MIC_DISABLED = 0;
    static final int MIC_OFF = 1;
    static final int MIC_ON = 2;

    static final class Member {
        final String userId;
        String role;
        int seat;
        int mic;
        CloudSession session;

        Member(String userId) {
            this.userId = userId;
        }
    }

    final String hostUserId;
    private final Map<String, Member> members = new LinkedHashMap<>();

    Room(String hostUserId) {
        this.hostUserId = hostUserId;
    }

    /** Adds the session's user (or gives an existing member the new session) and returns it. */
    synchronized Member join(CloudSession session) {
        Member m = members.get(session.userId);
        if (m == null) {
            m = new Member(session.userId);
            if (session.userId.equals(hostUserId) && firstFreeSeat() >= 0) {
                m.role = PLAYER;
                m.seat = firstFreeSeat();
                m.mic = MIC_OFF;
            } else {
                m.role = VIEWER;
                m.seat = countRole(VIEWER);
                m.mic = MIC_DISABLED;
            }
            members.put(m.userId, m);
        }
        m.session = session;
        return m;
    }

    synchronized void leave(CloudSession session) {
        Member m = members.get(session.userId);
        if (m != null && m.session == session) {
            members.remove(session.userId);
        }
    }

    synchronized boolean isEmpty() {
        return members.isEmpty();
    }

    private int firstFreeSeat() {
        for (int seat = 0; seat < MAX_PLAYERS; seat++) {
            if (playerOn(seat) == null) {
                return seat;
            }
        }
        return -1;
    }

    private Member playerOn(int seat) {
        for (Member m : members.values()) {
            if (PLAYER.equals(m.role) && m.seat == seat) {
                return m;
            }
        }
        return null;
    }

    private int countRole(String role) {
        int n = 0;
        for (Member m : members.values()) {
            if (role.equals(m.role)) {
                n++;
            }
        }
        return n;
    }

    /** The "sync_seats" message: players, viewers (each {name, seat_index, mic_status}), max_players, player_left. */
    synchronized JsonObject syncInfo() {
        JsonObject o = new JsonObject();
        o.addProperty("type", "sync_seats");
        JsonArray players = new JsonArray();
        JsonArray viewers = new JsonArray();
        for (Member m : members.values()) {
            JsonObject u = new JsonObject();
            u.addProperty("name", m.userId);
            u.addProperty("seat_index", m.seat);
            u.addProperty("mic_status", m.mic);
            (PLAYER.equals(m.role) ? players : viewers).add(u);
        }
        o.add("players", players);
        o.add("viewers", viewers);
        o.addProperty("max_players", MAX_PLAYERS);
        o.addProperty("player_left", MAX_PLAYERS - players.size());
        return o;
    }

    /** Checks a target role and seat; returns 0 or the error code. */
    private int check(String userId, String role, int seat) {
        if (!PLAYER.equals(role) && !VIEWER.equals(role)) {
            return 1003;
        }
        Member m = members.get(userId);
        if (m == null) {
            return 1004;
        }
        if (PLAYER.equals(role)) {
            if (seat < 0 || seat >= MAX_PLAYERS) {
                return 1001;
            }
            Member on = playerOn(seat);
            if (on != null && on != m) {
                return 1005;
            }
        }
        return 0;
    }

    /** The host moves a user ("change_seat": user_id, to_role, seat_index). */
    JsonObject changeSeat(CloudSession requester, JsonObject d) {
        int code;
        synchronized (this) {
            String userId = CloudSession.str(d, "user_id", "userId");
            String role = CloudSession.str(d, "to_role", "role");
            int seat = (int) CloudSession.num(d, -1, "seat_index", "seatIndex");
            if (!requester.userId.equals(hostUserId)) {
                code = 1002;
            } else {
                code = check(userId, role, seat);
            }
            if (code == 0) {
                Member m = members.get(userId);
                m.role = role;
                m.seat = seat;
                if (VIEWER.equals(role)) {
                    m.mic = MIC_DISABLED;
                } else if (m.mic == MIC_DISABLED) {
                    m.mic = MIC_OFF;
                }
            }
        }
        if (code == 0) {
            broadcastSync();
        }
        return codeReply(code);
    }

    /** A guest asks the host for a seat ("submit_seat_change"); the host is told, nothing moves yet. */
    JsonObject applySeat(CloudSession requester, JsonObject d) {
        int code;
        CloudSession host = null;
        JsonObject notice = new JsonObject();
        synchronized (this) {
            String userId = CloudSession.str(d, "user_id", "userId");
            String role = CloudSession.str(d, "to_role", "role");
            int seat = (int) CloudSession.num(d, -1, "seat_index", "seatIndex");
            if (requester.userId.equals(hostUserId)) {
                code = 1007;
            } else if (userId == null || !userId.equals(requester.userId)) {
                code = 1004;
            } else {
                code = check(userId, role, seat);
            }
            if (code == 0) {
                Member h = members.get(hostUserId);
                host = h == null ? null : h.session;
                notice.addProperty("type", "submit_seat_change");
                notice.addProperty("user_id", userId);
                notice.addProperty("to_role", role);
                notice.addProperty("seat_index", seat);
            }
        }
        if (host != null) {
            host.sendServerAck(notice);
        }
        return codeReply(code);
    }

    /** "mic_status" (status, user_id): the host sets anyone's mic, a user only its own. */
    JsonObject micStatus(CloudSession requester, JsonObject d) {
        String userId = CloudSession.str(d, "user_id", "userId");
        int status = (int) CloudSession.num(d, -1, "status");
        int code;
        boolean turnedOn = false;
        synchronized (this) {
            Member m = userId == null ? null : members.get(userId);
            if (m == null) {
                code = 1004;
            } else if (!requester.userId.equals(hostUserId) && !requester.userId.equals(userId)) {
                code = 1002;
            } else if (status < MIC_DISABLED || status > MIC_ON) {
                code = 1006;
            } else {
                code = 0;
                turnedOn = status == MIC_ON && m.mic != MIC_ON;
                m.mic = status;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "mic_status");
        reply.addProperty("code", code);
        reply.addProperty("status", status);
        reply.addProperty("user_id", userId);
        if (code == 0) {
            broadcastSync();
            if (turnedOn) {
                // the other members' connections get an audio track carrying this user's mic
                for (CloudSession s : sessions()) {
                    if (!s.userId.equals(userId)) {
                        s.offerMicOf(userId);
                    }
                }
            }
        }
        return reply;
    }

    synchronized List<CloudSession> sessions() {
        List<CloudSession> list = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.session != null) {
                list.add(m.session);
            }
        }
        return list;
    }

    synchronized Member member(String userId) {
        return members.get(userId);
    }

    /** Sends the current seats to every member with a link. */
    void broadcastSync() {
        JsonObject info = syncInfo();
        for (CloudSession s : sessions()) {
            s.sendServerAck(info);
        }
    }

    private static JsonObject codeReply(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }
}
