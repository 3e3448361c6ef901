/*
 * Process-wide singleton that turns an event map into a JSON POST. Common parameters are held
 * under the instance lock; report takes a copy of them, lays the event's keys over the copy, logs
 * the result and hands it to the Volley queue, whose listeners only log the outcome.
 */
package com.tencent.tcr.micro.sdk.report;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tencent.tcr.micro.sdk.MicroContext;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Report of the micro SDK's events. The common parameters set by setCommonParam go with every event
 * given to report. Each event is logged, and posted as one JSON object to the setting
 * "report_url" when that is set and MicroContext has its request queue.
 */
public class MicroReport {
    private static final String TAG = "MicroReport";

    private static final MicroReport INSTANCE = new MicroReport();

    /**
     * Insertion order is kept, so common keys appear in the JSON in the order they were first set.
     */
    private final Map<String, Object> mCommonParams = new LinkedHashMap<>();

    private MicroReport() {
    }

    public static MicroReport getInstance() {
        return INSTANCE;
    }

    /**
     * Sets a common parameter; a later call with the same key replaces the value.
     */
    public synchronized void setCommonParam(String key, Object value) {
        mCommonParams.put(key, value);
    }

    /**
     * Reports one event: its keys (event_code and its values) over the common parameters.
     */
    public void report(Map<String, Object> event) {
        Map<String, Object> params;
        synchronized (this) {
            // Copying under the lock lets report build the body without holding the lock while
            // other threads call setCommonParam.
            params = new LinkedHashMap<>(mCommonParams);
        }
        // Event keys win: a key present in both maps takes the event's value.
        params.putAll(event);
        JSONObject body = new JSONObject(params);
        Log.i(TAG, "report: " + body);
        String url = MicroConfig.SETTINGS.get("report_url");
        RequestQueue queue = MicroContext.getInstance().getRequestQueue();
        // Without a URL or a queue the event is only logged; it is neither sent nor kept for
        // later.
        if (url == null || queue == null) {
            return;
        }
        queue.add(new JsonObjectRequest(Request.Method.POST, url, body,
                response -> Log.d(TAG, "report sent: " + event.get("event_code")),
                error -> Log.w(TAG, "report failed: " + event.get("event_code") + " " + error)));
    }
}
