/*
 * Stands in for the cloud and the app's backends: the cloud that turns a client session into a
 * server session and is the far end of the WebRTC link, the micro game business server
 * (https://api.cloudgame.example/<cmd>), the reconnect proxy (cgproxy .../reconnect), the plan-1
 * pull-stream endpoint, the metrics endpoints (metrics... /report_log_bulk, /report_metric_bulk)
 * and the update file server. One server on 127.0.0.1 (an HTTP port, a link port and a file port);
 * every answer is computed from its request.
 *
 * ============================== THE LINK (WebRTC stand-in <-> cloud) ==============================
 * One TCP connection per PeerConnection; the client is org.twebrtc.PeerConnection's stand-in, the
 * server is this class (CloudServer#linkPort()).
 *
 * Where: the ANSWER SDP the cloud makes from the client's offer holds, in every m-section,
 *     a=candidate:1 1 tcp 2130706431 127.0.0.1 <linkPort> typ host
 *     a=ice-ufrag:<session token>
 * On setRemoteDescription(ANSWER) the client connects to the first candidate's ip:port (it refuses
 * anything but 127.0.0.1) and sends HELLO with the answer's ice-ufrag, which tells the cloud the
 * session the link belongs to. Other a= lines (ice-pwd, fingerprint, setup, msid, ssrc) are filled
 * in like a real answer; the audio/video sections the cloud sends carry a=msid:cloud_game <track>,
 * and an audio section the cloud adds for another user's mic carries a=msid:<that user id> ...
 *
 * Frame (both directions):  int32 BE length (of everything after these 4 bytes)
 *                           byte   type
 *                           payload (length - 1 bytes)
 *   'H' HELLO  client->server  payload = UTF-8 ice-ufrag of the answer. Must be the first frame
 *              (within 10 s); an unknown ufrag closes the socket. A second HELLO for the same
 *              session (a new connection after renegotiation or reconnect) replaces the earlier
 *              link, which the server then closes.
 *   'D' DATA   both ways       payload = uint16 BE labelLength, label (UTF-8), message bytes (the
 *              rest of the frame). One frame = one data channel message.
 *   'V' VIDEO  server->client  payload = int32 width, int32 height, int32 rotation (degrees),
 *              int64 timestampNs (capture time, ms*1e6), uint16 count, then count x (int32 len,
 *              bytes) = the frame's augmented data (UTF-8 SEI text: {"xr":{"display_time":<ms>}}
 *              once an "xr" pose arrived, {"rtt_detect":[...]} once after a heartbeat carrying
 *              rtt_detect), then int32 n and n bytes standing for the encoded picture (first 4
 *              bytes: frame number BE; n = maxBitrateKbps*125/fps).
 *   'A' AUDIO  server->client  payload = int32 n + n bytes of audio payload (160 bytes / 20 ms).
 * All integers are big-endian (DataOutputStream). Unknown frame types are ignored.
 * After HELLO the server sends nothing special for the handshake; it starts video at the stream
 * profile's fps (30 by default, 0 while paused), audio every 20 ms and, on plan 2 only, one "km"
 * message (remote desktop: KmPcEnv fields) and, for platform "pc", a "cd" cursor image. EOF or an
 * IO error ends the link; the session stays and can be reached again by a reconnect.
 *
 * ============================== WHAT THE CLOUD ANSWERS ON THE LINK ===============================
 * "hb"   {...,"timestamp":T,"rtt_detect":{id,base,s}} -> {"timestamp":T,"token":"<token>"} (no
 *        "code"; a "code" 0/1/2 there means "disconnected"; stopGame sends {"code":0}).
 * "ack"  {"seq":N,"data":{"type":...}} -> {"seq":N,"data":<reply>}, by data.type:
 *        udp_trans {port,label}        -> {code:0|1,label,type:"udp_trans"} (label must be
 *                                          "custom_trans_<port>"; then that channel echoes)
 *        res_mode {fps,min_bitrate,max_bitrate,...} -> {code:0,fps,min_bitrate,max_bitrate}
 *        game_op {op:pause|resume|restart} -> {code:0,op} (pause stops video and audio; restart
 *                                          also sends svr game_start_complete)
 *        paste_text {text}              -> {code:0|1,length}
 *        set_resolution {width,height}  -> {code:0,width,height}; new frame size, a new "km"
 *                                          env, and for android svr screen_config_change
 *        mobile_pointer {visible}       -> {code:0,visible}
 *        capslock_state / reset_capslock -> {code:0,type,state:"upper"|"lower"} (caps lock
 *                                          follows "km" keyboard events {type:"keyboard",key,down,
 *                                          caps}: key 20 on pc / 115 on android toggles it, caps
 *                                          1 sets it, 2 clears it)
 *        keys_clean                     -> {code:0,released:<keys that were down>}
 *        change_seat {user_id,to_role,seat_index} (host)   -> {code}, then sync_seats to all
 *        submit_seat_change {user_id,to_role,seat_index}   -> {code}; the host gets the notice
 *        mic_status {status,user_id}    -> {type:"mic_status",code,status,user_id}
 *        sync_seats                     -> {type:"sync_seats",players,viewers,max_players,player_left}
 *        user_sdk_update {sdp:offer}    -> {type:"user_sdk_update",sdp:answer}
 *        user_update {sdp:answer}       -> {code:0}
 *        gamepadconnect / gamepaddisconnect / cursor_style -> {code:0}
 *        other                          -> {code:404,message}
 *        Messages the cloud starts on "ack" carry its own seq (from 1000000000 up): sync_seats,
 *        submit_seat_change (to the host), user_update {sdp:offer} (another user's mic came on).
 * "cg_publisher" (plan 1) binary 0x59 open channel (seq LE bytes 1..8, port LE 9..10, label) ->
 *        {"seq":seq,"data":{code,label,type}}; 0x58 profile, 0x53 desktop size (16-bit LE); JSON
 *        text is treated like "ack".
 * "km" input (kept; keyboard feeds caps lock), "cd" NACK {type:"NACK",data_key} -> the cursor
 *        image again, "xr" head pose {type:"hmd",position,orientation,display_time} ->
 *        display_time of later frames, "custom_trans_<port>" -> echoed once opened. Everything
 *        received is kept per label.
 *
 * ============================== HTTP (httpBase() = http://127.0.0.1:<port>) ======================
 * POST /session                body: Base64 client session (or its JSON) -> 200 text: Base64
 *                              server session; 400 text for a bad client session.
 * POST /enqueue, /startGame, /stopGame, /reportActive  (micro business API; the path is the
 *                              request's cmd, matched without case, '_' or '-'); /report (micro
 *                              report events {event_code,...} -> {code:0})
 * POST /reconnect?host&port&token&uid   body: client session JSON -> {code:0,server_session:"<JSON>"}
 * POST /webrtc/v1/pullstream   {streamurl,sessionid,localsdp{type,sdp}} -> {errcode:0,remotesdp:{type,sdp}}
 * POST /report_log_bulk?sig=.., /report_metric_bulk?sig=..  {metric,bulk[]} -> {"code":0}
 *
 * ============================== UPDATE FILES (fileUrl(name) = http://127.0.0.1:<filePort>/files/<name>) ==
 * GET|HEAD /files/<name>       Range: bytes=a-b | a- | -n -> 206 + Content-Range; 416 if unsatisfiable.
 *                              A port of its own, answered by hand (one request per connection), so
 *                              the header names go out as spelled (Content-Length, Content-Range):
 *                              the JDK's HttpServer would send "Content-length", "Content-range",
 *                              which Aria, looking names up exactly, does not find.
 *
 * ============================== JAVA API ==========================================================
 *   CloudServer s = CloudServer.start();          // free ports; start(int httpPort) for a fixed one
 *   s.httpBase(); s.httpPort(); s.linkPort(); s.fileUrl(name);
 *   s.setPlan("1"|"2").setPlatform("pc"|"android").setVideoSize(w, h).setMetricKey(k)
 *    .setUserId(u).setHostUserId(h).setQueueAhead(n);   // options for the NEXT sessions
 *   s.setBusyStarts(n);                            // the next n startGame of an admitted user: 10303
 *   String b64 = s.serverSession(base64ClientSession);    // the Base64 ServerSession.parse accepts
 *   s.awaitLink(ms); s.push(label, bytes|json); s.dropLink(); s.refuseReconnect(true);
 *   s.received(label); s.awaitReceived(label, count, ms); s.httpCalls(path); s.awaitHttpCalls(path, count, ms);
 *   s.putFile(name, bytes); s.stop();
 * main: java standin.cloud.CloudServer [--port N] [--plan 1|2] [--platform pc|android] [--size WxH]
 *       [--file NAME=PATH]... prints "standin cloud: http://127.0.0.1:<port> link 127.0.0.1:<port>
 *       files http://127.0.0.1:<port>/files/".
 */
