/*
 * Checks the metric and log bulks that the session posts to the fixture cloud's HTTP paths, and
 * when the network monitor runs. bulks waits for the calls on a path and checks each one: the
 * query must be "sig=" plus the lowercase hex HMAC-SHA256 of the body under the key, the reply
 * must carry code 0, and the metric name must match. It returns every bulk record merged. Reports
 * are signed with the server session's metric_key or with a key pushed later as metric_sig_key;
 * with no key, nothing is posted.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.tencent.tcr.sdk.SessionFixture;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.plugin.utils.NetworkMonitor;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** Metric and log bulks signed with the server's key, and the network monitor during a session. */
@RunWith(RobolectricTestRunner.class)
public class SessionReportsTest {
    private SessionFixture f;

    @Before
    public void setUp() throws Exception {
        f = new SessionFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    private static String hmacSha256Hex(String body, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
            // The mask turns each signed byte into 0..255, so %02x gives two digits, e.g. -1
            // becomes "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The bulks posted to {@code path}, each checked for its metric name and its signature with {@code key}. */
    private JSONArray bulks(String path, int count, String metric, String key) throws Exception {
        List<CloudServer.HttpCall> calls = f.cloud.awaitHttpCalls(path, count, SessionFixture.TIMEOUT_MS);
        // More calls than count may have arrived; all of them are checked and their records
        // merged.
        assertTrue(calls.toString(), calls.size() >= count);
        JSONArray records = new JSONArray();
        for (CloudServer.HttpCall call : calls) {
            assertEquals("sig=" + hmacSha256Hex(call.body, key), call.query);
            assertTrue(call.toString(), call.response.contains("\"code\":0"));
            JSONObject body = new JSONObject(call.body);
            assertEquals(metric, body.getString("metric"));
            for (int i = 0; i < body.getJSONArray("bulk").length(); i++) {
                records.put(body.getJSONArray("bulk").get(i));
            }
        }
        return records;
    }

    /**
     * Returns the first record with the key, in post order, and fails when none has it.
     */
    private static JSONObject find(JSONArray records, String key) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).has(key)) {
                return records.getJSONObject(i);
            }
        }
        throw new AssertionError("no record with " + key + " in " + records);
    }

    @Test
    public void metricsAndLogsArePostedSignedWithTheServerSessionsMetricKey() throws Exception {
        f.cloud.setMetricKey("mk-test");
        f.connect(TcrSessionConfig.builder().build());
        JSONObject server = new JSONObject(new String(android.util.Base64.decode(f.serverSession,
                android.util.Base64.NO_WRAP), StandardCharsets.UTF_8));

        JSONObject log = bulks("/report_log_bulk", 1, "cg_client_log", "mk-test").getJSONObject(0);
        // The log record and the game_start record carry the server session's request_id.
        assertEquals(server.getString("request_id"), log.getString("request_id"));
        JSONObject start = find(bulks("/report_metric_bulk", 1, "cg_client_stat", "mk-test"), "game_start");
        assertEquals(server.getString("request_id"), start.getString("request_id"));
        assertEquals(server.getString("user_id"), start.getString("user_id"));
        assertEquals("2.5.3", start.getString("version"));
        // the stats of each second are posted on the next flush, here the one at release
        assertTrue(SessionFixture.idleUntil(() -> f.events.stream().anyMatch(e -> e.startsWith("on_event_stats:"))));
        // a paused stream freezes the video: the second that counts the freeze has it in its last ten seconds
        f.session.pauseStreaming();
        // A condition that never holds makes the wait run its whole 800, so the stream stays
        // paused for that long.
        SessionFixture.idleUntil(() -> false, 800);
        f.session.resumeStreaming();
        long statsSeen = f.events.stream().filter(e -> e.startsWith("on_event_stats:")).count();
        // Waits for at least two more stats events after the resume; release then flushes them as
        // a further metric post.
        SessionFixture.idleUntil(() -> f.events.stream().filter(e -> e.startsWith("on_event_stats:")).count() > statsSeen + 1);
        f.session.release();
        JSONArray records = bulks("/report_metric_bulk", 2, "cg_client_stat", "mk-test");
        JSONObject perf = find(records, "load_cost_time");
        assertTrue(perf.toString(), perf.has("rtt") && perf.has("fps") && perf.has("bit_rate"));
        // The loop has no end test: it stops at the first record with a positive freeze_duration,
        // and getJSONObject throws past the last record, which fails the test if nothing froze.
        for (int i = 0; ; i++) {
            JSONObject record = records.getJSONObject(i);
            if (record.optDouble("freeze_duration", 0) > 0) {
                // The freeze falls within the last ten seconds, so the total and the
                // last-10-seconds value must agree to 1e-9.
                assertEquals(record.getDouble("freeze_duration"), record.getDouble("freeze_duration_last_10seconds"), 1e-9);
                break;
            }
        }
    }

    @Test
    public void nothingIsPostedWithoutAKeyAndMetricSigKeyReKeysTheReports() throws Exception {
        f.connect(TcrSessionConfig.builder().build()); // the fixture's server sessions carry no metric_key
        assertTrue(SessionFixture.idleUntil(() -> f.events.stream().anyMatch(e -> e.startsWith("on_event_stats:"))));
        // The sum over both paths is zero: without a metric_key, nothing is posted even while
        // stats run.
        assertEquals(0, f.cloud.httpCalls("/report_metric_bulk").size() + f.cloud.httpCalls("/report_log_bulk").size());

        f.cloud.push("svr", "{\"type\":\"metric_sig_key\",\"data\":{\"sig_key\":\"new-key\"}}");
        f.cloud.push("svr", "{\"type\":\"game_start_complete\",\"data\":{}}");
        // Release waits until the game_start_complete event is seen; the bulk posted at release
        // must then verify with new-key.
        assertTrue(SessionFixture.idleUntil(() -> f.events.contains("game_start_complete:{}")));
        f.session.release();

        find(bulks("/report_metric_bulk", 1, "cg_client_stat", "new-key"), "load_cost_time");
    }

    private static boolean networkMonitorListens() {
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Matches receivers whose class name starts with NetworkMonitor's, which takes in its
        // nested and inner classes too.
        return receivers.stream().anyMatch(r -> r.getClass().getName().startsWith(NetworkMonitor.class.getName()));
    }

    @Test
    public void theNetworkMonitorRunsWhileASessionRuns() {
        f.create(TcrSessionConfig.builder().build());
        f.init();
        // init alone registers no receiver; start does.
        assertTrue(!networkMonitorListens());

        f.start();
        assertTrue(networkMonitorListens());
        NetworkMonitor.getInstance().stop(); // as the monitor does on an unreachable gateway

        f.session.release(); // stops it again
        assertTrue(!networkMonitorListens());
    }
}
