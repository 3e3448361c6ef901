/*
 * Holds process-wide SDK state: one lazily created instance records the app context, a user
 * identity, the first-launch time, the update directory, the download task id and URL, and a
 * Volley request queue. initConfig copies values from MicroConfig.SETTINGS into static
 * MicroConstant fields. init then reads several of those fields (game id, app version, hot-update
 * flag, patch and APK URLs). If init runs before initConfig, it copies whatever those fields held
 * at that moment.
 */
package com.tencent.tcr.micro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tencent.tcr.micro.sdk.constant.MicroConstant;
import com.tencent.tcr.micro.sdk.report.MicroReport;
import com.tencent.tcr.micro.sdk.utils.DownloadUtils;
import com.tencent.tcr.micro.sdk.utils.MicroUtils;
import com.tencent.tcr.micro.sdk.utils.SharedPreferenceUtils;
import com.tencent.tcr.micro.sdk.utils.StringUtils;
import com.tencent.tcr.micro.updatesdk.config.MicroConfig;
import com.tencent.tcr.utils.NetUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

public class MicroContext {
    private static final String TAG = "MicroContext";

    /**
     * Set on the first call to init; any later call returns early, so the instance fields are
     * filled once per process.
     */
    private static volatile boolean sInited = false;

    private MicroContext() {
    }

