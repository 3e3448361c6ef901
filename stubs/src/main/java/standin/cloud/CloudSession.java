/*
 * Stands in for the cloud and the app's backends (see CloudServer): one cloud game session, from
 * the server session it was answered with to the traffic on its link. Link framing: see the
 * comment in standin/cloud/CloudServer.java.
 */
package standin.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the cloud knows about one session and how it answers on the link. Created from a client
 * session (its offer); a reconnect gives it a new offer and answer but keeps its token, user and
 * state.
 */
final class CloudSession {

    /** Windows' VK_CAPITAL and Android's KEYCODE_CAPS_LOCK: the caps lock key on each platform. */
    private static final int VK_CAPITAL = 20;
    private static final int KEYCODE_CAPS_LOCK = 115;
    private static final int CURSOR_SIZE = 32;

    final CloudServer server;
    /** The session token: the answer's ice-ufrag, the HELLO text and the heartbeat token. */
    final String token;
    final String plan;
    final String platform;
    final String userId;
    final String hostUserId;
    final String gameId;
    /** "" when the server session carries no metric_key. */
    final String metricKey;
    /** The plan-1 pull-stream session id (plan_meta.session_id). */
    final String streamSessionId;
    final Room room;
    volatile String requestId;
    volatile String clientOffer;
    volatile String answer;
    volatile int width;
    volatile int height;
    /** The stream profile: frames per second and bitrate range in kbit/s. */
    volatile int fps = 30;
    volatile int minKbps = 1000;
    volatile int maxKbps = 3000;
    volatile boolean paused;
    volatile Link link;
    volatile boolean stopped;
    /** The display_time (client send time) of the last "xr" pose; 0 before any. */
    volatile long poseTime;
    /** rtt_detect of the last heartbeat, answered once on the next video frame. */
    private long rttBase;
    private long rttCliSend;
    private long rttSrvRecv;
    private boolean rttPending;
    private boolean capsOn;
    private final Set<Integer> pressedKeys = new HashSet<>();
    private final Set<String> openChannels = ConcurrentHashMap.newKeySet();
    /** Users whose mic audio the client's current connection already receives. */
    private final List<String> micsOffered = new ArrayList<>();
    private final Map<String, byte[]> cursors = new ConcurrentHashMap<>();
    private int frameNo;

    CloudSession(CloudServer server, String token, String plan, String platform, String userId, String hostUserId,
                 String gameId, String metricKey, String requestId, int width, int height, String offer, Room room) {
        this.server = server;
        this.token = token;
        this.plan = plan;
        this.platform = platform;
        this.userId = userId;
        this.hostUserId = hostUserId;
        this.gameId = gameId;
        this.metricKey = metricKey;
        this.requestId = requestId;
        this.width = width;
        this.height = height;
        this.streamSessionId = "sid-" + token;
        this.room = room;
        setOffer(offer);
    }

    /** Takes a (new) client offer and makes the answer for it; throws IllegalArgumentException for a bad offer. */
    synchronized void setOffer(String offer) {
        String a = Sdp.answer(offer, token, server.linkPort());
        clientOffer = offer;
        answer = a;
        micsOffered.clear();
    }

    boolean isPlan1() {
        return "1".equals(plan);
    }

    boolean isPc() {
        return "pc".equals(platform);
    }

    boolean isPaused() {
        return paused;
    }

    private String orientation() {
        return width >= height ? "landscape" : "portrait";
    }

    /** The server session JSON that ServerSession.parse reads. */
    JsonObject serverSessionJson() {
        Room.Member me = room.member(userId);
        JsonObject j = new JsonObject();
        j.addProperty("code", 0);
        j.addProperty("message", "ok");
        j.addProperty("type", "answer");
        j.addProperty("sdp", answer);
        j.addProperty("plat", platform);
        // plan 1 uses server_ip as the URL prefix of its pull-stream request
        j.addProperty("server_ip", isPlan1() ? server.httpBase() : "127.0.0.1");
        j.addProperty("server_port", String.valueOf(server.httpPort()));
        j.addProperty("source_server_ip", "127.0.0.1");
        j.addProperty("user_ip", "127.0.0.1");
        j.addProperty("user_distance_km", "0");
        j.addProperty("host_user_id", hostUserId);
        j.addProperty("app_id", Math.abs((long) gameId.hashCode()));
        j.addProperty("server_version", CloudServer.VERSION);
        j.addProperty("game_id", gameId);
        j.addProperty("region", "local");
        j.addProperty("request_id", requestId);
        j.addProperty("user_id", userId);
        j.addProperty("input_seat", me == null ? 0 : me.seat);
        j.addProperty("role", me == null ? Room.PLAYER : me.role);
        j.addProperty("instance_type", "standin");
        if (!metricKey.isEmpty()) {
            j.addProperty("metric_key", metricKey);
        }
        JsonObject screen = new JsonObject();
        screen.addProperty("orientation", orientation());
        j.add("screen_config", screen);
        JsonObject video = new JsonObject();
        video.addProperty("width", width);
        video.addProperty("height", height);
        j.add("video", video);
        j.addProperty("plan", plan);
        if (isPlan1()) {
            JsonObject meta = new JsonObject();
            meta.addProperty("session_id", streamSessionId);
            meta.addProperty("stream_url", "session_id=" + streamSessionId + "&request_id=" + requestId);
            j.add("plan_meta", meta);
        }
        return j;
    }