package standin.cloud;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cloud and backends stand-in. See the file comment above for the link framing, the messages
 * and HTTP paths it answers, and the Java API. Options set with the setters apply to the sessions
 * made after the call (by serverSession, POST /session or startGame); startGame takes the video
 * size from its resolution and the user from its userId.
 */
public final class CloudServer {

    static final String VERSION = "standin-cloud/1";
    private static final long SERVER_SEQ_START = 1000000000L;

    private final HttpServer http;
    private final ServerSocket linkSocket;
    private final ServerSocket fileSocket;
    private final ExecutorService httpThreads;
    private final Backends backends;
    private final Map<String, CloudSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final Map<String, List<byte[]>> receivedByLabel = new HashMap<>();
    private final Map<String, List<HttpCall>> callsByPath = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong serverSeq = new AtomicLong(SERVER_SEQ_START);
    private final AtomicLong userCounter = new AtomicLong();
    private volatile boolean stopped;

    private volatile String plan = "2";
    private volatile String platform = "pc";
    private volatile int videoWidth = 1280;
    private volatile int videoHeight = 720;
    private volatile String metricKey;
    private volatile String userId;
    private volatile String hostUserId;
    volatile int queueAhead = 2;
    volatile int busyStarts;
    volatile boolean refuseReconnect;

