/*
 * Runs the update flow for the SDK: it downloads an update file with the Aria download library,
 * either applies it as a hot patch through TinkerManager or hands it off for APK install, and can
 * restart the app after stopping the cloud game. Aria and TinkerManager report back through the
 * listener fields, which set mCurrentStatus, write flags to shared preferences, send report events
 * and forward to the single MicroHotUpdateListener. Deferred work (patch apply, install, restart,
 * speed checks, stall checks) goes through a main-looper Handler as what-codes. init must run
 * before any other method, because mContext and mHandler stay null until then.
 */
package com.tencent.tcr.micro.sdk.biz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadTaskListener;
import com.arialyy.aria.core.download.target.HttpBuilderTarget;
import com.arialyy.aria.core.download.target.HttpNormalTarget;
import com.arialyy.aria.core.task.DownloadTask;
import com.tencent.tcr.micro.sdk.MicroContext;
import com.tencent.tcr.micro.sdk.constant.MicroConstant;
import com.tencent.tcr.micro.sdk.data.Response;
import com.tencent.tcr.micro.sdk.data.StopGameRequest;
import com.tencent.tcr.micro.sdk.report.MicroReport;
import com.tencent.tcr.micro.sdk.utils.DownloadUtils;
import com.tencent.tcr.micro.sdk.utils.FileUtils;
import com.tencent.tcr.micro.sdk.utils.MicroUtils;
import com.tencent.tcr.micro.sdk.utils.SharedPreferenceUtils;
import com.tencent.tcr.micro.sdk.utils.ThreadUtils;
import com.tencent.tcr.micro.updatesdk.TinkerManager;
import com.tencent.tcr.micro.updatesdk.TinkerReport;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton holding the shared state that download callbacks, handler messages and
 * public methods all read and write: status, last progress, start time and callback.
 */
public class MicroHotUpdateBiz {

    private static final String TAG = "MicroHotUpdateBiz";

    /**
     * Handler what-codes; each is handled by one case in HotUpdateHandler.handleMessage.
     */
    public static final int INSTALL_APK = 111;
    public static final int RESTART = 222;
    public static final int APPLY_PATCH = 333;
    public static final int CHECK_NETWORK_CONDITION = 444;
    public static final int CHECK_DOWNLOAD_STATUS = 555;

    /**
     * Static guard, so a second init call never registers the listeners or creates the handler
     * again.
     */
    private static volatile boolean sInited = false;

    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    private Handler mHandler;
    // 0 空闲, 1 下载中, 2 下载成功, 3 下载失败, 4 打补丁中, 5 补丁成功, 6 补丁失败, 7 安装中
    private volatile int mCurrentStatus;

    /**
     * Last reported download progress, capped at the file size; the stall check compares it with a
     * snapshot taken 60 seconds earlier.
     */
    private long mCurrentDownloadSize;

    /**
     * Single receiver of all progress events; it may be null, so every call site checks it first.
     */
    private MicroHotUpdateListener mCallback;

    /**
     * Set when a task starts and used in onTaskComplete to report the download time in whole
     * seconds.
     */
    private long mDownloadStartTime;

    private MicroHotUpdateBiz() {

    }

