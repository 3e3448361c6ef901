/*
 * Turns TcrSession events into effects on the MicroCloudGameBiz it was built with. At STATE_INITED
 * it stores the client session that later start-game requests send. At STATE_CONNECTED it opens
 * the data channel, reports activity, applies the saved bitrate and reports the connection.
 * Screen, connect and stats work is posted to the biz main-looper handler; init, close and idle
 * callbacks run on the calling thread. Each event casts params to the type it expects.
 */
package com.tencent.tcr.micro.sdk.biz;

import android.util.Log;

import com.tencent.tcr.micro.sdk.constant.MicroConstant;
import com.tencent.tcr.micro.sdk.report.MicroReport;
import com.tencent.tcr.micro.sdk.utils.MicroUtils;
import com.tencent.tcr.micro.sdk.utils.SharedPreferenceUtils;
import com.tencent.tcr.sdk.api.TcrSession;
import com.tencent.tcr.sdk.api.data.ScreenConfig;
import com.tencent.tcr.sdk.api.data.StatsInfo;

import java.util.HashMap;

class SessionEventObserver implements TcrSession.Observer {
    private static final String TAG = "MicroCloudGameBiz";
    /**
     * Reads and writes the biz fields directly: mCallback, mHandler, mContext, mClientSession,
     * mCurrentSessionId and the packet loss counter.
     */
    final MicroCloudGameBiz biz;

    SessionEventObserver(MicroCloudGameBiz microCloudGameBiz) {
        biz = microCloudGameBiz;
    }

    @Override
    public void onEvent(TcrSession.Event event, Object params) {
        switch (event) {
            case SCREEN_CONFIG_CHANGE: {
                // 屏幕方向刷新
                ScreenConfig screenConfig = (ScreenConfig) params;
                if (screenConfig == null) {
                    Log.e(TAG, "screenConfig parse error");
                    return;
                }
                MicroUtils.runInMainThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (biz.mCallback != null) {
                                    biz.mCallback.onConfigurationChanged(
                                            screenConfig.orientation, screenConfig.videoWidth,
                                            screenConfig.videoHeight);
                                }
                            }
                        }, biz.mHandler);
                break;
            }
            case STATE_INITED: {
                // Becomes the clientSession that startCloudGame and its retries send, so it must
                // arrive before the queue reaches the start code.
                biz.mClientSession = (String) params;
                Log.i(TAG, "init session success");
                if (biz.mCallback != null) {
                    biz.mCallback.onSdkInitSuccess();
                }
                break;
            }
            case STATE_RECONNECTING: {
                Log.w(TAG, "reconnecting");
                break;
            }
            case STATE_CONNECTED: {
                Log.i(TAG, "connect success");
                MicroUtils.runInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The data channel is created before onSdkConnectionSuccess, so the app
                        // can send data from that callback.
                        biz.createDataChannel();
                        if (biz.mCallback != null) {
                            biz.mCallback.onSdkConnectionSuccess();
                        }
                        biz.reportActive(MicroConstant.GAME_ID);
                        // Re-applies the user's saved level on each connect; 3, the highest upper
                        // limit, is used when nothing is saved.
                        int bitRate = SharedPreferenceUtils.get(biz.mContext, "user_bitrate", 3);
                        biz.changeBitRate(bitRate);
                        HashMap<String, Object> map = new HashMap<>(4);
                        map.put("event_code", "connect_success");
                        map.put("ext_string2", biz.mCurrentSessionId);
                        MicroReport.getInstance().report(map);
                    }
                }, biz.mHandler);
                break;
            }
            case STATE_CLOSED: {
                // No biz state is cleared here: mTcrSession, mDataChannel and mCurrentSessionId
                // keep their values after the close.
                String reason = (String) params;
                Log.w(TAG, "session close, reason=" + reason);

                HashMap<String, Object> map = new HashMap<>(4);
                map.put("event_code", "connect_failed");
                map.put("event_value_string", reason);
                map.put("ext_string2", biz.mCurrentSessionId);
                MicroReport.getInstance().report(map);
                if (biz.mCallback != null) {
                    biz.mCallback.onCloudGameStopped(reason);
                }
                break;
            }
            case CLIENT_STATS: {
                final StatsInfo statsInfo = (StatsInfo) params;
                if (statsInfo == null) {
                    Log.e(TAG, "statsEvent parse error");
                    return;
                }
                MicroUtils.runInMainThread(() -> {
                    if (biz.mCallback != null) {
                        biz.mCallback.onCloudGameStatusChange(statsInfo.rtt);
                    }
                    if (statsInfo.packetLost > 0) {
                        // Counts stats events with any loss, not lost packets: one event reporting
                        // 12 lost packets adds 1.
                        ++biz.mPacketLostCountInTenSecond;
                    }
                }, biz.mHandler);
                break;
            }

            case CLIENT_IDLE: {
                Log.d(TAG, "Client Idle");
                if (biz.mCallback != null) {
                    biz.mCallback.onClientIdle();
                }
                break;
            }
        }
    }

}
