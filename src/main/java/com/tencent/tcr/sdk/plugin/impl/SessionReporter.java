/*
 * Publishes session context to ReportManager as common parameters. reportClientInfo adds device,
 * build and network details taken from the SDK context, reportServerInfo adds the ids and
 * addresses of a ServerSession, and reportUserIp adds the user's IP and counts a game start.
 * logSessionInfo gathers an overlapping set of these values only to print them in one log entry.
 * Every add goes through ReportManager.getInstance(), and the class keeps no state of its own.
 */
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
        ReportManager.getInstance().addCommonParam(ReportKeys.pkgName, context.getApplicationInfo().packageName);
        ReportManager.getInstance().addCommonParam(ReportKeys.deviceId, SystemUtil.getDeviceId(context));
        // Numeric values are boxed as Long, so memory and core count are reported as numbers
        // rather than text.
        ReportManager.getInstance().addCommonParam(ReportKeys.memory, Long.valueOf(SystemUtil.getTotalMemoryInGb(context)));
        ReportManager.getInstance().addCommonParam(ReportKeys.networkOperator, NetUtils.getOperator(context));
        ReportManager.getInstance().addCommonParam(ReportKeys.version, BuildConfig.VERSION);
        // The platform key is given the sdkVersionCode constant from ReportKeys, not a value read
        // from the device.
        ReportManager.getInstance().addCommonParam(ReportKeys.platform, ReportKeys.sdkVersionCode);
        ReportManager.getInstance().addCommonParam(ReportKeys.buildTime, BuildConfig.BUILD_TIME);
        ReportManager.getInstance().addCommonParam(ReportKeys.commitHash, BuildConfig.GIT_COMMIT);
        ReportManager.getInstance().addCommonParam(ReportKeys.clientCpuCore, Long.valueOf(CpuUtils.getNumCores()));
        ReportManager.getInstance().addCommonParam(ReportKeys.brand, Build.BRAND);
        ReportManager.getInstance().addCommonParam(ReportKeys.model, Build.MODEL);
        ReportManager.getInstance().addCommonParam(ReportKeys.networkType, NetUtils.getNetworkState(context));
        ReportManager.getInstance().addCommonParam(ReportKeys.androidOsVersion, Build.VERSION.RELEASE);
        // Reads ro.board.platform and uses Build.BOARD when the property yields nothing.
        String boardPlatform = PropertyUtils.getQuickly("ro.board.platform", Build.BOARD);
        // Skipped when the property and the Build.BOARD fallback are both empty. After this check,
        // requireNonNull always passes.
        if (!TextUtils.isEmpty(boardPlatform)) {
            ReportManager.getInstance().addCommonParam(ReportKeys.clientCpu, Objects.requireNonNull(boardPlatform));
        }
    }

    /**
     * The server and OC addresses come through getters, whereas logSessionInfo reads serverIp as a
     * field.
     */
    public static void reportServerInfo(@NonNull ServerSession session) {
        ReportManager.getInstance().addCommonParam(ReportKeys.ocIp, session.getOcIp());
        ReportManager.getInstance().addCommonParam(ReportKeys.serverIp, session.getServerIp());
        ReportManager.getInstance().addCommonParam(ReportKeys.userId, session.userID);
        ReportManager.getInstance().addCommonParam(ReportKeys.region, session.region);
        ReportManager.getInstance().addCommonParam(ReportKeys.requestId, session.requestID);
        ReportManager.getInstance().addCommonParam(ReportKeys.instanceType, session.instanceType);
        ReportManager.getInstance().addCommonParam(ReportKeys.serverVersion, session.serverVersion);
        // Null host id and distance are sent as empty strings rather than null.
        ReportManager.getInstance().addCommonParam(ReportKeys.hostUserId, session.hostUserID == null ? "" : session.hostUserID);
        ReportManager.getInstance().addCommonParam(ReportKeys.userDistance, session.userDistance == null ? "" : session.userDistance);
        // A null gameID is reported as an empty string.
        ReportManager.getInstance().addCommonParam(ReportKeys.gameId, session.gameID == null ? "" : session.gameID);
        // Declared as Object so it can hold either the empty string or a boxed Long. For example,
        // appId 0 stays "" and appId 5 is sent as the Long 5.
        Object appId = "";
        // An appId of 0 or less is reported as an empty string instead of a number.
        if (session.appId > 0) {
            appId = Long.valueOf(session.appId);
        }
        ReportManager.getInstance().addCommonParam(ReportKeys.appId, appId);
    }

    /**
     * A null userIp is reported as an empty string rather than null.
     */
    public static void reportUserIp(String userIp) {
        // Also records one game_start event each time it is called.
        ReportManager.getInstance().addCommonParam(ReportKeys.userIp, userIp == null ? "" : userIp);
        ReportManager.getInstance().addKeyValueRecord(ReportKeys.gameStart, 1L);
    }

    /**
     * Only writes to the log; nothing here reaches ReportManager.
     */
    public static void logSessionInfo(@NonNull ServerSession session) {
        Context context = TcrSdk.getInstance().getContext();
        // Reads the package name through the application context, while reportClientInfo reads it
        // from the SDK context directly.
        String pkgName = context.getApplicationContext().getApplicationInfo().packageName;
        String deviceId = SystemUtil.getDeviceId(context);
        // Memory is turned into text here because it is only joined into the log string.
        String memory = String.valueOf(SystemUtil.getTotalMemoryInGb(context));
        String operator = NetUtils.getOperator(context);
        String net = NetUtils.getNetworkState(context);
        // Everything goes into one info log entry under the session's tag, one key and value per
        // line.
        LogUtils.i(TcrSessionImpl.TAG, "server_ip:" + session.serverIp + "\nregion:" + session.region + "\nrequest_id:" + session.requestID + "\nuser_id:" + session.userID + "\nserver_version:" + session.serverVersion + "\nversion:" + BuildConfig.VERSION + "\nbuild:" + BuildConfig.BUILD_TIME + "\ncommit:" + BuildConfig.GIT_COMMIT + "\npkg:" + pkgName + "\ndevice_id:" + deviceId + "\nclient_cpu:" + PropertyUtils.getQuickly("ro.board.platform", Build.BOARD) + "\nclient_cpu_core:" + CpuUtils.getNumCores() + "\nbrand:" + Build.BRAND + "\nmodel:" + Build.MODEL + "\ntotalMemInGb:" + memory + "\noperator:" + operator + "\nnet:" + net);
    }
}