    String serverSessionBase64() {
        return Base64.getEncoder().encodeToString(serverSessionJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------------
    // the link
    // ---------------------------------------------------------------------------------------------

    /**
     * After HELLO: start the media and, on plan 2, send the first "km" message, on a PC the cursor,
     * and the seats. A plan-1 stream server has no desktop or seats: its client connects on the
     * first frame.
     */
    void onLinkUp(Link l) {
        l.setVideoFps(paused ? 0 : fps);
        if (isPlan1()) {
            return;
        }
        sendDesktopEnv(l);
        if (isPc()) {
            sendCursor(l, "arrow_" + CURSOR_SIZE, true);
        }
        room.broadcastSync();
    }

    /** The remote desktop on "km" (KmPcEnv): screen size, cpu and gpu use, cursor shown. */
    private void sendDesktopEnv(Link l) {
        JsonObject env = new JsonObject();
        env.addProperty("screen_width", width);
        env.addProperty("screen_height", height);
        env.addProperty("screen_left", 0);
        env.addProperty("screen_top", 0);
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        double load = os.getSystemLoadAverage();
        double cpu = load < 0 ? 0 : Math.min(100.0, load * 100.0 / os.getAvailableProcessors());
        env.addProperty("cpu_usage", String.format(Locale.ENGLISH, "%.1f", cpu));
        // the encoder's share: the current bitrate ceiling against the 15 Mbit/s the SDK allows
        env.addProperty("gpu_usage", String.format(Locale.ENGLISH, "%.1f", maxKbps * 100.0 / 15000));
        env.addProperty("cursor_showing", isPc());
        env.addProperty("millisecond", System.currentTimeMillis());
        if (!isPc()) {
            env.addProperty("orientation", width >= height ? 1 : 0);
        }
        send(l, "km", env.toString());
    }

    private void sendCursor(Link l, String key, boolean withImage) {
        byte[] png = cursors.get(key);
        if (png == null) {
            png = CursorImage.arrowPng(CURSOR_SIZE);
            cursors.put(key, png);
        }
        JsonObject cd = new JsonObject();
        cd.addProperty("data_type", "mouse");
        cd.addProperty("data_key", key);
        cd.addProperty("data", withImage ? Base64.getEncoder().encodeToString(png) : "");
        cd.addProperty("width", CURSOR_SIZE);
        cd.addProperty("height", CURSOR_SIZE);
        cd.addProperty("hotspotx", 0);
        cd.addProperty("hotspoty", 0);
        cd.addProperty("width_v2", CURSOR_SIZE);
        cd.addProperty("height_v2", CURSOR_SIZE);
        cd.addProperty("hotspotx_v2", 0);
        cd.addProperty("hotspoty_v2", 0);
        send(l, "cd", cd.toString());
    }

    private void send(Link l, String label, String json) {
        if (l == null) {
            return;
        }
        try {
            l.sendData(label, json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            l.close();
        }
    }

    /** A message the cloud starts on "ack": {"seq":<cloud's own seq>,"data":data}. */
    void sendServerAck(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("seq", server.nextServerSeq());
        o.add("data", data);
        send(link, "ack", o.toString());
    }

    /** Called on the link's reader thread for every DATA frame. */
    void onData(Link l, String label, byte[] message) {
        switch (label) {
            case "hb":
                onHeartbeat(l, parse(message));
                break;
            case "ack":
                onRequest(l, "ack", parse(message));
                break;
            case "cg_publisher":
                if (message.length > 0 && message[0] == '{') {
                    onRequest(l, "cg_publisher", parse(message));
                } else {
                    onBinaryCommand(l, message);
                }
                break;
            case "km":
                onInput(parse(message));
                break;
            case "cd":
                onCursorAck(l, parse(message));
                break;
            case "xr":
                onXr(parse(message));
                break;
            default:
                // a custom channel the cloud app opened echoes what it gets
                if (label.startsWith("custom_trans_") && openChannels.contains(label)) {
                    try {
                        l.sendData(label, message);
                    } catch (IOException e) {
                        l.close();
                    }
                }
                break;
        }
    }

    private static JsonObject parse(byte[] message) {
        try {
            JsonElement e = JsonParser.parseString(new String(message, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** "hb" → {"timestamp":<the request's timestamp>,"token":<token>}; never a "code". */
    private void onHeartbeat(Link l, JsonObject hb) {
        long now = System.currentTimeMillis();
        JsonElement rtt = hb.get("rtt_detect");
        if (rtt != null && rtt.isJsonObject()) {
            JsonObject r = rtt.getAsJsonObject();
            long base = num(r, 0, "base");
            if (base > 0) {
                synchronized (this) {
                    rttBase = base;
                    rttCliSend = num(r, 0, "s");
                    rttSrvRecv = now - base;
                    rttPending = true;
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("timestamp", num(hb, now, "timestamp"));
        reply.addProperty("token", token);
        send(l, "hb", reply.toString());
    }

    /** A request on "ack" (or JSON on "cg_publisher"): {"seq":N,"data":{type,...}} → {"seq":N,"data":reply}. */
    private void onRequest(Link l, String replyLabel, JsonObject request) {
        long seq = num(request, 0, "seq", "req", "id");
        JsonObject data = obj(request, "data", "body");
        JsonObject reply = handle(data);
        if (reply == null) {
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("seq", seq);
        o.add("data", reply);
        send(l, replyLabel, o.toString());
    }

    private JsonObject handle(JsonObject d) {
        String type = str(d, "type");
        if (type == null) {
            type = "";
        }
        switch (type) {
            case "udp_trans":
                return connectChannel(num(d, -1, "port"), str(d, "label"));
            case "res_mode":
                return setProfile((int) num(d, fps, "fps"), (int) num(d, minKbps, "min_bitrate", "minBitrate"),
                        (int) num(d, maxKbps, "max_bitrate", "maxBitrate"));
            case "game_op":
                return gameOp(str(d, "op"));
            case "paste_text":
                return pasteText(str(d, "text"));
            case "set_resolution":
                return resize((int) num(d, 0, "width"), (int) num(d, 0, "height"));
            case "mobile_pointer": {
                JsonObject o = code(0);
                o.addProperty("visible", bool(d, "visible"));
                return o;
            }
            case "capslock_state":
                return capsState("capslock_state");
            case "reset_capslock":
                synchronized (this) {
                    capsOn = false;
                }
                return capsState("reset_capslock");
            case "keys_clean": {
                int released;
                synchronized (this) {
                    released = pressedKeys.size();
                    pressedKeys.clear();
                }
                JsonObject o = code(0);
                o.addProperty("released", released);
                return o;
            }
            case "change_seat":
                return room.changeSeat(this, d);
            case "submit_seat_change":
                return room.applySeat(this, d);
            case "mic_status":
                return room.micStatus(this, d);
            case "sync_seats":
                return room.syncInfo();
            case "user_sdk_update":
                return renegotiate(str(d, "sdp"));
            case "gamepadconnect":
            case "gamepaddisconnect":
            case "cursor_style":
                return code(0);
            case "user_update": {
                // the client's answer to an offer the cloud sent; nothing more to do
                JsonObject o = code(str(d, "sdp") == null ? 1 : 0);
                return o;
            }
            default:
                if (d.has("port") && d.has("label")) {
                    return connectChannel(num(d, -1, "port"), str(d, "label"));
                }
                JsonObject o = code(404);
                o.addProperty("message", "unknown request type: " + type);
                return o;
        }
    }

    private static JsonObject code(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        return o;
    }

    /** The cloud app opens the port a custom channel names: code 0, or 1 if label and port disagree. */
    private JsonObject connectChannel(long port, String label) {
        boolean ok = port > 0 && port < 65536 && label != null && label.equals("custom_trans_" + port);
        if (ok) {
            openChannels.add(label);
        }
        JsonObject o = code(ok ? 0 : 1);
        o.addProperty("label", label);
        o.addProperty("type", "udp_trans");
        return o;
    }

    private JsonObject setProfile(int newFps, int min, int max) {
        fps = Math.max(1, Math.min(120, newFps));
        minKbps = Math.max(0, min);
        maxKbps = Math.max(minKbps, Math.max(1, max));
        Link l = link;
        if (l != null && !paused) {
            l.setVideoFps(fps);
        }
        JsonObject o = code(0);
        o.addProperty("fps", fps);
        o.addProperty("min_bitrate", minKbps);
        o.addProperty("max_bitrate", maxKbps);
        return o;
    }

    private JsonObject gameOp(String op) {
        Link l = link;
        if ("pause".equals(op)) {
            paused = true;
            if (l != null) {
                l.setVideoFps(0);
            }
        } else if ("resume".equals(op)) {
            paused = false;
            if (l != null) {
                l.setVideoFps(fps);
            }
        } else if ("restart".equals(op)) {
            synchronized (this) {
                capsOn = false;
                pressedKeys.clear();
            }
            JsonObject data = new JsonObject();
            data.addProperty("code", 0);
            data.addProperty("request_id", requestId);
            JsonObject ev = new JsonObject();
            ev.addProperty("type", "game_start_complete");
            ev.add("data", data);
            send(l, "svr", ev.toString());
        } else {
            JsonObject o = code(1);
            o.addProperty("message", "unknown op: " + op);
            return o;
        }
        JsonObject o = code(0);
        o.addProperty("op", op);
        return o;
    }

    private JsonObject pasteText(String text) {
        JsonObject o = code(text == null || text.isEmpty() ? 1 : 0);
        o.addProperty("length", text == null ? 0 : text.length());
        return o;
    }

    /** The remote desktop takes a new size: later frames carry it, the client hears of it. */
    private JsonObject resize(int w, int h) {
        if (w <= 0 || h <= 0 || w > 8192 || h > 8192) {
            JsonObject o = code(1);
            o.addProperty("message", "bad size " + w + "x" + h);
            return o;
        }
        width = w;
        height = h;
        Link l = link;
        if (!isPlan1()) {
            sendDesktopEnv(l);
        }
        if (!isPc()) {
            JsonObject data = new JsonObject();
            data.addProperty("orientation", orientation());
            data.addProperty("width", w);
            data.addProperty("height", h);
            JsonObject ev = new JsonObject();
            ev.addProperty("type", "screen_config_change");
            ev.add("data", data);
            send(l, "svr", ev.toString());
        }
        JsonObject o = code(0);
        o.addProperty("width", w);
        o.addProperty("height", h);
        return o;
    }

    private synchronized JsonObject capsState(String type) {
        JsonObject o = code(0);
        o.addProperty("type", type);
        o.addProperty("state", capsOn ? "upper" : "lower");
        return o;
    }

    /** "user_sdk_update": the client's new offer (mic or camera added) → the answer for it. */
    private JsonObject renegotiate(String offer) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "user_sdk_update");
        try {
            List<String> mics;
            synchronized (this) {
                mics = new ArrayList<>(micsOffered);
            }
            setOffer(offer);
            o.addProperty("sdp", answer);
            synchronized (this) {
                micsOffered.addAll(mics);
            }
            return o;
        } catch (RuntimeException e) {
            JsonObject err = code(1);
            err.addProperty("message", "bad offer: " + e.getMessage());
            return err;
        }
    }

    /** Another user's mic came on: the cloud offers this connection an audio track carrying it. */
    void offerMicOf(String micUserId) {
        Link l = link;
        String offer;
        synchronized (this) {
            if (l == null || clientOffer == null || micsOffered.contains(micUserId)) {
                return;
            }
            micsOffered.add(micUserId);
            offer = Sdp.offer(clientOffer, token, server.linkPort(), micsOffered);
        }
        JsonObject data = new JsonObject();
        data.addProperty("type", "user_update");
        data.addProperty("sdp", offer);
        sendServerAck(data);
    }

    /**
     * Plan-1 binary commands on "cg_publisher": 0x59 open a custom channel (request id LE in bytes
     * 1..8, port LE in 9..10, label after), 0x58 stream profile (min, max kbit/s, fps; 16-bit LE),
     * 0x53 desktop size (width, height; 16-bit LE).
     */
    private void onBinaryCommand(Link l, byte[] m) {
        if (m.length == 0) {
            return;
        }
        switch (m[0]) {
            case 0x59:
                if (m.length >= 11) {
                    long seq = 0;
                    for (int i = 8; i >= 1; i--) {
                        seq = (seq << 8) | (m[i] & 0xff);
                    }
                    int port = (m[9] & 0xff) | ((m[10] & 0xff) << 8);
                    String label = new String(m, 11, m.length - 11, StandardCharsets.UTF_8);
                    JsonObject o = new JsonObject();
                    o.addProperty("seq", seq);
                    o.add("data", connectChannel(port, label));
                    send(l, "cg_publisher", o.toString());
                }
                break;
            case 0x58:
                if (m.length >= 7) {
                    setProfile(m[6] & 0xff, le16(m, 2), le16(m, 4));
                }
                break;
            case 0x53:
                if (m.length >= 6) {
                    resize(le16(m, 2), le16(m, 4));
                }
                break;
            default:
                break;
        }
    }

    private static int le16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /** "km" input: keyboard events keep the pressed keys and the caps lock state. */
    private void onInput(JsonObject e) {
        if (!"keyboard".equals(str(e, "type"))) {
            return;
        }
        int key = (int) num(e, -1, "key");
        boolean down = bool(e, "down", "isDown", "is_down", "pressed");
        long caps = num(e, 0, "caps", "caps_lock", "capslock");
        synchronized (this) {
            if (down) {
                boolean wasDown = !pressedKeys.add(key);
                int capsKey = isPc() ? VK_CAPITAL : KEYCODE_CAPS_LOCK;
                if (key == capsKey && !wasDown) {
                    capsOn = !capsOn;
                }
            } else {
                pressedKeys.remove(key);
            }
            if (caps == 1) {
                capsOn = true;
            } else if (caps == 2) {
                capsOn = false;
            }
        }
    }

    /** "cd" from the client: ACK keeps the cursor cached there; NACK asks for the image again. */
    private void onCursorAck(Link l, JsonObject ack) {
        String key = str(ack, "data_key");
        if ("NACK".equals(str(ack, "type")) && key != null && cursors.containsKey(key)) {
            sendCursor(l, key, true);
        }
    }

    /** "xr": a head pose carries its display_time; later frames name it as display_time. */
    private void onXr(JsonObject e) {
        String type = str(e, "type");
        boolean pose = e.has("position") || e.has("orientation")
                || (type != null && (type.toLowerCase(Locale.ENGLISH).contains("hmd")
                || type.toLowerCase(Locale.ENGLISH).contains("pose")));
        if (!pose) {
            return;
        }
        long t = num(e, 0, "display_time");
        if (t > 1) {
            poseTime = t;
        }
    }

    /** One video frame: the size, the SEI the client reads and a picture sized by the bitrate. */
    void sendVideoFrame(Link l) throws IOException {
        if (paused) {
            return;
        }
        long now = System.currentTimeMillis();
        List<byte[]> augmented = new ArrayList<>(2);
        long t = poseTime;
        if (t > 0) {
            augmented.add(("{\"xr\":{\"display_time\":" + t + "}}").getBytes(StandardCharsets.UTF_8));
        }
        synchronized (this) {
            if (rttPending) {
                rttPending = false;
                String sei = "{\"rtt_detect\":[{\"id\":\"cli\",\"base\":" + rttBase + ",\"s\":" + rttCliSend
                        + "},{\"id\":\"srv\",\"s\":" + (now - rttBase) + ",\"r\":" + rttSrvRecv + "}]}";
                augmented.add(sei.getBytes(StandardCharsets.UTF_8));
            }
            frameNo++;
        }
        int size = Math.min(256 * 1024, Math.max(64, maxKbps * 125 / Math.max(1, fps)));
        byte[] picture = new byte[size];
        picture[0] = (byte) (frameNo >> 24);
        picture[1] = (byte) (frameNo >> 16);
        picture[2] = (byte) (frameNo >> 8);
        picture[3] = (byte) frameNo;
        l.sendVideo(width, height, 0, now * 1000000L, augmented, picture);
    }

    /** stopGame: the cloud says "stopped by the cloud API" on "hb" ({"code":0}) and drops the link. */
    void stopByApi() {
        stopped = true;
        Link l = link;
        if (l != null) {
            send(l, "hb", code(0).toString());
            l.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers (first present key wins)
    // ---------------------------------------------------------------------------------------------

    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
        }
        return null;
    }

    static long num(JsonObject o, long dflt, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                JsonPrimitive p = e.getAsJsonPrimitive();
                try {
                    return p.isNumber() ? (long) p.getAsDouble() : (long) Double.parseDouble(p.getAsString());
                } catch (NumberFormatException ignored) {
                    // try the next key
                }
            }
        }
        return dflt;
    }

    static boolean bool(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonPrimitive()) {
                JsonPrimitive p = e.getAsJsonPrimitive();
                return p.isBoolean() ? p.getAsBoolean() : (p.isNumber() ? p.getAsInt() != 0 : "true".equals(p.getAsString()));
            }
        }
        return false;
    }

    static JsonObject obj(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        }
        return new JsonObject();
    }
}