    public static MicroContext getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is built
     * lazily, and the JVM's class-initialisation rules give a single instance without locking.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final MicroContext INSTANCE = new MicroContext();
    }

    /**
     * Every call overwrites the report parameters with current values. It reads mUserId and
     * mContext, so it must run after init has assigned them.
     */
    private void initCommonParam() {
        Log.i(TAG, "initCommonParam: ");
        MicroReport.getInstance().setCommonParam("user_id", mUserId);
        MicroReport.getInstance().setCommonParam("game_id", MicroConstant.GAME_ID);
        MicroReport.getInstance().setCommonParam("package", mContext.getPackageName());
        // The patch URL and this "patch" label are chosen by the same HOT_UPDATE flag as the
        // download URL in init, so the report label matches the URL in use.
        MicroReport.getInstance().setCommonParam("update_type", MicroConstant.HOT_UPDATE ? "patch" : "apk");
        MicroReport.getInstance().setCommonParam("app_version", MicroConstant.APP_VERSION);
        MicroReport.getInstance().setCommonParam("sdk_version", "3.0.3");
        MicroReport.getInstance().setCommonParam("brand", Build.BRAND);
        MicroReport.getInstance().setCommonParam("model", Build.MODEL);
        MicroReport.getInstance().setCommonParam("os_version", Build.VERSION.RELEASE);
        MicroReport.getInstance().setCommonParam("network_type", NetUtils.getNetworkState(mContext));
        MicroReport.getInstance().setCommonParam("network_operator", NetUtils.getOperator(mContext));
    }

    private void initBugly(@NonNull final Context context) {
        Log.d(TAG, "initBugly: ");
        // Record the version of sdk for bugly
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        // Writes only when the stored value differs from the current version string, so repeated
        // launches on the same version skip the disk write.
        String info = sharedPreferences.getString("db9648ac91", null);
        if (!"3.0.3".equals(info)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("db9648ac91", "3.0.3");
            editor.apply();
        }
    }

    private Context mContext;
    private String mUserId;
    private long mFirstOpenAppTime;
    private String mSavedUpdateFilePath;
    private RequestQueue mRequestQueue;
    private long mDownloadTaskId;
    private String mDownloadUrl;

    public Context getContext() {
        return mContext;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public void init(Context context) {
        // The flag is set before any setup work, so if a later step throws, another call still
        // returns early and leaves the fields half-filled.
        if(sInited) {
            Log.i(TAG, "already init, return");
            return;
        }
        sInited = true;
        // version name, version code, build time, source revision
        Log.i(TAG, String.format("init micro version %s.%s(%s)(%s)", "3.0.3", "232",
                "20230718_1701", "0e4296848"));
        initBugly(context.getApplicationContext());
        // The application context is kept rather than the caller's, so a short-lived Activity
        // passed in is not held by this singleton.
        mContext = context.getApplicationContext();
        mUserId = MicroUtils.getIdentity(context);
        mSavedUpdateFilePath = context.getExternalFilesDir(null) + File.separator + "update";
        // Restores any download task id saved by setDownloadTaskId in an earlier run.
        mDownloadTaskId = DownloadUtils.getDownloadTask(context);
        mDownloadUrl = MicroConstant.HOT_UPDATE ? MicroConstant.PATCH_URL : MicroConstant.APK_URL;

        // -1 means no time has been saved yet. On the first launch the current time is stored, and
        // later launches return that stored time unchanged.
        long firstOpenAppTime = SharedPreferenceUtils.get(context, "first_open_app_time", -1L);
        mFirstOpenAppTime = firstOpenAppTime;
        if (firstOpenAppTime == -1L) {
            mFirstOpenAppTime = System.currentTimeMillis();
            SharedPreferenceUtils.put(context, "first_open_app_time", mFirstOpenAppTime);
        }

        initCommonParam();
        // getRequestQueue returns null until this line has run.
        mRequestQueue = Volley.newRequestQueue(context);

        // The common parameters set just above are expected to accompany this single event code.
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("event_code", "micro_start");
        MicroReport.getInstance().report(params);
    }

    public void initConfig(String app_version, String gameParas) {
        Log.i(TAG, "initConfig: " + app_version);
        // A null or empty gameParas leaves GAME_PARAS unchanged. A non-Base64 value throws before
        // the app version or any setting is applied.
        if (!TextUtils.isEmpty(gameParas)) {
            if (StringUtils.checkForEncodeBase64(gameParas)) {
                MicroConstant.GAME_PARAS = gameParas;
            } else {
                throw new IllegalArgumentException("GameParas parameters must be Base64 encoded");
            }
        }

        initConfig(app_version);
    }

    public void initConfig(String app_version) {
        MicroConstant.APP_VERSION = app_version;
        MicroConstant.GAME_ID = MicroConfig.SETTINGS.get("game_id");
        MicroConstant.PATCH_URL = MicroConfig.SETTINGS.get("patch_url");
        MicroConstant.APK_URL = MicroConfig.SETTINGS.get("apk_url");
        // Boolean.parseBoolean yields true only for "true", ignoring case. A missing key or any
        // other text gives false.
        MicroConstant.HOT_UPDATE = MicroConfig.SETTINGS.get("hot_update") != null &&
                Boolean.parseBoolean(MicroConfig.SETTINGS.get("hot_update"));
        MicroConstant.SUPPORT_DISPLAY_CUTOUTS = MicroConfig.SETTINGS.get("support_display_cutouts") != null &&
                Boolean.parseBoolean(MicroConfig.SETTINGS.get("support_display_cutouts"));
        // A missing key falls back to the default, so an absent "port" gives 6666 and "7000" gives
        // 7000. A non-numeric value throws NumberFormatException, and every field after this one
        // keeps its earlier value.
        MicroConstant.PORT = MicroConfig.SETTINGS.get("port") == null ?
                6666 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("port")));
        MicroConstant.DOWNLOAD_SPEED_LOW = MicroConfig.SETTINGS.get("download_speed_low") == null ?
                256 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("download_speed_low")));
        MicroConstant.DOWNLOAD_SPEED_MIDDLE = MicroConfig.SETTINGS.get("download_speed_middle") == null ?
                512 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("download_speed_middle")));
        MicroConstant.DOWNLOAD_SPEED_HIGH = MicroConfig.SETTINGS.get("download_speed_high") == null ?
                1024 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("download_speed_high")));
        MicroConstant.BITRATE_LOWER_LIMIT = MicroConfig.SETTINGS.get("bitrate_lower_limit") == null ?
                1000 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("bitrate_lower_limit")));
        MicroConstant.BITRATE_UPPER_LIMIT_LOW = MicroConfig.SETTINGS.get("bitrate_upper_limit_low") == null ?
                2000 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("bitrate_upper_limit_low")));
        MicroConstant.BITRATE_UPPER_LIMIT_MIDDLE = MicroConfig.SETTINGS.get("bitrate_upper_limit_middle") == null ?
                5000 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("bitrate_upper_limit_middle")));
        MicroConstant.BITRATE_UPPER_LIMIT_HIGH = MicroConfig.SETTINGS.get("bitrate_upper_limit_high") == null ?
                8000 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("bitrate_upper_limit_high")));
        MicroConstant.FPS = MicroConfig.SETTINGS.get("fps") == null ?
                60 :
                Integer.parseInt(Objects.requireNonNull(MicroConfig.SETTINGS.get("fps")));
        // Read as a long; a missing key gives 60000.
        MicroConstant.IDLE_THRESHOLD = MicroConfig.SETTINGS.get("idle_threshold") == null ?
                60000L :
                Long.parseLong(Objects.requireNonNull(MicroConfig.SETTINGS.get("idle_threshold")));
    }

    public String getUserId() {
        return mUserId;
    }

    public long getFirstOpenAppTime() {
        return mFirstOpenAppTime;
    }

    public String getSavedUpdateFilePath() {
        return mSavedUpdateFilePath;
    }

    public long getDownloadTaskId() {
        return mDownloadTaskId;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * The id is saved to storage before the field is updated, so init in a later process reads the
     * same id back. This uses mContext, so it needs init to have run first.
     */
    public void setDownloadTaskId(long downloadTaskId) {
        DownloadUtils.setDownloadTask(mContext, downloadTaskId);
        mDownloadTaskId = downloadTaskId;
    }
}