    public static MicroHotUpdateBiz getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built only when getInstance first touches this class, and JVM
     * class initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final MicroHotUpdateBiz INSTANCE = new MicroHotUpdateBiz();
    }

    public void init(@NonNull Context context) {
        if (sInited) {
            Log.i(TAG, "already init, return");
            return;
        }
        Log.i(TAG, "init: ");
        sInited = true;
        // Keeps only the application context, because the singleton outlives any Activity that
        // calls init.
        mContext = context.getApplicationContext();
        // Bound to the main looper, so every delayed action and the callbacks it fires run on the
        // main thread.
        mHandler = new HotUpdateHandler(Looper.getMainLooper());
        // 处理热更适配初始化
        TinkerManager.getInstance().setTinkerListener(mHotUpdateListener);
        TinkerManager.getInstance().setTinkerReport(mHotUpdateReporter);
        // 处理apk更新下载初始化
        Aria.init(context);
        // Registering here lets the listener receive events for tasks created or resumed later by
        // startDownload and resumeDownload.
        Aria.download(mDownloadTaskListener).register();
    }

    public void setDownloadSpeed(int speed) {
        Log.i(TAG, "setDownloadSpeed: " + speed);
        Aria.download(mDownloadTaskListener).setMaxSpeed(speed);
    }

    /**
     * 处理热更新类
     */
    private final TinkerManager.TinkerListener mHotUpdateListener = new TinkerManager.TinkerListener() {
        @Override
        public void onPatchStart() {
        }

        @Override
        public void onApplySuccess(String patchVersion) {
            Log.d(TAG, "onApplySuccess: ");
            Map<String, Object> parameters = new HashMap<>(4);
            parameters.put("event_code", "patch_success");
            // Seconds since first app open, for example 90500 ms elapsed gives 90 after long
            // division.
            parameters.put("event_value_int", (System.currentTimeMillis() - MicroContext.getInstance().getFirstOpenAppTime()) / 1000);
            MicroReport.getInstance().report(parameters);
            // Status 5 ends the flow started by APPLY_PATCH, which had set status 4 before
            // applying on the IO thread.
            mCurrentStatus = 5;
            if (mCallback != null) {
                mCallback.onPatchSuccess();
            }
            SharedPreferenceUtils.put(mContext, "patch_success", true);
            // Resets the persisted download flag from 2 to -1, so the next startDownload downloads
            // again instead of re-applying an already applied patch.
            SharedPreferenceUtils.put(mContext, "patch_download_success", -1);
        }

        @Override
        public void onApplyFailure(String msg) {
            Log.d(TAG, "onApplyFailure: ");
            Map<String, Object> parameters = new HashMap<>(4);
            parameters.put("event_code", "patch_failed");
            parameters.put("event_value_int", (System.currentTimeMillis() - MicroContext.getInstance().getFirstOpenAppTime()) / 1000);
            parameters.put("event_value_string", msg);
            MicroReport.getInstance().report(parameters);
            // No preference is cleared on failure, so patch_download_success stays at 2 and a
            // later startDownload schedules APPLY_PATCH again.
            mCurrentStatus = 6;
            if (mCallback != null) {
                mCallback.onPatchFailed(msg);
            }
        }
    };

    /**
     * Only logs the stage or message it receives; it drives no state.
     */
    private final TinkerReport.Reporter mHotUpdateReporter = new TinkerReport.Reporter() {

        @Override
        public void onReport(int currentStage) {
            Log.i(TAG, "onReport: currentStage=" + currentStage);
        }

        @Override
        public void onReport(String msg) {
            Log.i(TAG, "onReport: " + msg);
        }
    };

    /**
     * 处理apk更新下载类
     */
    private final DownloadTaskListener mDownloadTaskListener = new DownloadTaskListener() {

        /**
         * 在任务队列中等待执行
         */
        @Override
        public void onWait(DownloadTask task) {
            Log.i(TAG, "onWait: ");
        }

        @Override
        public void onPre(DownloadTask task) {
            Log.i(TAG, "onPre: ");
        }

        @Override
        public void onTaskPre(DownloadTask task) {
            Log.i(TAG, "onTaskPre: ");
        }

        @Override
        public void onTaskResume(DownloadTask task) {
            Log.i(TAG, "download resume: ");
        }

        @Override
        public void onTaskStart(DownloadTask downloadTask) {
            Log.i(TAG, "download start: " + downloadTask.getDownloadUrl());
            Map<String, Object> parameters = new HashMap<>(4);
            parameters.put("event_code", "download_start");
            MicroReport.getInstance().report(parameters);
            mDownloadStartTime = System.currentTimeMillis();
            if (mCallback != null) {
                mCallback.onDownloadStart();
            }
        }

        @Override
        public void onTaskStop(DownloadTask task) {
            Log.i(TAG, "onTaskStop: ");
        }

        @Override
        public void onTaskCancel(DownloadTask task) {
            Log.i(TAG, "onTaskCancel: ");
        }

        @Override
        public void onTaskFail(DownloadTask task, Exception e) {
            Log.e(TAG, "download failed: " + (e != null ? e.getMessage() : "UNKNOWN"));
            // Status 3 is one of the two states, along with 0, in which startDownload accepts a
            // new attempt.
            mCurrentStatus = 3;
            if (mCallback != null) {
                mCallback.onDownloadFailed(e);
            }

            // Deletes the partial file and clears the stored task id, so the next startDownload
            // creates a fresh task rather than resuming this one.
            FileUtils.deleteFile(MicroContext.getInstance().getSavedUpdateFilePath());
            MicroContext.getInstance().setDownloadTaskId(-1);

            Map<String, Object> parameters = new HashMap<>(4);
            parameters.put("event_code", "download_failed");
            parameters.put("event_value_string", (e != null ? e.getMessage() : "UNKNOWN"));
            MicroReport.getInstance().report(parameters);
        }

        @Override
        public void onTaskComplete(DownloadTask task) {
            Log.i(TAG, "download complete: ");
            Map<String, Object> parameters = new HashMap<>(4);
            parameters.put("event_code", "download_success");
            parameters.put("event_value_int", (System.currentTimeMillis() - mDownloadStartTime) / 1000);
            MicroReport.getInstance().report(parameters);
            mCurrentStatus = 2;
            if (mCallback != null) {
                mCallback.onDownloadSuccess();
            }
            // The MicroConstant.HOT_UPDATE switch decides which persisted flag records the
            // finished file; startDownload checks the APK flag before the patch flag and skips the
            // download when either equals 2.
            if (MicroConstant.HOT_UPDATE) {
                // 下载完成，执行热更新
                mHandler.sendEmptyMessage(APPLY_PATCH);
                SharedPreferenceUtils.put(mContext, "patch_download_success", 2);
            } else {
                SharedPreferenceUtils.put(mContext, "apk_download_success", 2);
            }
            // The task is finished, so clearing its id makes a later startDownload create a new
            // task.
            MicroContext.getInstance().setDownloadTaskId(-1L);
        }

        @Override
        public void onTaskRunning(DownloadTask downloadTask) {
            Log.i(TAG, "download running: " + downloadTask.getPercent() + ", " + downloadTask.getSpeed() / 1024 + "kb/s");
            // Every progress tick puts the status back to 1 (downloading); checkNetWorkCondition
            // and the stall check act only in that state.
            mCurrentStatus = 1;
            mCurrentDownloadSize = downloadTask.getCurrentProgress();
            // Caps progress at the file size, for example 10,500,000 reported against 10,000,000
            // is passed on as 10,000,000.
            if (mCurrentDownloadSize > downloadTask.getFileSize()) {
                mCurrentDownloadSize = downloadTask.getFileSize();
            }
            if (mCallback != null) {
                mCallback.onDownloadRunning(downloadTask.getPercent(), mCurrentDownloadSize, downloadTask.getFileSize());
            }
        }

        @Override
        public void onNoSupportBreakPoint(DownloadTask task) {
            Log.i(TAG, "onNoSupportBreakPoint: ");
        }
    };

    /**
     * Picks a speed cap from the packet-loss and network-speed grades, checking the worse cases
     * first. For example, little packet loss with a BAD network grade still gives
     * DOWNLOAD_SPEED_LOW, because the first branch accepts either condition. It then resets the
     * shared packet-loss counter to 0, so the next check grades only new losses.
     */
    private void setLimitDownloadSpeed(long currentNetSpeed) {
        Log.d(TAG, "getPacketLostCountInFiveSecond: " + MicroCloudGameBiz.getInstance().getPacketLostCountInTenSecond());
        int currentPacketLostSituation = DownloadUtils.getCurrentPacketLostSituation(MicroCloudGameBiz.getInstance().getPacketLostCountInTenSecond());
        int currentNetSpeedSituation = DownloadUtils.getCurrentNetworkQuality(currentNetSpeed);
        int maxDownloadSpeed;
        Log.i(TAG, "currentPacketLostSituation: " + currentPacketLostSituation + " currentNetworkQuality: " + currentNetSpeedSituation);
        if (currentPacketLostSituation == DownloadUtils.PACKET_LOST_MANY || currentNetSpeedSituation == DownloadUtils.NETWORK_CONDITION_BAD) {
            maxDownloadSpeed = MicroConstant.DOWNLOAD_SPEED_LOW;
        } else if (currentPacketLostSituation == DownloadUtils.PACKET_LOST_LITTLE || currentNetSpeedSituation == DownloadUtils.NETWORK_CONDITION_OK) {
            maxDownloadSpeed = MicroConstant.DOWNLOAD_SPEED_MIDDLE;
        } else {
            maxDownloadSpeed = MicroConstant.DOWNLOAD_SPEED_HIGH;
        }
        Log.i(TAG, "setLimitDownloadSpeed: " + maxDownloadSpeed + "kb/s");
        setDownloadSpeed(maxDownloadSpeed);
        MicroCloudGameBiz.getInstance().setPacketLostCountInTenSecond(0);
    }

    /**
     * 执行apk更新下载
     */
    public void startDownload() {
        // A file already marked as downloaded is reused; nothing is fetched and only the success
        // callback fires.
        if (SharedPreferenceUtils.get(mContext, "apk_download_success", -1) == 2) {
            Log.d(TAG, "queryUpdate: apk has download success ,just install");
            mCurrentStatus = 2;
            if (mCallback != null) {
                mCallback.onDownloadSuccess();
            }
            return;
        }
        if (SharedPreferenceUtils.get(mContext, "patch_download_success", -1) == 2) {
            Log.d(TAG, "queryUpdate: patch has download success ,just apply");
            mCurrentStatus = 2;
            if (mCallback != null) {
                mCallback.onDownloadSuccess();
            }
            // The hasMessages check stops repeated calls from queuing a second patch apply while
            // one is still pending.
            if (!mHandler.hasMessages(APPLY_PATCH)) {
                mHandler.sendEmptyMessage(APPLY_PATCH);
            }
            return;
        }
        if (MicroContext.getInstance().getDownloadUrl() == null) {
            Log.e(TAG, "startDownload failed downloadUrl is null");
            return;
        }
        // Only idle (0) or failed (3) may start; while downloading, patching or installing, the
        // call is ignored.
        if (mCurrentStatus != 0 &&
                mCurrentStatus != 3) {
            Log.i(TAG, "current status can't download");
            return;
        }

        // Replaces any pending stall check with one that carries the current progress as its
        // snapshot; HotUpdateHandler compares it after 60 seconds.
        mHandler.removeMessages(CHECK_DOWNLOAD_STATUS);
        Message message = Message.obtain();
        message.what = CHECK_DOWNLOAD_STATUS;
        message.obj = mCurrentDownloadSize;
        mHandler.sendMessageDelayed(message, 60000);

        long taskId = MicroContext.getInstance().getDownloadTaskId();
        // An id of -1 means no task exists, so a new one is created at the low speed cap;
        // otherwise the stored task is resumed. If Aria returns no target, -1 is stored again.
        if (taskId == -1) {
            Log.i(TAG, "startDownload: " + MicroContext.getInstance().getDownloadUrl());
            Log.i(TAG, "Saved Path: " + MicroContext.getInstance().getSavedUpdateFilePath());
            HttpBuilderTarget httpBuilderTarget = Aria.download(mDownloadTaskListener)
                    .setMaxSpeed(MicroConstant.DOWNLOAD_SPEED_LOW)
                    .load(MicroContext.getInstance().getDownloadUrl());
            if (httpBuilderTarget != null) {
                taskId = httpBuilderTarget
                        .setFilePath(MicroContext.getInstance().getSavedUpdateFilePath())
                        .ignoreCheckPermissions()
                        .ignoreFilePathOccupy()
                        .create();
            }
            MicroContext.getInstance().setDownloadTaskId(taskId);
            Log.i(TAG, "downloadTaskId: " + taskId);
        } else {
            resumeDownload();
        }
    }

    /**
     * Loads the task by its stored id; a null target is ignored, and the status is left for
     * onTaskRunning to update.
     */
    public void resumeDownload() {
        Log.i(TAG, "resumeDownload: " + MicroContext.getInstance().getDownloadTaskId());
        HttpNormalTarget httpNormalTarget = Aria.download(mDownloadTaskListener)
                .load(MicroContext.getInstance().getDownloadTaskId());
        if (httpNormalTarget != null) {
            httpNormalTarget
                    .ignoreCheckPermissions()
                    .resume();
        }
    }

    public void pauseDownload() {
        Log.i(TAG, "pauseDownload: " + MicroContext.getInstance().getDownloadTaskId());
        HttpNormalTarget httpNormalTarget = Aria.download(mDownloadTaskListener)
                .load(MicroContext.getInstance().getDownloadTaskId());
        if (httpNormalTarget != null) {
            httpNormalTarget
                    .ignoreCheckPermissions()
                    .stop();
            // Status goes back to 0 only when a target was loaded and stopped, so a later
            // startDownload can go ahead.
            mCurrentStatus = 0;
        }
    }

    /**
     * After this call the listener gets no more Aria events, so status and progress stop changing.
     */
    public void unRegisterDownloadListener() {
        Log.i(TAG, "unRegisterDownloadListener: ");
        Aria.download(mDownloadTaskListener).unRegister();
    }

    /**
     * 拷贝补丁包到指定位置
     * @param patchUri 补丁包Uri
     */
    public void copyPatchToSdcard(final Uri patchUri) {
        if (patchUri == null) {
            return;
        }
        Log.i(TAG, "copyPatchToSdcard: " + patchUri.getPath());
        // Only URIs whose path contains "patch.apk" are copied; anything else returns quietly with
        // no callback.
        if (!patchUri.getPath().contains("patch.apk")) {
            return;
        }
        // The copy runs on the IO executor in 1024-byte chunks into the same saved path that
        // downloads use, so APPLY_PATCH then reads that file. A null input stream or an IO error
        // returns before the success callback, and an IO error sets status 3. Both streams are
        // closed in finally before the callback is posted to the main thread.
        ThreadUtils.getIOExecutor().execute(() -> {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = mContext.getContentResolver().openInputStream(patchUri);
                outputStream = new FileOutputStream(MicroContext.getInstance().getSavedUpdateFilePath());
                byte[] buffer = new byte[1024];
                if (inputStream != null) {
                    int len;
                    while ((len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                    outputStream.flush();
                    mCurrentStatus = 2;
                    mHandler.sendEmptyMessage(APPLY_PATCH);
                } else {
                    Log.e(TAG, "saveFile: openInputStream failed");
                    return;
                }
            } catch (FileNotFoundException e) {
                mCurrentStatus = 3;
                return;
            } catch (IOException e) {
                mCurrentStatus = 3;
                return;
            } finally {
                FileUtils.close(inputStream);
                FileUtils.close(outputStream);
            }
            MicroUtils.runInMainThread(() -> {
                if (mCallback != null) {
                    mCallback.onCopyPatchSuccess();
                }
            }, mHandler);
        });
    }

    public void setMicroHotUpdateListener(MicroHotUpdateListener callback) {
        mCallback = callback;
    }

    /**
     * Seconds become milliseconds in long arithmetic, for example 30 gives a 30000 ms delay, and
     * any pending install message is replaced first.
     */
    public void installApk(int remainTimeS) {
        mHandler.removeMessages(INSTALL_APK);
        mHandler.sendEmptyMessageDelayed(INSTALL_APK, remainTimeS * 1000L);
    }

    /**
     * Replaces any pending restart; when it fires, the handler stops the cloud game and restarts
     * whether or not the stop succeeds.
     */
    public void restartApp(int remainTimeS) {
        Log.i(TAG, "restartApp: ");
        mHandler.removeMessages(RESTART);
        mHandler.sendEmptyMessageDelayed(RESTART, remainTimeS * 1000L);
    }

    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    public void reportFullSpeedDownload() {
        Log.i(TAG, "reportFullSpeedDownload: ");
        Map<String, Object> parameters = new HashMap<>(4);
        parameters.put("event_code", "click_full_speed_download");
        MicroReport.getInstance().report(parameters);
    }

    /**
     * Full-speed mode cancels any pending throttle check and schedules nothing. Otherwise at most
     * one check is queued, and only while downloading (status 1). After 10 seconds it calls
     * setLimitDownloadSpeed with the speed captured at scheduling time, not the speed at delivery.
     */
    public void checkNetWorkCondition(boolean isFullSpeedDownLoad, long currentNetSpeed) {
        if (isFullSpeedDownLoad) {
            mHandler.removeMessages(CHECK_NETWORK_CONDITION);
            return;
        }
        if (mHandler.hasMessages(CHECK_NETWORK_CONDITION) || getCurrentStatus() != 1) {
            // 已有待执行的检查或当前不在下载中时不再检查
            return;
        }
        Log.i(TAG, "checkNetWorkCondition: " + currentNetSpeed);
        Message message = Message.obtain();
        message.obj = currentNetSpeed;
        message.what = CHECK_NETWORK_CONDITION;
        mHandler.sendMessageDelayed(message, 10000);
    }

    /**
     * Runs on the main looper; each case carries out work deferred by the public methods or the
     * download listener.
     */
    private class HotUpdateHandler extends Handler {

        public HotUpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case APPLY_PATCH:
                    mCurrentStatus = 4;
                    if (mCallback != null) {
                        mCallback.onApplyPatchStart();
                    }
                    // applyPatch runs off the main thread, and its result comes back through
                    // mHotUpdateListener as status 5 or 6.
                    ThreadUtils.getIOExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            TinkerManager.getInstance().applyPatch(mContext, MicroContext.getInstance().getSavedUpdateFilePath());
                        }
                    });
                    break;
                case INSTALL_APK:
                    // Only marks status 7 and notifies the callback; the install itself is left to
                    // the callback.
                    mCurrentStatus = 7;
                    if (mCallback != null) {
                        mCallback.onInstallApkStart();
                    }
                    break;
                case RESTART:
                    MicroCloudGameBiz.getInstance().stopGame(new MicroCloudGameBiz.IResponseListener<StopGameRequest, Response>() {
                        @Override
                        public void onSuccess(StopGameRequest request, Response response) {
                            MicroUtils.restartGame(mContext);
                        }

                        @Override
                        public void onFailed(StopGameRequest request, String errorType, String msg) {
                            Log.e(TAG, "stop cloud game failed " + msg);
                            MicroUtils.restartGame(mContext);
                        }
                    });
                    break;
                case CHECK_NETWORK_CONDITION:
                    setLimitDownloadSpeed((long) msg.obj);
                    break;
                // Stall watchdog: if the download is still running and progress equals the
                // snapshot taken 60 seconds earlier (for example 5,000,000 then 5,000,000), status
                // is set to 3 so startDownload passes its state gate. It then resumes the stored
                // task and schedules a new check. If progress moved, the check re-arms with the
                // new snapshot.
                case CHECK_DOWNLOAD_STATUS:
                    if (mCurrentStatus != 1) {
                        Log.d(TAG, "mCurrentStatus is " + mCurrentStatus + ", no need to check");
                        return;
                    }
                    if ((long) msg.obj == mCurrentDownloadSize) {
                        Log.e(TAG, "download task may be pause, retry");
                        mCurrentStatus = 3;
                        startDownload();
                        return;
                    }
                    mHandler.removeMessages(CHECK_DOWNLOAD_STATUS);
                    Message message = Message.obtain();
                    message.what = CHECK_DOWNLOAD_STATUS;
                    message.obj = mCurrentDownloadSize;
                    mHandler.sendMessageDelayed(message, 60000);
                    break;
            }
        }
    }

    /**
     * Events the update flow sends to its caller; onDownloadRunning receives the percent, the
     * capped progress and the total file size.
     */
    public interface MicroHotUpdateListener {
        void onDownloadStart();

        void onDownloadRunning(int percent, long progress, long size);

        void onDownloadSuccess();

        void onDownloadFailed(Exception e);

        void onCopyPatchSuccess();

        void onApplyPatchStart();

        void onPatchSuccess();

        void onPatchFailed(String msg);

        void onInstallApkStart();
    }
}
