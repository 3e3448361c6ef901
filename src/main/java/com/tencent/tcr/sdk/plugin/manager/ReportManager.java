/*
 * Collects metric records and log lines in memory and posts them as signed JSON bulks over Volley.
 * The add* methods merge the shared common params, a timestamp and caller values into a
 * JSONObject, which is queued under recordLock. start schedules flushRecords every 10 seconds; it
 * swaps out the pending list and hands it to reportBulk, and metric posts that fail put their
 * records back. While pendingLogs is non-null (from construction or after clearLogs) logs are
 * held, and flushLogs ends that so each log is then posted alone. Sending needs signatureKey, and
 * the queue that start sets.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.network.RedirectableRequest;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.constant.ReportKeys;
import com.tencent.tcr.utils.StandardCharsets;
import com.tencent.tcr.utils.StringUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指标与日志批量上报
 */
public class ReportManager {

    private static final String TAG = "TcrReporter";
    /**
     * Type codes passed to reportBulk: METRIC_TYPE selects the "cg_client_stat" metric name and
     * re-queues records on failure, and any other value is sent as "cg_client_log" with failures
     * only logged.
     */
    private static final int LOG_TYPE = 10000;
    private static final int METRIC_TYPE = 10001;
    /**
     * Default endpoints, used when the "tcrsdk.metrics.log_url" or "tcrsdk.metrics.metric_url"
     * property lookup falls back to its default at send time.
     */
    private static final String LOG_REPORT_URL = "https://metrics.cloud-gaming.myqcloud.com/report_log_bulk";
    private static final String METRIC_REPORT_URL = "https://metrics.cloud-gaming.myqcloud.com/report_metric_bulk";
    /**
     * addRecord rejects a record only when the list already holds more than this many, and
     * re-queued failures are appended without any check.
     */
    private static final int MAX_PENDING_RECORDS = 100;
    /**
     * Holder idiom: the class loader creates INSTANCE on the first getInstance call.
     */
    public static class InstanceHolder {

        private static final ReportManager INSTANCE = new ReportManager();

        private InstanceHolder() { }

        public static ReportManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Copied into every metric record; reportLog casts four of these values to String, so those
     * keys must hold Strings or its background task throws.
     */
    private final ConcurrentHashMap<String, Object> commonParams = new ConcurrentHashMap<>();
    private final byte[] recordLock = new byte[]{};
    private final byte[] logLock = new byte[]{};

    /**
     * Set by start and used by reportBulk without a null check, so start must run before any flush
     * or direct log send.
     */
    private volatile RequestQueue requestQueue;
    @Nullable
    private volatile String signatureKey;
    @NonNull
    private volatile ArrayList<JSONObject> pendingRecords = new ArrayList<>(MAX_PENDING_RECORDS);
    /**
     * Null means logs are posted immediately; non-null means they are held until flushLogs.
     */
    private volatile ArrayList<String>  pendingLogs = new ArrayList<>();
    private volatile boolean perfDetailEnabled = true;
    /**
     * rtt is copied into every perf record; totalTrans is reported once and then reset to zero.
     */
    private volatile long rtt;
    private volatile long totalTrans;

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * A JSONException, for example from a NaN or infinite Double value, stops the loop, so the
     * entries after it are left out of the record.
     */
    private static void putParams(@NonNull JSONObject record, @NonNull Map<String, ?> map) {
        try {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                record.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "putParams2Record e=" + e.getMessage());
        }
    }

