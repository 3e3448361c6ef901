/*
 * Routes debug-overlay updates from anywhere in the SDK to a single on-screen panel. Callers go
 * through the singleton from getInstance. The panel registers itself with bindView, which stores
 * it in a static weak reference so the manager never keeps it alive. Every update method first
 * resolves that reference and silently drops the call when nothing is bound or the panel has been
 * collected. Session stats, client info and event strings are pushed into the panel's sub-views,
 * most of them posted to the UI thread, while setDebugViewEnabled toggles its visibility.
 */
package com.tencent.tcr.sdk.plugin.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.ThreadUtils;
import com.tencent.tcr.sdk.BuildConfig;
import com.tencent.tcr.sdk.hide.LogTagConfig;
import com.tencent.tcr.sdk.plugin.bean.ServerSession;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.utils.DurationFormatter;
import com.tencent.tcr.sdk.plugin.utils.KeyValueView;
import com.tencent.tcr.sdk.plugin.utils.TextLineView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DebugViewManager {
    private static final String TAG = "DebugViewManager";
    /**
     * Shared by every caller through the singleton. It is weak so a discarded panel can be garbage
     * collected, after which getView returns null until bindView is called again.
     */
    public static WeakReference<DebugView> viewRef;
    /**
     * Set only through setDebugViewEnabled, and combined with the LogTagConfig switch in
     * isEnabled.
     */
    public static boolean enabled = false;

    public static DebugViewManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private DebugViewManager() {
    }

    /**
     * Either switch alone makes the panel visible, so passing false to setDebugViewEnabled still
     * leaves it shown while LogTagConfig reports the debug view enabled.
     */
    private boolean isEnabled() {
        return enabled || LogTagConfig.isDebugViewEnabled();
    }

    private DebugView getView() {
        return viewRef == null ? null : viewRef.get();
    }

    /**
     * The session text is rebuilt on the UI thread, so this may be called from any thread. A null
     * session is accepted here and is only rejected later inside fillSessionText.
     */
    public void updateSession(@NonNull PerfValue perfValue, ServerSession session) {
        DebugView view = getView();
        if (view == null) {
            return;
        }
        view.postSessionTextOnUi(perfValue, session);
    }

    /**
     * Unlike the other update methods, this reaches the panel's KeyValueView on the caller's
     * thread without posting to the UI thread.
     */
    public void addInfo(String key, String value) {
        DebugView view = getView();
        if (view == null) {
            return;
        }
        view.addInfo(key, value);
    }

    public void setLocalEvent(String msg) {
        DebugView view = getView();
        if (view == null) {
            return;
        }
        view.setLocalEventMsg(msg);
    }

    public void setSentEvent(String msg) {
        DebugView view = getView();
        if (view == null) {
            return;
        }
        view.setSentEventText(msg);
    }

    /**
     * The flag is stored even when no panel is bound, but visibility is applied only to the panel
     * bound right now, and a panel bound later keeps whatever visibility it had. Hiding uses
     * INVISIBLE, so the panel still takes up its layout space.
     */
    public void setDebugViewEnabled(boolean enable) {
        LogUtils.d(TAG, "enableDebugView:" + enable);
        enabled = enable;
        LinearLayout view = getView();
        if (view == null) {
            return;
        }
        view.setVisibility(isEnabled() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaces any earlier binding. Only a weak reference is kept, so the caller must hold the
     * view elsewhere for updates to keep arriving.
     */
    public void bindView(DebugView view) {
        viewRef = new WeakReference<>(view);
    }

    /**
     * Vertical LinearLayout that builds all seven sub-views once. Orientation is read only in
     * initViews, which runs from the constructor, so the arrangement chosen then stays fixed for
     * this instance.
     */
    public static class DebugView extends LinearLayout {
        /**
         * Formats the wall-clock time shown in the client info block on each session refresh.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        @NonNull
        private final DecimalFormat decimalFormat = new DecimalFormat("#.###");
        private KeyValueView clientInfoView;
        private TextLineView statsView;
        private TextLineView serverInfoView;
        private TextLineView codecView;
        private TextLineView networkView;
        private TextLineView sentEventView;
        private TextLineView localEventView;

        public DebugView(Context context) {
            this(context, null);
        }

        public DebugView(Context context, @Nullable AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public DebugView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initViews();
        }

        private void initViews() {
            setGravity(Gravity.TOP | Gravity.START);
            this.setOrientation(VERTICAL);
            serverInfoView = new TextLineView(getContext());
            clientInfoView = new KeyValueView(getContext());
            codecView = new TextLineView(getContext());
            sentEventView = new TextLineView(getContext());
            localEventView = new TextLineView(getContext());
            statsView = new TextLineView(getContext());
            networkView = new TextLineView(getContext());

            // Landscape gives two horizontal rows: client, server and codec info stacked on the
            // left with the two event lines on the right, then stats beside network. Any other
            // orientation gives one column.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // 上面一行, 左右两列

                LinearLayout row1 = new LinearLayout(getContext());
                LinearLayout.LayoutParams paramRow1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row1.setLayoutParams(paramRow1);
                row1.setOrientation(HORIZONTAL);
                LinearLayout leftCol = new LinearLayout(getContext());
                leftCol.setOrientation(VERTICAL);

                // This single params object is shared by the three left-column views, leftCol
                // itself and the two row2 views, so the gravity set on it below applies to all of
                // them.
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clientInfoView.setLayoutParams(params);
                leftCol.addView(clientInfoView);

                serverInfoView.setLayoutParams(params);
                leftCol.addView(serverInfoView);

                codecView.setLayoutParams(params);
                leftCol.addView(codecView);

                params.gravity = Gravity.TOP | Gravity.LEFT;
                leftCol.setLayoutParams(params);
                row1.addView(leftCol);

                // ---------- 右边一列 -------------------

                LinearLayout rightCol = new LinearLayout(getContext());
                rightCol.setOrientation(VERTICAL);

                // No layout params are set on the event views here, so they take the defaults that
                // addView assigns.
                rightCol.addView(sentEventView);
                rightCol.addView(localEventView);

                LayoutParams rightParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rightParams.gravity = Gravity.TOP | Gravity.RIGHT;
                rightCol.setLayoutParams(rightParams);
                row1.addView(rightCol);

                addView(row1);

                // 下面2列显示

                LinearLayout row2 = new LinearLayout(getContext());
                LinearLayout.LayoutParams paramRow2 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                row2.setLayoutParams(paramRow2);
                row2.setOrientation(HORIZONTAL);

                statsView.setLayoutParams(params);
                row2.addView(statsView);

                networkView.setLayoutParams(params);
                row2.addView(networkView);


                addView(row2);
            } else {
                // 竖屏, 直接一列
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                LinearLayout col = new LinearLayout(getContext());
                col.setOrientation(VERTICAL);

                clientInfoView.setLayoutParams(params);
                serverInfoView.setLayoutParams(params);
                codecView.setLayoutParams(params);
                localEventView.setLayoutParams(params);
                sentEventView.setLayoutParams(params);
                networkView.setLayoutParams(params);
                statsView.setLayoutParams(params);
                col.setLayoutParams(params);

                // In portrait the two event lines come first, above client and server info.
                col.addView(localEventView);
                col.addView(sentEventView);
                col.addView(clientInfoView);
                col.addView(serverInfoView);
                col.addView(codecView);
                col.addView(networkView);
                col.addView(statsView);

                addView(col);
            }

        }

        /**
         * fillSessionText reads the PerfValue fields only when the posted task runs, so changes
         * made to that object between posting and running show up in the text.
         */
        private void postSessionTextOnUi(@NonNull final PerfValue perfValue, final ServerSession session) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillSessionText(perfValue, session);
                }
            });
        }

        private void addInfo(String key, String value) {
            clientInfoView.addInfo(key, value);
        }

        /**
         * Only the first argument is checked, and only when it is a String. For example,
         * formatLine("RequestId: %s", "") gives "", while "abc" gives "RequestId: abc\n". A null
         * first argument passes the instanceof test as false and prints "null".
         */
        private static String formatLine(String formatStr, Object... args) {
            if (args.length > 0 && args[0] instanceof String && TextUtils.isEmpty((String) args[0])) {
                return "";
            }
            return new StringBuilder().append(String.format(formatStr, args)).append("\n").toString();
        }

        @SuppressLint("SetTextI18n")
        private void fillSessionText(PerfValue perfValue, ServerSession serverSession) {
            // Returns before touching any view, so the previous session text stays on screen.
            if (serverSession == null) {
                LogUtils.w(TAG, "setSdkTextInternal()serverSession=null");
                return;
            }

            clientInfoView.addInfo("Time", dateFormat.format(System.currentTimeMillis()), true, false);
            clientInfoView.addInfo("Client Version:", BuildConfig.VERSION);
            clientInfoView.addInfo("Build Time:", BuildConfig.BUILD_TIME);

            String playedStr = DurationFormatter.format(perfValue.playTime);
            clientInfoView.addInfo("Played:", playedStr);

            // server info
            String ip = serverSession.getOcIp();
            String serverIp = serverSession.serverIp;
            String serverVersion = serverSession.serverVersion;
            String requestId = serverSession.requestID;
            String instanceType = serverSession.instanceType;
            String region = serverSession.region;

            // A field holding an empty string drops its whole line through formatLine, so the
            // block shrinks rather than showing blank values.
            serverInfoView.setText(
                    formatLine("Server Version: %s", serverVersion) +
                    formatLine("RequestId: %s", requestId) +
                    formatLine("ServerIp: %s", serverIp) +
                    formatLine("OC Ip: %s", ip) +
                    formatLine("InstanceType: %s", instanceType) +
                    formatLine("Region: %s", region)
            );


            // codec
            String codec = perfValue.googCodecName;
            String codecImpl = perfValue.codecImplementationName;
            long width = perfValue.frameWidth;
            long height = perfValue.frameHeight;
            long firstAudioPacket = perfValue.firstAudioPacketReceived;
            long firstVideoPacket = perfValue.firstVideoPacketReceived;
            long loadCost = perfValue.loadCostTime;
            long display1stCost = perfValue.firstFrameRenderDelay;
            // Numeric first arguments never suppress a line, so the resolution and timing lines
            // always print, zeros included.
            codecView.setText(formatLine("Codec: %s", codec) +
                    formatLine("CodecImpl: %s", codecImpl)
                    + formatLine("Resolution: %s x %s", width, height) +
                    formatLine("1stAudioPacket/1stVideoPacket: %sms/%sms", firstAudioPacket, firstVideoPacket) +
                    formatLine("LoadCost/1stRender: %sms/%sms", loadCost, display1stCost)
            );

            long framesReceived = perfValue.framesReceived;
            long framesDecoded = perfValue.framesDecoded;
            long framesDropped = perfValue.framesDropped;
            long videoPacketsReceived = perfValue.packetsReceived;
            long videoPacketsSent = perfValue.videoPacketsSent;
            long videoPacketsLost = perfValue.packetsLost;
            long audioPacketsReceived = perfValue.audioPacketsReceived;
            long audioPacketsSent = perfValue.audioPacketsSent;
            long audioPacketsLost = perfValue.audioPacketsLost;

            long freezeCount = perfValue.freezeCount;
            // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale; 2.04
            // becomes "2.0".
            String freezeDuration = String.format(Locale.ENGLISH, "%.1f", perfValue.totalFreezesDuration);
            String freezeLast10s = String.format(Locale.ENGLISH, "%.1f", perfValue.freezeDuringLast10s);

            // Each bitrate is divided by 1024 twice before formatting. 3,000,000 gives 2.86102…,
            // shown as "2.861", and 2,097,152 gives exactly 2, shown as "2".
            String videoBitrateReceived = decimalFormat.format(perfValue.bitrate / 1024.0 / 1024.0);
            String videoBitrateSent = decimalFormat.format(perfValue.videoBitrateSent / 1024.0 / 1024.0);
            String audioBitrateReceived = decimalFormat.format(perfValue.audioBitrate / 1024.0 / 1024.0);
            String audioBitrateSent = decimalFormat.format(perfValue.audioBitrateSent / 1024.0 / 1024.0);

            String strFpsReceived = perfValue.googFrameRateReceived;
            String strFpsDecoded = perfValue.googFrameRateDecoded;
            String strFpsRender = String.valueOf(perfValue.getFps());

            // In the Fps line, the first argument is googFrameRateReceived, so an empty value
            // there drops the whole line even when the decoded and render rates are set.
            statsView.setText(formatLine("Frames: Received/Decode/Drop: %s/%s/%s", framesReceived, framesDecoded, framesDropped)
                    + formatLine("Video Packet: Received/Sent/Lost: %s/%s/%s", videoPacketsReceived, videoPacketsSent, videoPacketsLost)
                    + formatLine("Audio Packet: Received/Sent/Lost: %s/%s/%s", audioPacketsReceived, audioPacketsSent, audioPacketsLost)
                    + formatLine("FreezeCnt/FreezeDuration/FreezeLast10s: %s/%s/%s", freezeCount, freezeDuration, freezeLast10s)
                    + formatLine("VideoBitrate(Received): %sMbit/s", videoBitrateReceived)
                    + formatLine("VideoBitrate(sent): %sMbit/s", videoBitrateSent)
                    + formatLine("AudioBitrate(Received): %sMbit/s", audioBitrateReceived)
                    + formatLine("AudioBitrate(Sent): %sMbit/s", audioBitrateSent)
                    + formatLine("Fps:Received/Decode/Render: %s/%s/%s", strFpsReceived, strFpsDecoded, strFpsRender));

            // network
            String stunRequests = perfValue.stunPingRequest;
            String stunResponses = perfValue.stunPingResponse;
            String jitterBufferMs = perfValue.googJitterBufferMs;
            String target = perfValue.googTargetDelayMs;
            String current = perfValue.googCurrentDelayMs;
            long rtt = perfValue.rtt;
            long gateRTT = perfValue.gatewayRtt;
            long baiduRTT = perfValue.baiduRtt;
            long ackCost = perfValue.responseCost;
            long nackCount = perfValue.nackCount;

            // The Stun Ping line is dropped when the request value is an empty string, whatever
            // the response value. The jitter and delay lines each depend on their single string.
            networkView.setText(formatLine("Stun Ping(Request/Response): %s/%s", stunRequests, stunResponses)
                    + formatLine("JitterBuffer: %sms", jitterBufferMs)
                    + formatLine("RTT: %sms", rtt)
                    + formatLine("Gate_RTT: %sms", gateRTT)
                    + formatLine("Baidu_RTT: %sms", baiduRTT)
                    + formatLine("Ack Cost: %sms", ackCost)
                    + formatLine("Nack: %s", nackCount)
                    + formatLine("Target Delay: %sms", target)
                    + formatLine("Current Delay: %sms", current));
        }


        /**
         * Posted to the UI thread, so it can be called from any thread. Each call replaces the
         * whole line, so the last posted text wins.
         */
        private void setSentEventText(final String str) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sentEventView.setText(str);
                }
            });
        }

        /**
         * Same posting and replace-on-each-call behaviour as setSentEventText, for the local event
         * line.
         */
        private void setLocalEventMsg(final String str) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localEventView.setText(str);
                }
            });
        }


    }

    /**
     * Holder idiom: instance is created when this class is first initialised, on the first
     * getInstance call, and JVM class initialisation makes that happen once.
     */
    public static final class InstanceHolder {
        private static final DebugViewManager instance = new DebugViewManager();

        private InstanceHolder() {
        }

        public static DebugViewManager getInstance() {
            return instance;
        }
    }
}
