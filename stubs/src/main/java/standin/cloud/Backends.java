/*
 * Stands in for the cloud and the app's backends (see CloudServer): the HTTP side — the session
 * service, the micro game business API (https://api.cloudgame.example/<cmd>), the reconnect proxy
 * (https://cgproxy.cloud-gaming.myqcloud.com/reconnect), the plan-1 pull-stream endpoint
 * (<server_ip>/webrtc/v1/pullstream), the metrics endpoints
 * (https://metrics.cloud-gaming.myqcloud.com/report_log_bulk, /report_metric_bulk) and, on a port
 * of its own (serveFile), the update file server.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Routes every HTTP request by path; records each one with its answer. */
final class Backends implements HttpHandler {

    private final CloudServer server;
    /** Users waiting in the queue → places still ahead of them. */
    private final Map<String, Integer> queue = new LinkedHashMap<>();
    /** Users the queue let through who have not started a game yet. */
    private final Set<String> admitted = new HashSet<>();
    /** Users → time of their last reportActive. */
    private final Map<String, Long> active = new HashMap<>();

    Backends(CloudServer server) {
        this.server = server;
    }

    /** An answer: status, content type, body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ENGLISH);
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        byte[] bodyBytes = readAll(ex.getRequestBody());
        String body = new String(bodyBytes, StandardCharsets.UTF_8);
        Reply reply;
        try {
            reply = route(ex, method, path, decode(query), body);
        } catch (RuntimeException e) {
            reply = Reply.text(500, "stand-in error: " + e);
        }
        server.record(new CloudServer.HttpCall(method, path, query, body, reply.status,
                new String(reply.body, StandardCharsets.UTF_8)));
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if ("HEAD".equals(method)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream os = ex.getResponseBody();
            os.write(reply.body);
            os.close();
        }
        ex.close();
    }

    private Reply route(HttpExchange ex, String method, String path, Map<String, String> query, String body) {
        if (!"POST".equals(method)) {
            return Reply.text(405, "POST only");
        }
        switch (path) {
            case "/session":
                return session(body);
            case "/reconnect":
                return reconnect(query, body);
            case "/webrtc/v1/pullstream":
                return pullStream(body);
            case "/report_log_bulk":
                return metrics("cg_client_log", query, body);
            case "/report_metric_bulk":
                return metrics("cg_client_stat", query, body);
            default:
                break;
        }
        String cmd = path.substring(1).toLowerCase(Locale.ENGLISH).replace("_", "").replace("-", "");
        JsonObject req = parseObject(body);
        if (req == null) {
            JsonObject o = new JsonObject();
            o.addProperty("code", 400);
            o.addProperty("message", "body is not a JSON object");
            return Reply.json(400, o);
        }
        switch (cmd) {
            case "enqueue":
                return Reply.json(200, enqueue(req));
            case "startgame":
                return Reply.json(200, startGame(req));
            case "stopgame":
                return Reply.json(200, stopGame(req));
            case "reportactive":
                return Reply.json(200, reportActive(req));
            case "report":
                return Reply.json(200, report(req));
            default: {
                JsonObject o = new JsonObject();
                o.addProperty("code", 404);
                o.addProperty("message", "unknown path " + path);
                return Reply.json(404, o);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the session service
    // ---------------------------------------------------------------------------------------------

    private Reply session(String body) {
        try {
            return Reply.text(200, server.serverSession(body));
        } catch (IllegalArgumentException e) {
            return Reply.text(400, e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the micro business API: bodies are Gson JSON of its request beans
    // ---------------------------------------------------------------------------------------------

    private static String user(JsonObject req) {
        return CloudSession.str(req, "userId", "user_id", "UserId");
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    /**
     * 10200 {data:{index}} while places are ahead (each poll moves one place), 10203 once through;
     * 10400 without userId or gameId.
     */
    private synchronized JsonObject enqueue(JsonObject req) {
        String user = user(req);
        String game = CloudSession.str(req, "gameId", "game_id", "GameId");
        if (user == null || user.isEmpty() || game == null || game.isEmpty()) {
            return result(10400, "userId and gameId are required");
        }
        int ahead;
        if (admitted.contains(user)) {
            ahead = 0;
        } else {
            Integer left = queue.get(user);
            ahead = left == null ? server.queueAhead + queue.size() : left - 1;
        }
        if (ahead <= 0) {
            queue.remove(user);
            admitted.add(user);
            return result(10203, "your turn");
        }
        queue.put(user, ahead);
        JsonObject o = result(10200, "queuing");
        JsonObject data = new JsonObject();
        data.addProperty("index", ahead);
        o.add("data", data);
        return o;
    }