    /** One HTTP request as the server saw it, with its answer. */
    public static final class HttpCall {
        public final String method;
        public final String path;
        /** The raw query string, or "" */
        public final String query;
        public final String body;
        public final int status;
        public final String response;

        HttpCall(String method, String path, String query, String body, int status, String response) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.status = status;
            this.response = response;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " -> " + status + " " + response;
        }
    }

    private CloudServer(int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        linkSocket = new ServerSocket(0, 50, loopback);
        fileSocket = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpThreads);
        backends = new Backends(this);
        http.createContext("/", backends);
    }

    /** Starts on free ports. */
    public static CloudServer start() throws IOException {
        return start(0);
    }

    /** Starts with HTTP on {@code httpPort} (0 = a free one); the link port is always a free one. */
    public static CloudServer start(int httpPort) throws IOException {
        CloudServer s = new CloudServer(httpPort);
        s.http.start();
        Thread acceptor = new Thread(s::acceptLinks, "cloud-link-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Thread fileAcceptor = new Thread(s::acceptFileRequests, "cloud-files-accept");
        fileAcceptor.setDaemon(true);
        fileAcceptor.start();
        return s;
    }

    private void acceptLinks() {
        while (!stopped) {
            try {
                Socket socket = linkSocket.accept();
                Link link = new Link(this, socket);
                Thread t = new Thread(link, "cloud-link-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
            }
        }
    }

    private void acceptFileRequests() {
        while (!stopped) {
            try {
                Socket socket = fileSocket.accept();
                Thread t = new Thread(() -> backends.serveFile(socket), "cloud-files-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (stopped) {
                    return;
                }
            }
        }
    }

    public String httpBase() {
        return "http://127.0.0.1:" + httpPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int linkPort() {
        return linkSocket.getLocalPort();
    }

    /** The URL of a file given to {@link #putFile}, on the file port. */
    public String fileUrl(String name) {
        return "http://127.0.0.1:" + fileSocket.getLocalPort() + "/files/" + name;
    }

    // ---------------------------------------------------------------------------------------------
    // options for the next sessions
    // ---------------------------------------------------------------------------------------------

    /** "2" (default: start succeeds on the first "km" message) or "1" (pull stream, first frame). */
    public CloudServer setPlan(String plan) {
        if (!"1".equals(plan) && !"2".equals(plan)) {
            throw new IllegalArgumentException("plan must be \"1\" or \"2\"");
        }
        this.plan = plan;
        return this;
    }

    /** "pc" (default) or "android": the remote's kind (ServerSession "plat"). */
    public CloudServer setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    /** The remote screen and video size (default 1280x720). */
    public CloudServer setVideoSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("size must be positive");
        }
        this.videoWidth = width;
        this.videoHeight = height;
        return this;
    }

    /** The metric_key of the next server sessions: null = derived from the session token, "" = none. */
    public CloudServer setMetricKey(String metricKey) {
        this.metricKey = metricKey;
        return this;
    }

    /** The user id of the next sessions made without one (null = "user-<n>"). */
    public CloudServer setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /** The host of the next sessions' room (null = each user hosts its own room). */
    public CloudServer setHostUserId(String hostUserId) {
        this.hostUserId = hostUserId;
        return this;
    }

    /** How many places ahead a new enqueue starts (default 2); each poll moves one place. */
    public CloudServer setQueueAhead(int n) {
        this.queueAhead = Math.max(0, n);
        return this;
    }

    /** The next n startGame requests of an admitted user answer 10303 (no instance free yet) and keep it admitted. */
    public CloudServer setBusyStarts(int n) {
        this.busyStarts = Math.max(0, n);
        return this;
    }

    /** While true, POST /reconnect answers code 1 and pull-stream errcode 1. */
    public void refuseReconnect(boolean refuse) {
        this.refuseReconnect = refuse;
    }

    /** Serves {@code content} at {@link #fileUrl}(name). */
    public void putFile(String name, byte[] content) {
        files.put(name, content.clone());
    }

    byte[] file(String name) {
        return files.get(name);
    }

    // ---------------------------------------------------------------------------------------------
    // sessions
    // ---------------------------------------------------------------------------------------------

    /**
     * Answers a client session (the Base64 JSON TcrSession.init yields) with the Base64 server
     * session for it. Throws IllegalArgumentException when it is not Base64 JSON with an offer SDP.
     */
    public String serverSession(String base64ClientSession) {
        return newSession(offerOf(base64ClientSession), null, null, 0, 0, null).serverSessionBase64();
    }

    /** The offer SDP inside a client session given as Base64 or as JSON. */
    static String offerOf(String clientSession) {
        if (clientSession == null || clientSession.trim().isEmpty()) {
            throw new IllegalArgumentException("empty client session");
        }
        String text = clientSession.trim();
        if (!text.startsWith("{")) {
            try {
                text = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("client session is not Base64");
            }
        }
        JsonObject json;
        try {
            json = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("client session is not a JSON object");
        }
        String type = CloudSession.str(json, "type");
        String sdp = CloudSession.str(json, "sdp");
        if (sdp == null || (type != null && !"offer".equalsIgnoreCase(type))) {
            throw new IllegalArgumentException("client session holds no offer");
        }
        Sdp.parse(sdp);
        return sdp;
    }

    /** Makes a session for an offer; null/0 arguments take the options. */
    CloudSession newSession(String offer, String forUser, String gameId, int width, int height, String requestId) {
        String token = "tk" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        String user = forUser != null && !forUser.isEmpty() ? forUser
                : (userId != null ? userId : "user-" + userCounter.incrementAndGet());
        String host = hostUserId != null ? hostUserId : user;
        String key = metricKey != null ? metricKey : hex(sha256("metric:" + token)).substring(0, 32);
        Room room;
        synchronized (rooms) {
            room = rooms.get(host);
            if (room == null) {
                room = new Room(host);
                rooms.put(host, room);
            }
        }
        CloudSession s = new CloudSession(this, token, plan, platform, user, host,
                gameId != null && !gameId.isEmpty() ? gameId : "standin-game", key,
                requestId != null && !requestId.isEmpty() ? requestId : UUID.randomUUID().toString(),
                width > 0 ? width : videoWidth, height > 0 ? height : videoHeight, offer, room);
        room.join(s);
        sessions.put(token, s);
        return s;
    }

    CloudSession sessionByToken(String token) {
        return token == null ? null : sessions.get(token);
    }

    CloudSession sessionByStreamId(String streamSessionId) {
        for (CloudSession s : sessions.values()) {
            if (s.streamSessionId.equals(streamSessionId)) {
                return s;
            }
        }
        return null;
    }

    /** Stops every session of {@code user} the way the cloud API's StopGame does; returns how many. */
    int stopUser(String user) {
        int n = 0;
        for (CloudSession s : new ArrayList<>(sessions.values())) {
            if (s.userId.equals(user)) {
                sessions.remove(s.token);
                s.room.leave(s);
                s.stopByApi();
                s.room.broadcastSync();
                n++;
            }
        }
        return n;
    }

    int runningSessions(String user) {
        int n = 0;
        for (CloudSession s : sessions.values()) {
            if (s.userId.equals(user)) {
                n++;
            }
        }
        return n;
    }

    long nextServerSeq() {
        return serverSeq.getAndIncrement();
    }

    // ---------------------------------------------------------------------------------------------
    // links
    // ---------------------------------------------------------------------------------------------

    /** HELLO arrived: binds the link to the session, replacing (and closing) an earlier link. */
    CloudSession attach(Link link, String ufrag) {
        CloudSession s = sessions.get(ufrag);
        if (s == null || s.stopped) {
            return null;
        }
        Link old;
        synchronized (links) {
            old = s.link;
            s.link = link;
            link.session = s;
            links.add(link);
            links.notifyAll();
        }
        if (old != null && old != link) {
            old.close();
        }
        return s;
    }

    void detach(Link link) {
        synchronized (links) {
            links.remove(link);
            CloudSession s = link.session;
            if (s != null && s.link == link) {
                s.link = null;
            }
        }
    }

    private Link currentLink() {
        synchronized (links) {
            for (int i = links.size() - 1; i >= 0; i--) {
                if (!links.get(i).isClosed()) {
                    return links.get(i);
                }
            }
            return null;
        }
    }

    /** Waits until some link is up; true if one is. */
    public boolean awaitLink(long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        synchronized (links) {
            while (currentLink() == null) {
                long left = (end - System.nanoTime()) / 1000000L;
                if (left <= 0) {
                    return false;
                }
                links.wait(left);
            }
            return true;
        }
    }

    /** Sends a message on {@code label} over the current (latest) link. */
    public void push(String label, byte[] data) throws IOException {
        Link l = currentLink();
        if (l == null) {
            throw new IllegalStateException("no link is up");
        }
        l.sendData(label, data);
    }

    public void push(String label, String json) throws IOException {
        push(label, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Closes the current link's socket: the client sees the connection fail. */
    public void dropLink() {
        Link l = currentLink();
        if (l == null) {
            throw new IllegalStateException("no link is up");
        }
        l.close();
    }

    // ---------------------------------------------------------------------------------------------
    // what was received
    // ---------------------------------------------------------------------------------------------

    void record(String label, byte[] message) {
        synchronized (receivedByLabel) {
            List<byte[]> list = receivedByLabel.get(label);
            if (list == null) {
                list = new ArrayList<>();
                receivedByLabel.put(label, list);
            }
            list.add(message);
            receivedByLabel.notifyAll();
        }
    }

    void record(HttpCall call) {
        synchronized (callsByPath) {
            List<HttpCall> list = callsByPath.get(call.path);
            if (list == null) {
                list = new ArrayList<>();
                callsByPath.put(call.path, list);
            }
            list.add(call);
            callsByPath.notifyAll();
        }
    }

    /** The messages received on {@code label} over all links, oldest first. */
    public List<byte[]> received(String label) {
        synchronized (receivedByLabel) {
            List<byte[]> list = receivedByLabel.get(label);
            return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
        }
    }

    /** Waits until {@code count} messages arrived on {@code label} (or the time is up), then returns them all. */
    public List<byte[]> awaitReceived(String label, int count, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        synchronized (receivedByLabel) {
            while (received(label).size() < count) {
                long left = (end - System.nanoTime()) / 1000000L;
                if (left <= 0) {
                    break;
                }
                receivedByLabel.wait(left);
            }
            return received(label);
        }
    }

    /** The HTTP requests made to {@code path} (without query), oldest first. */
    public List<HttpCall> httpCalls(String path) {
        synchronized (callsByPath) {
            List<HttpCall> list = callsByPath.get(path);
            return list == null ? new ArrayList<HttpCall>() : new ArrayList<>(list);
        }
    }

    public List<HttpCall> awaitHttpCalls(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        synchronized (callsByPath) {
            while (httpCalls(path).size() < count) {
                long left = (end - System.nanoTime()) / 1000000L;
                if (left <= 0) {
                    break;
                }
                callsByPath.wait(left);
            }
            return httpCalls(path);
        }
    }

    /** Stops HTTP, the link and file ports and every link. */
    public void stop() {
        stopped = true;
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            linkSocket.close();
            fileSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        List<Link> open;
        synchronized (links) {
            open = new ArrayList<>(links);
        }
        for (Link l : open) {
            l.close();
        }
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Starts the server and keeps it running until the process ends. */
    public static void main(String[] args) throws Exception {
        int port = 0;
        Map<String, String> fileArgs = new HashMap<>();
        String planArg = null;
        String platformArg = null;
        String sizeArg = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null) {
                usage("missing value after " + a);
            }
            i++;
            switch (a) {
                case "--port":
                    port = Integer.parseInt(v);
                    break;
                case "--plan":
                    planArg = v;
                    break;
                case "--platform":
                    platformArg = v;
                    break;
                case "--size":
                    sizeArg = v;
                    break;
                case "--file": {
                    int eq = v.indexOf('=');
                    if (eq <= 0) {
                        usage("--file needs NAME=PATH");
                    }
                    fileArgs.put(v.substring(0, eq), v.substring(eq + 1));
                    break;
                }
                default:
                    usage("unknown option " + a);
            }
        }
        final CloudServer s = start(port);
        if (planArg != null) {
            s.setPlan(planArg);
        }
        if (platformArg != null) {
            s.setPlatform(platformArg);
        }
        if (sizeArg != null) {
            String[] wh = sizeArg.toLowerCase().split("x");
            s.setVideoSize(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        }
        for (Map.Entry<String, String> f : fileArgs.entrySet()) {
            s.putFile(f.getKey(), Files.readAllBytes(Paths.get(f.getValue())));
        }
        System.out.println("standin cloud: " + s.httpBase() + " link 127.0.0.1:" + s.linkPort() + " files " + s.fileUrl(""));
        System.out.flush();
        final CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.stop();
            done.countDown();
        }));
        done.await();
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: CloudServer [--port N] [--plan 1|2] [--platform pc|android] [--size WxH] [--file NAME=PATH]...");
        System.exit(2);
    }
}
