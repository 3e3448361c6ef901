/*
 * Static entry points for the SDK plugin. init reports client info, builds the shared Volley
 * request queue and initialises PrefManager, and the two factories wrap construction of
 * TcrRenderViewImpl and TcrSessionImpl.
 */
package com.tencent.tcr.sdk.plugin.impl;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.component.utils.LogUtils;
import com.tencent.tcr.sdk.api.TcrRenderView;
import com.tencent.tcr.sdk.api.TcrRenderViewType;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.config.TcrSessionConfig;
import com.tencent.tcr.sdk.plugin.manager.PrefManager;

public class TcrSdkPlugin {


    private static final String TAG = "TcrSdkPlugin";

    /**
     * Null until init runs, so getRequestQueue returns null if it is called before init.
     */
    private static RequestQueue mRequestQueue;

    public static void init(Context context) {
        LogUtils.d(TAG, "init");

        SessionReporter.reportClientInfo();

        // Using the application context keeps this long-lived queue from holding on to an
        // Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // 初始化
        PrefManager.getInstance().init(context);
    }

    public static TcrRenderView createTcrRenderView(Context context, TcrSession tcrSession, TcrRenderViewType tcrRenderViewType) {
        return new TcrRenderViewImpl(context, tcrRenderViewType, tcrSession);
    }

    /**
     * Create Session.
     */
    public static TcrSession createTcrSession(TcrSessionConfig tcrSessionConfig, String soPath) {
        return new TcrSessionImpl(tcrSessionConfig, soPath);
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