    /**
     * {code:0, requestId, sessionDescribe:{serverSession}} for an admitted user with a valid client
     * session; 10301 for a bad client session, 10303 (retry) for a user the queue has not let through.
     */
    private JsonObject startGame(JsonObject req) {
        String user = user(req);
        String game = CloudSession.str(req, "gameId", "game_id", "GameId");
        String clientSession = CloudSession.str(req, "clientSession", "client_session", "ClientSession");
        String requestId = CloudSession.str(req, "requestId", "request_id", "RequestId");
        String offer;
        try {
            offer = CloudServer.offerOf(clientSession);
        } catch (IllegalArgumentException e) {
            return result(10301, "bad client session: " + e.getMessage());
        }
        if (user == null || user.isEmpty()) {
            return result(10400, "userId is required");
        }
        synchronized (this) {
            if (admitted.contains(user) && server.busyStarts > 0) {
                server.busyStarts--;
                return result(10303, "no instance free yet for " + user + "; retry");
            }
            if (!admitted.remove(user)) {
                return result(10303, "no instance free for " + user + "; enqueue first");
            }
        }
        int w = 0;
        int h = 0;
        String resolution = CloudSession.str(req, "resolution", "Resolution");
        if (resolution != null) {
            String[] wh = resolution.toLowerCase(Locale.ENGLISH).split("[x*]");
            try {
                w = Integer.parseInt(wh[0].trim());
                h = Integer.parseInt(wh[1].trim());
            } catch (RuntimeException e) {
                w = 0;
                h = 0;
            }
        }
        CloudSession s = server.newSession(offer, user, game, w, h, requestId);
        JsonObject o = result(0, "ok");
        o.addProperty("requestId", s.requestId);
        JsonObject describe = new JsonObject();
        describe.addProperty("serverSession", s.serverSessionBase64());
        describe.addProperty("userId", s.userId);
        describe.addProperty("gameId", s.gameId);
        o.add("sessionDescribe", describe);
        return o;
    }

    /** Stops the user's sessions (each hears {"code":0} on "hb") and leaves the queue. */
    private JsonObject stopGame(JsonObject req) {
        String user = user(req);
        if (user == null || user.isEmpty()) {
            return result(10400, "userId is required");
        }
        synchronized (this) {
            queue.remove(user);
            admitted.remove(user);
        }
        int n = server.stopUser(user);
        JsonObject o = result(0, "stopped " + n + " session(s)");
        JsonObject data = new JsonObject();
        data.addProperty("stopped", n);
        o.add("data", data);
        return o;
    }

    /** The micro SDK's report sink: {code:0} for an event with an event_code, 10400 without one. */
    private static JsonObject report(JsonObject req) {
        String event = CloudSession.str(req, "event_code");
        return event == null || event.isEmpty() ? result(10400, "event_code is required") : result(0, "reported " + event);
    }