    private static void putValue(@NonNull JSONObject record, @NonNull String key, @Nullable Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "putParams2Record key=" + key + " value=" + value + " e=" + e.getMessage());
        }
    }

    /**
     * Null or empty strings add nothing; "42" is stored as 42, while "12.5" fails to parse, is
     * logged, and is left out.
     */
    private static void putIntValue(@NonNull JSONObject record, @NonNull String key, String strValue)
            throws JSONException {
        if (TextUtils.isEmpty(strValue)) {
            return;
        }
        try {
            record.put(key, Integer.parseInt(strValue));
        } catch (NumberFormatException e) {
            LogUtils.w(TAG, "putIntVal() NFE value=" + strValue);
        }
    }

    /**
     * "1.5" is stored as 1.5f; unparsable or empty strings are skipped the same way as in
     * putIntValue.
     */
    private static void putFloatValue(@NonNull JSONObject record, @NonNull String key, String strValue)
            throws JSONException {
        if (TextUtils.isEmpty(strValue)) {
            return;
        }
        try {
            record.put(key, Float.parseFloat(strValue));
        } catch (NumberFormatException e) {
            LogUtils.w(TAG, "putIntVal() NFE value=" + strValue);
        }
    }

    /**
     * ConcurrentHashMap throws on a null key or value; a repeated key overwrites the earlier value
     * for all later records.
     */
    public void addCommonParam(@NonNull String key, @NonNull Object val) {
        commonParams.put(key, val);
    }

    public void setSignatureKey(String signatureKey) {
        this.signatureKey = signatureKey;
    }

    /**
     * A second call replaces the queue but does not schedule again; the initial delay of 0 makes
     * the first flush run immediately.
     */
    @MainThread
    public void start(RequestQueue volleyQueue) {
        requestQueue = volleyQueue;

        if (reportTask == null) {
            LogUtils.i(TAG, "start() scheduleAtFixedRate");
            reportTask = ThreadManager.getCpuExecutor().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    flushRecords();
                }
            }, 0, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * cancel(false) lets a flush that is already running finish; one more flush is then queued so
     * that records added since the last tick are still sent.
     */
    @MainThread
    public void stop() {
        if (reportTask != null) {
            LogUtils.i(TAG, "stop() call cancel");
            if (!reportTask.cancel(false)) {
                LogUtils.w(TAG, "stop() cancel fail");
            }
            reportTask = null;

            ThreadManager.getCpuExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    flushRecords();
                }
            });
        }
    }

    /**
     * Takes the list and sets pendingLogs to null before sending, so each reportLog call below
     * sees null and posts instead of buffering the log again; once this has run, later logs are
     * sent directly.
     */
    public void flushLogs() {
        ArrayList<String>  logs;
        synchronized (logLock) {
            if (pendingLogs == null) {
                return;
            }
            logs = pendingLogs;
            pendingLogs = null;
        }
        if (logs != null && !logs.isEmpty()) {
            for (int i = 0; i < logs.size(); i++) {
                reportLog(logs.get(i));
            }
            logs.clear();
        }
    }

    // 开始缓存日志，直到调用 flushLogs 时再上报
    public void clearLogs() {
        // Any logs still buffered are discarded, not sent, and buffering starts again.
        synchronized (logLock) {
            pendingLogs = new ArrayList<String>();
        }
    }

    public void setDetailEnabled(boolean enable) {
        perfDetailEnabled = enable;
    }

    public void setRtt(long rtt) {
        this.rtt = rtt;
    }

    public void setTotalTrans(int totalTrans) {
        this.totalTrans = totalTrans;
    }

    /**
     * A null record or a full list returns false, and the record is dropped.
     */
    public boolean addRecord(JSONObject record) {
        if (record == null) {
            return false;
        }

        synchronized (recordLock) {
            int size = pendingRecords.size();
            if (size > MAX_PENDING_RECORDS) {
                LogUtils.e(TAG, "addRecord() fail. size=" + size);
                return false;
            }

            return pendingRecords.add(record);
        }
    }

    /**
     * Common params go in first, so a caller key equal to a common key or to the timestamp key
     * overrides it.
     */
    public boolean addKeyValueRecord(@NonNull String key, @NonNull Object val) {
        JSONObject record = new JSONObject();
        putParams(record, commonParams);
        putValue(record, ReportKeys.timestamp, System.currentTimeMillis());
        putValue(record, key, val);
        return addRecord(record);
    }

    public boolean addMapRecord(Map<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return false;
        }

        JSONObject record = new JSONObject();
        putParams(record, commonParams);
        putValue(record, ReportKeys.timestamp, System.currentTimeMillis());
        // The map entries are added last and so override same-named common params and the
        // timestamp.
        putParams(record, map);
        return addRecord(record);
    }

    public boolean addPerfRecord(PerfValue perfValue) {
        return addPerfRecordWithParams(perfValue, null);
    }

    /**
     * Here the order is reversed: params go in first and commonParams are written over them, so on
     * a shared key the common value wins.
     */
    public boolean addPerfRecordWithParams(PerfValue perfValue, Map<String, Object> params) {
        if (perfValue == null) {
            return false;
        }

        JSONObject record =  new JSONObject();
        if (params != null) {
            putParams(record, params);
        }

        putParams(record, commonParams);
        try {
            record.put(ReportKeys.timestamp, System.currentTimeMillis());
            putIntValue(record, ReportKeys.stunPingRequest, perfValue.stunPingRequest);
            putIntValue(record, ReportKeys.stunPingResponse, perfValue.stunPingResponse);
            putFloatValue(record, ReportKeys.cpu, perfValue.cpu);
            if (!TextUtils.isEmpty(perfValue.gpu)) {
                record.put(ReportKeys.gpu, perfValue.gpu);
            }
            putIntValue(record, ReportKeys.firstFrameToDecodedMs, perfValue.googFirstFrameReceivedToDecodedMs);

            // Zero or negative gateway and Baidu RTTs are omitted; signalStrength is left out only
            // when it is exactly 0, so negative readings are kept.
            if (perfValue.gatewayRtt > 0) {
                record.put(ReportKeys.gateRtt, perfValue.gatewayRtt);
            }

            if (perfValue.baiduRtt > 0) {
                record.put(ReportKeys.baiduRtt, perfValue.baiduRtt);
            }

            if (perfValue.signalStrength != 0) {
                record.put(ReportKeys.signalStrength, perfValue.signalStrength);
            }

            record.put(ReportKeys.loadCostTime, perfValue.loadCostTime);
            record.put(ReportKeys.inputDelay, perfValue.responseCost);
            // rtt comes from setRtt, while rawRtt is the value carried in this PerfValue.
            record.put(ReportKeys.rtt, rtt);
            record.put(ReportKeys.rawRtt, perfValue.rtt);

            // Reset after use, so a value set once appears only in the next perf record.
            if (totalTrans != 0) {
                record.put(ReportKeys.totalTrans, totalTrans);
                totalTrans = 0;
            }
            // When detail is disabled, only the summary fields above are sent.
            if (perfDetailEnabled) {
                record.put(ReportKeys.freezeCount, perfValue.freezeCount);
                record.put(ReportKeys.freezeDuration, perfValue.totalFreezesDuration);
                record.put(ReportKeys.freezeDurationLast10seconds, perfValue.freezeDuringLast10s);
                record.put(ReportKeys.frameDecoded, perfValue.framesDecoded);
                record.put(ReportKeys.frameDropped, perfValue.framesDropped);
                record.put(ReportKeys.frameReceived, perfValue.framesReceived);
                putIntValue(record, ReportKeys.jitterBuffer, perfValue.googJitterBufferMs);
                record.put(ReportKeys.fps, perfValue.getFps());
                // Multiplying by 1.0 stores the bitrate as a double.
                record.put(ReportKeys.bitRate, 1.0 * perfValue.bitrate);
                record.put(ReportKeys.nack, perfValue.nackCount);
                record.put(ReportKeys.packetReceived, perfValue.packetsReceived);
                record.put(ReportKeys.packetLost, perfValue.packetsLost);
                record.put(ReportKeys.videoPacketSent, perfValue.videoPacketsSent);
                record.put(ReportKeys.bytesReceived, perfValue.bytesReceived);
                record.put(ReportKeys.audioPacketLost, perfValue.audioPacketsLost);
                record.put(ReportKeys.audioPacketReceived, perfValue.audioPacketsReceived);
                record.put(ReportKeys.audioPacketSent, perfValue.audioPacketsSent);
                record.put(ReportKeys.codecName, perfValue.googCodecName);
                record.put(ReportKeys.codecImpl, perfValue.codecImplementationName);
                putIntValue(record, ReportKeys.interframeDelayMaxMs, perfValue.googInterframeDelayMax);
                putIntValue(record, ReportKeys.delay, perfValue.googCurrentDelayMs);
                putIntValue(record, ReportKeys.renderFrameRate, perfValue.googFrameRateOutput);
                putIntValue(record, ReportKeys.receiveFrameRate, perfValue.googFrameRateReceived);
                putIntValue(record, ReportKeys.decodedFrameRate, perfValue.googFrameRateDecoded);
                putIntValue(record, ReportKeys.targetDelay, perfValue.googTargetDelayMs);
                putIntValue(record, ReportKeys.decodeMs, perfValue.googDecodeMs);
                putIntValue(record, ReportKeys.maxDecodeMs, perfValue.googMaxDecodeMs);
                putIntValue(record, ReportKeys.renderDelayMs, perfValue.googRenderDelayMs);
                putIntValue(record, ReportKeys.minPlayoutDelayMs, perfValue.googMinPlayoutDelayMs);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "addRecord() perf ex=" + e.getMessage());
        }
        return addRecord(record);
    }

    /**
     * The unsynchronized null test skips the lock when buffering is off; the test is repeated
     * under the lock because flushLogs may null the list in between.
     */
    public void reportLog(final String  content) {
        boolean addFlag = false;
        if (pendingLogs != null) {
            synchronized (logLock) {
                if (pendingLogs != null) {
                    addFlag = true;
                    pendingLogs.add(content);
                }
            }
        }

        if (addFlag) {
            return;
        }

        // Direct path: each log becomes its own one-record bulk, built on the CPU executor.
        ThreadManager.getCpuExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long curTime = System.currentTimeMillis();
                    // Reads the common params at send time, so values added after the log was
                    // queued are used.
                    String requestId = (String) commonParams.get(ReportKeys.requestId);
                    String serverIp = (String) commonParams.get(ReportKeys.serverIp);
                    String userId = (String) commonParams.get(ReportKeys.userId);
                    String deviceId = (String) commonParams.get(ReportKeys.deviceId);
                    JSONObject record = new JSONObject();
                    record.put(ReportKeys.timestamp, curTime);
                    record.put(ReportKeys.requestId, requestId);
                    record.put(ReportKeys.serverIp, serverIp);
                    record.put(ReportKeys.deviceId, deviceId);
                    record.put(ReportKeys.userId, userId);
                    record.put("content", content);
                    JSONArray bulk = new JSONArray();
                    bulk.put(record);
                    reportBulk(LOG_TYPE, bulk, PropertyUtils.getQuickly("tcrsdk.metrics.log_url", LOG_REPORT_URL),
                            null);
                } catch (JSONException e) {
                    LogUtils.d(TAG, "put " + content + " failed:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Only the swap happens under the lock; building the JSON and enqueuing the request run
     * outside it, so addRecord is not blocked by network setup.
     */
    private void flushRecords() {
        ArrayList<JSONObject> records;
        synchronized (recordLock) {
            if (pendingRecords.size() == 0) {
                return;
            }
            records = pendingRecords;
            pendingRecords = new ArrayList<JSONObject>(MAX_PENDING_RECORDS);
        }
        JSONArray bulk = new JSONArray();
        for (JSONObject rc : records) {
            bulk.put(rc);
        }
        // The original list is passed along so that the error listener can re-queue its records.
        reportBulk(METRIC_TYPE, bulk, PropertyUtils.getQuickly("tcrsdk.metrics.metric_url", METRIC_REPORT_URL),
                records);
    }

    @WorkerThread
    private void reportBulk(int type, JSONArray value, String url, final ArrayList<JSONObject> records) {
        // Without a key the bulk is dropped, and metric records taken by flushRecords are not
        // re-queued.
        if (TextUtils.isEmpty(signatureKey)) {
            LogUtils.w(TAG, "doReport() mSignatureKey empty");
            return;
        }

        JSONObject contextMetrics = new JSONObject();
        try {
            if (type == METRIC_TYPE) { //metric type
                contextMetrics.put("metric", "cg_client_stat");
            } else {
                contextMetrics.put("metric", "cg_client_log");
            }
            contextMetrics.put("bulk", value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "doReport() e=" + e.getMessage());
        }

        final String content = contextMetrics.toString();
        StringBuilder serverAddr = new StringBuilder();
        serverAddr.append(url);
        // The signature covers the exact UTF-8 bytes that getBody returns, so the body and the
        // signed string must stay the same.
        serverAddr.append("?sig=").append(StringUtil.metricSig(content.getBytes(StandardCharsets.UTF_8), signatureKey));

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // code stays 0 when the response is not JSON or lacks "code", so such replies are
                // only warned about and count as success.
                int code = 0;
                try {
                    JSONObject jsonResp = new JSONObject(response);
                    code = jsonResp.getInt("code");
                } catch (JSONException e) {
                    LogUtils.w(TAG, "doReport() json error. response=" + response);
                }
                if (code != 0) {
                    LogUtils.e(TAG, "doReport() code error. response=" + response);
                }
            }
        };

        Response.ErrorListener  errorListener = new Response.ErrorListener () {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failed records are appended after any records added since the flush, so they are
                // sent again with the next tick.
                if (type == METRIC_TYPE) {
                    LogUtils.e(TAG, "report data failure:" + error + " msg=" + error.getMessage());
                    synchronized (recordLock) {
                        pendingRecords.addAll(records);
                    }
                } else {
                    LogUtils.v(TAG, "report log failure:" + error + " msg=" + error.getMessage());
                }
            }
        };

        // RedirectableRequest receives the queue, as well as being added to it below.
        RedirectableRequest request = new RedirectableRequest(requestQueue, Request.Method.POST, serverAddr.toString(),
                responseListener, errorListener) {
            @Override
            public byte[] getBody() {
                return content.getBytes(StandardCharsets.UTF_8);
            }
        };
        requestQueue.add(request);
    }

    /**
     * Not volatile; it is read and written only by start and stop, which are marked for the main
     * thread.
     */
    private ScheduledFuture<?> reportTask;
}
