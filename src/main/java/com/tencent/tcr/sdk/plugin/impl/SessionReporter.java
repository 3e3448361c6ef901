package com.tencent.tcr.sdk.plugin.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.component.utils.CpuUtils;
import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.sdk.BuildConfig;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.constant.ReportKeys;
import com.tencent.tcr.sdk.plugin.manager.ReportManager;
import com.tencent.tcr.utils.NetUtils;
import com.tencent.tcr.utils.SystemUtil;

import java.util.Objects;

/**
 * Fills the common parameters that ReportManager attaches to reports. The client and server
 * methods add separate sets.
 */
public class SessionReporter {
    /**
     * Needs the SDK context to be set, because it is dereferenced at once.
     */
    public static void reportClientInfo() {
        Context context = TcrSdk.getInstance().getContext();
        ReportManager.getInstance().addCommonParam("pkg_name", context.getApplicationInfo().packageName);
        ReportManager.getInstance().addCommonParam("device_id", SystemUtil.getDeviceId(context));
        ReportManager.getInstance().addCommonParam("memory", Long.valueOf(SystemUtil.getTotalMemoryInGb(context)));
        ReportManager.getInstance().addCommonParam("network_operator", NetUtils.getOperator(context));
        ReportManager.getInstance().addCommonParam("version", BuildConfig.VERSION);
        ReportManager.getInstance().addCommonParam("platform", ReportKeys.sdkVersionCode);
        ReportManager.getInstance().addCommonParam("build_time", BuildConfig.BUILD_TIME);
        ReportManager.getInstance().addCommonParam("commit_hash", BuildConfig.GIT_COMMIT);
        ReportManager.getInstance().addCommonParam("client_cpu_core", Long.valueOf(CpuUtils.getNumCores()));
        ReportManager.getInstance().addCommonParam("brand", Build.BRAND);
        ReportManager.getInstance().addCommonParam("model", Build.MODEL);
        ReportManager.getInstance().addCommonParam("network_type", NetUtils.getNetworkState(context));
        ReportManager.getInstance().addCommonParam("android_os_version", Build.VERSION.RELEASE);
        String boardPlatform = PropertyUtils.getQuickly("ro.board.platform", Build.BOARD);
        // Skipped when the property and the Build.BOARD fallback are both empty. After this check,
        // requireNonNull always passes.
        if (!TextUtils.isEmpty(boardPlatform)) {
            ReportManager.getInstance().addCommonParam("client_cpu", Objects.requireNonNull(boardPlatform));
        }
    }

    public static void reportServerInfo(@NonNull ServerSession session) {
        ReportManager.getInstance().addCommonParam("oc_ip", session.getOcIp());
        ReportManager.getInstance().addCommonParam("server_ip", session.getServerIp());
        ReportManager.getInstance().addCommonParam("user_id", session.userID);
        ReportManager.getInstance().addCommonParam("region", session.region);
        ReportManager.getInstance().addCommonParam("request_id", session.requestID);
        ReportManager.getInstance().addCommonParam("instance_type", session.instanceType);
        ReportManager.getInstance().addCommonParam("server_version", session.serverVersion);
        // Null host id and distance are sent as empty strings rather than null.
        ReportManager.getInstance().addCommonParam("host_user_id", session.hostUserID == null ? "" : session.hostUserID);
        ReportManager.getInstance().addCommonParam("user_distance", session.userDistance == null ? "" : session.userDistance);
        // A null gameID is reported as an empty string.
        ReportManager.getInstance().addCommonParam("game_id", session.gameID == null ? "" : session.gameID);
        Object appId = "";
        // An appId of 0 or less is reported as an empty string instead of a number.
        if (session.appId > 0) {
            appId = Long.valueOf(session.appId);
        }
        ReportManager.getInstance().addCommonParam("app_id", appId);
    }

    public static void reportUserIp(String userIp) {
        // Also records one game_start event each time it is called.
        ReportManager.getInstance().addCommonParam("user_ip", userIp == null ? "" : userIp);
        ReportManager.getInstance().addKeyValueRecord("game_start", 1L);
    }

    /**
     * Only writes to the log; nothing here reaches ReportManager.
     */
    public static void logSessionInfo(@NonNull ServerSession session) {
        Context context = TcrSdk.getInstance().getContext();
        String pkgName = context.getApplicationContext().getApplicationInfo().packageName;
        String deviceId = SystemUtil.getDeviceId(context);
        String memory = String.valueOf(SystemUtil.getTotalMemoryInGb(context));
        String operator = NetUtils.getOperator(context);
        String net = NetUtils.getNetworkState(context);
        LogUtils.i(TcrSessionImpl.TAG, "server_ip:" + session.serverIp + "\nregion:" + session.region + "\nrequest_id:" + session.requestID + "\nuser_id:" + session.userID + "\nserver_version:" + session.serverVersion + "\nversion:" + BuildConfig.VERSION + "\nbuild:" + BuildConfig.BUILD_TIME + "\ncommit:" + BuildConfig.GIT_COMMIT + "\npkg:" + pkgName + "\ndevice_id:" + deviceId + "\nclient_cpu:" + PropertyUtils.getQuickly("ro.board.platform", Build.BOARD) + "\nclient_cpu_core:" + CpuUtils.getNumCores() + "\nbrand:" + Build.BRAND + "\nmodel:" + Build.MODEL + "\ntotalMemInGb:" + memory + "\noperator:" + operator + "\nnet:" + net);
    }
}