    private JsonObject reportActive(JsonObject req) {
        String user = user(req);
        if (user == null || user.isEmpty()) {
            return result(10400, "userId is required");
        }
        long now = System.currentTimeMillis();
        Long last;
        synchronized (this) {
            last = active.put(user, now);
        }
        JsonObject o = result(0, "ok");
        JsonObject data = new JsonObject();
        data.addProperty("sessions", server.runningSessions(user));
        data.addProperty("sinceLastReportMs", last == null ? -1 : now - last);
        o.add("data", data);
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // reconnect (plan 2) and pull stream (plan 1)
    // ---------------------------------------------------------------------------------------------

    /**
     * The proxy finds the session by the heartbeat token, checks host, port and user, and answers
     * the new offer: {code:0, server_session:"<ServerSession JSON>"}. Codes: 1 refused, 2 unknown
     * token, 3 wrong host/port, 4 wrong user, 5 bad offer.
     */
    private Reply reconnect(Map<String, String> query, String body) {
        JsonObject o = new JsonObject();
        CloudSession s = server.sessionByToken(query.get("token"));
        int code;
        String message;
        if (server.refuseReconnect) {
            code = 1;
            message = "reconnect refused";
        } else if (s == null) {
            code = 2;
            message = "unknown token";
        } else if (!"127.0.0.1".equals(query.get("host")) || !String.valueOf(server.httpPort()).equals(query.get("port"))) {
            code = 3;
            message = "no such server " + query.get("host") + ":" + query.get("port");
        } else if (!s.userId.equals(query.get("uid"))) {
            code = 4;
            message = "user does not own the session";
        } else {
            try {
                s.setOffer(CloudServer.offerOf(body));
                code = 0;
                message = "ok";
            } catch (IllegalArgumentException e) {
                code = 5;
                message = "bad client session: " + e.getMessage();
            }
        }
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (code == 0) {
            o.addProperty("server_session", s.serverSessionJson().toString());
        }
        return Reply.json(200, o);
    }

    /**
     * Plan 1: {streamurl, sessionid, localsdp{type,sdp}} → {errcode:0, remotesdp:{type:"answer",sdp}};
     * errcode 1 refused, 2 unknown session, 3 bad offer. The request_id in streamurl becomes the
     * session's.
     */
    private Reply pullStream(String body) {
        JsonObject req = parseObject(body);
        JsonObject o = new JsonObject();
        CloudSession s = req == null ? null : server.sessionByStreamId(CloudSession.str(req, "sessionid"));
        int code;
        String message;
        if (server.refuseReconnect) {
            code = 1;
            message = "pull refused";
        } else if (s == null) {
            code = 2;
            message = "unknown session";
        } else {
            String sdp = CloudSession.str(CloudSession.obj(req, "localsdp"), "sdp");
            try {
                s.setOffer(sdp);
                String url = CloudSession.str(req, "streamurl");
                int q = url == null ? -1 : url.indexOf('?');
                if (q >= 0) {
                    String rid = decode(url.substring(q + 1)).get("request_id");
                    if (rid != null && !rid.isEmpty()) {
                        s.requestId = rid;
                    }
                }
                code = 0;
                message = "ok";
            } catch (IllegalArgumentException e) {
                code = 3;
                message = "bad offer: " + e.getMessage();
            }
        }
        o.addProperty("errcode", code);
        o.addProperty("errMsg", message);
        if (code == 0) {
            JsonObject remote = new JsonObject();
            remote.addProperty("type", "answer");
            remote.addProperty("sdp", s.answer);
            o.add("remotesdp", remote);
        }
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------------------------------------
    // metrics
    // ---------------------------------------------------------------------------------------------

    /** {"code":0,"accepted":n} for {metric:<expected>, bulk:[...]} with a sig; else code 1. */
    private Reply metrics(String expected, Map<String, String> query, String body) {
        JsonObject req = parseObject(body);
        String problem = null;
        int n = 0;
        if (query.get("sig") == null || query.get("sig").isEmpty()) {
            problem = "missing sig";
        } else if (req == null) {
            problem = "body is not a JSON object";
        } else if (!expected.equals(CloudSession.str(req, "metric"))) {
            problem = "metric must be " + expected;
        } else {
            JsonElement bulk = req.get("bulk");
            if (bulk == null || !bulk.isJsonArray()) {
                problem = "bulk must be an array";
            } else {
                JsonArray a = bulk.getAsJsonArray();
                n = a.size();
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", problem == null ? 0 : 1);
        if (problem == null) {
            o.addProperty("accepted", n);
        } else {
            o.addProperty("message", problem);
        }
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------------------------------------
    // update files
    // ---------------------------------------------------------------------------------------------

    /**
     * Answers one connection of the file port: GET or HEAD /files/&lt;name&gt;, written by hand so that
     * the header names go out as spelled below (see CloudServer's comment); then closes it.
     */
    void serveFile(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            if (request[0].isEmpty()) {
                return;
            }
            String range = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && "Range".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String method = request[0].toUpperCase(Locale.ENGLISH);
            String target = request.length > 1 ? request[1] : "/";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Reply reply = !path.startsWith("/files/") ? Reply.text(404, "no such path " + path)
                    : !"GET".equals(method) && !"HEAD".equals(method) ? Reply.text(405, "GET or HEAD only")
                    : file(range, path.substring("/files/".length()));
            server.record(new CloudServer.HttpCall(method, path, q < 0 ? "" : target.substring(q + 1), "",
                    reply.status, reply.body.length + " bytes"));
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n");
            reply.headers.put("Content-Type", reply.type);
            reply.headers.put("Content-Length", String.valueOf(reply.body.length));
            reply.headers.put("Connection", "close");
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            OutputStream out = s.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(method)) {
                out.write(reply.body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request line
        }
    }

    /** One request or header line, without its CRLF; "" at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 206:
                return "Partial Content";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            default: // 416, the only other status file() gives
                return "Range Not Satisfiable";
        }
    }

    private Reply file(String range, String rawName) {
        String name;
        try {
            name = URLDecoder.decode(rawName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            name = rawName;
        }
        byte[] content = server.file(name);
        if (content == null) {
            return Reply.text(404, "no file " + name);
        }
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        int total = content.length;
        Reply r;
        if (range == null || !range.trim().startsWith("bytes=")) {
            r = new Reply(200, type, content);
        } else {
            // Only the first range of a list is served, as a single 206 part; an HTTP server may
            // instead answer several ranges as multipart/byteranges.
            String spec = range.trim().substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            long start;
            long end;
            try {
                if (dash < 0) {
                    throw new NumberFormatException(spec);
                } else if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    start = Math.max(0, total - suffix);
                    end = total - 1;
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    end = dash == spec.length() - 1 ? total - 1 : Math.min(total - 1, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (NumberFormatException e) {
                start = -1;
                end = -1;
            }
            if (start < 0 || start >= total || end < start) {
                r = Reply.text(416, "range not satisfiable");
                r.headers.put("Content-Range", "bytes */" + total);
                r.headers.put("Accept-Ranges", "bytes");
                return r;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(content, (int) start, part, 0, part.length);
            r = new Reply(206, type, part);
            r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        r.headers.put("Accept-Ranges", "bytes");
        r.headers.put("ETag", "\"" + CloudServer.hex(CloudServer.sha256(new String(content, StandardCharsets.ISO_8859_1))).substring(0, 16) + "\"");
        r.headers.put("Content-Disposition", "attachment; filename=\"" + name + "\"");
        return r;
    }

    // ---------------------------------------------------------------------------------------------

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> decode(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                map.put(k, v);
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
