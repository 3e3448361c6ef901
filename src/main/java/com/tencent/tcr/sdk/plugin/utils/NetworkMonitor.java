/*
 * Measures network latency once a second and writes it into the shared PerfValue stats. start
 * registers a connectivity receiver and, on Wi-Fi, resolves the gateway address with an "ip route
 * get" command; startMonitoring schedules measureLatency on the IO executor, which pings the
 * gateway and a configurable host through the ping command and publishes the results. A
 * connectivity change to connected re-reads the network type and re-resolves the gateway. stop
 * clears the values, unregisters the receiver and signal listener and cancels the task. The fields
 * are written both from the receiver and from the executor thread, and only stop is synchronized.
 */
package com.tencent.tcr.sdk.plugin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.component.utils.LogUtils;
import com.tencent.component.utils.NetworkUtils;
import com.tencent.component.utils.PropertyUtils;
import com.tencent.tcr.sdk.api.TcrSdk;
import com.tencent.tcr.sdk.hide.ThreadManager;
import com.tencent.tcr.sdk.plugin.constant.PerfValue;
import com.tencent.tcr.sdk.plugin.webrtc.PerfValueCollector;
import com.tencent.tcr.utils.NetUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkMonitor {

    /**
     * pingLatency results: zero or more is a latency in ms, negatives are failures, and TIMEOUT_MS
     * is returned when ping is still running at the deadline.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_UNKNOWN_HOST = -1;
    private static final int RESULT_UNREACHABLE = -2;
    private static final int TIMEOUT_MS = 9999;

    private static final String LOG_TAG = "NetworkMonitor";

    private int gatewayLatency;
    private int baiduLatency;
    private int jitterMs;
    /**
     * null means not on Wi-Fi, "" means a lookup failed, anything else is the gateway address.
     */
    private String gatewayIp = null;
    private ScheduledFuture<?> monitorTask;
    /**
     * Last state seen by the receiver; it starts false, so the first broadcast that reports a
     * connection triggers an update.
     */
    private boolean connected;

    private WeakReference<Context> contextRef;
    private PhoneStateListener signalListener;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                boolean connected = NetworkUtils.isNetworkConnected(context);
                if (connected != NetworkMonitor.this.connected) {
                    // Passes the new state as forceUpdate, so only a change to connected re-reads
                    // the network type; a disconnect leaves gatewayIp as it was.
                    updateNetworkType(connected);
                    NetworkMonitor.this.connected = connected;
                }
            }
        }
        
    };

    private void updateNetworkType(boolean forceUpdate) {
        if (forceUpdate) {
            applyNetworkType(NetUtils.getNetworkState(TcrSdk.getInstance().getContext()));
        }
    }

    public static class NetworkMonitorHolder {
        private final static NetworkMonitor INSTANCE = new NetworkMonitor();

        private NetworkMonitorHolder() {}

        public static NetworkMonitor getInstance() {
            return INSTANCE;
        }
    }

    public static NetworkMonitor getInstance() {
        return NetworkMonitorHolder.getInstance();
    }

    private NetworkMonitor() {}

    private void applyNetworkType(String netType) {
        // Only Wi-Fi gets a gateway ping; other types clear gatewayIp, so measureLatency records 0
        // for the gateway.
        if (TextUtils.equals(netType, "WIFI")) {
            resolveGatewayIp();
        } else {
            gatewayIp = null;
        }
    }

    private void resolveGatewayIp() {
        // Set to "" first so any failed step below leaves it empty, which measureLatency treats
        // like having no gateway.
        gatewayIp = "";
        // The route to this host (setting "tcrsdk.netmon.route_host") names the gateway.
        String routeHost = PropertyUtils.getQuickly("tcrsdk.netmon.route_host", "8.8.8.8");
        // Waits at most 100 ms and keeps the first output line containing "<host> via".
        String route = runCommandWithTimeout("ip route get " + routeHost, routeHost + " via", 100);
        if (TextUtils.isEmpty(route)) {
            return;
        }

        if (route.contains("Error")) {
            return;
        }

        if (route.contains("timeout")) {
            return;
        }

        if (route.contains("inaccessible or not found")) {
            return;
        }

        if (!route.contains("dev")) {
            return;
        }

        String ip = "";

        String ipGroup = "(?<=via)([\\.0-9\\s]+)(?=dev)";
        Pattern pt = Pattern.compile(ipGroup);
        Matcher matcher = pt.matcher(route);
        if (matcher.find()) {
            ip = matcher.group().trim();
        }

        if (ip.length() >= 7) {
            gatewayIp = ip;
        }
    }

    private void measureLatency() {
        if (!TextUtils.isEmpty(gatewayIp)) {
            gatewayLatency = this.pingLatency(gatewayIp);
        } else {
            gatewayLatency = 0;
        }

        // An unreachable gateway stops the whole monitor, receiver and scheduled task included,
        // not just this run.
        if (gatewayLatency == RESULT_UNREACHABLE) {
            this.stop();
            return;
        }

        this.baiduLatency = this.pingLatency(PropertyUtils.getQuickly("tcrsdk.netmon.ping_host", "www.baidu.com"));

        this.publishMetrics();
    }

    private int pingLatency(String host) {
        String regex = "(?<==)([\\.0-9\\s]+)(?=ms)";
        String command = "ping -c 1 -w 1 " + host;
        // Keeps only the reply line containing "icmp_seq", which carries the time.
        String msg = runCommand(command, "icmp_seq");
        if (TextUtils.isEmpty(msg)) {
            return 0;
        }
        if (msg.contains("unknown host")) {
            return RESULT_UNKNOWN_HOST;
        }
        if (msg.contains("inaccessible or not found")
                || msg.contains("Network is unreachable")) {
            return RESULT_UNREACHABLE;
        }
        // Exact marker runCommandWithTimeout returns when the process outlives its wait.
        if (msg.contentEquals("timeout")) {
            return TIMEOUT_MS;
        }

        // A line not ending in "ms", such as one without a reply time, counts as 0.
        if (!msg.endsWith("ms")) {
            return 0;
        }

        // Takes the number between "=" and "ms": in "icmp_seq=1 ttl=55 time=12.3 ms" only "12.3 "
        // is followed by "ms", giving 12 after truncation.
        Pattern pt = Pattern.compile(regex);
        Matcher matcher = pt.matcher(msg);
        float latency = 0;
        if (matcher.find()) {
            String text = matcher.group();
            latency = Float.parseFloat(text.trim());
        }
        return (int) latency;
    }

    private String runCommand(String command, String filterText) {
        return runCommandWithTimeout(command, filterText, 350);
    }

    /**
     * Runs the command split on single spaces, with no shell, so no quoting or pipes; returns the
     * first line containing filterText, otherwise all lines joined with no separator, "timeout",
     * or null when there is no output or it fails.
     */
    private String runCommandWithTimeout(String command, String filterText, int timeoutMs) {
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(command)) {
            return null;
        }
        Process process = null;
        BufferedReader reader = null;
        try {
            // Errors such as "unknown host" are printed on the error stream, so it is read too.
            process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Process.waitFor with a timeout exists only from API 26; older devices get no
            // deadline and readLine blocks until the output ends.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
                if (process.isAlive()) {
                    return "timeout";
                }
            }

            String line;
            while ((line = reader.readLine()) != null) {
                if (filterText != null && line.contains(filterText)) {
                    // Drops the lines gathered so far, so only the matching line is returned.
                    builder = new StringBuilder(line);
                    break;
                }
                builder.append(line);
            }
        } catch (Exception e) {
            LogUtils.d(LOG_TAG, e.getMessage());
        } finally {
            // The finally block also runs after the early "timeout" return, so a process still
            // running there is destroyed.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
                LogUtils.d(LOG_TAG, e.getMessage());
            }
        }
        if(!TextUtils.isEmpty(builder)) {
            return builder.toString();
        } else {
            return null;
        }
    }

    private void startSignalListener() {
        if (signalListener != null) {
            return;
        }

        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        this.signalListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
            }
        };
        telephonyManager.listen(this.signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void stopSignalListener() {
        // Nothing to undo when no listener was started.
        if (signalListener == null) {
            return;
        }

        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        signalListener = null;
    }

    /**
     * Must come before stop can do anything, since stop returns early while contextRef is null.
     */
    public void start(String netType) {
        Context context = TcrSdk.getInstance().getContext();
        this.contextRef = new WeakReference<>(context);
        this.applyNetworkType(netType);
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this.connectivityReceiver, connectivityFilter);
    }

    public void startMonitoring() {
        // A task still running is kept; a cancelled or finished one is replaced.
        if ((monitorTask != null) && (!monitorTask.isDone())) {
            return;
        }
        // Runs at once and then every second on the shared IO executor. Each run blocks on the ping
        // commands.
        monitorTask = ThreadManager.getIoExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                NetworkMonitor.this.measureLatency();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        // A second stop (measureLatency stops the monitor itself) finds no context and returns.
        if (contextRef == null) {
            return;
        }
        // Values reset to 0, but the stats keep their last published numbers until publishMetrics
        // runs again.
        gatewayIp = null;
        gatewayLatency = 0;
        baiduLatency = 0;
        jitterMs = 0;
        Context context = TcrSdk.getInstance().getContext();
        // Unregisters through the SDK context, the same one start registered the receiver with.
        context.unregisterReceiver(connectivityReceiver);
        this.stopSignalListener();
        contextRef = null;
        if (null == monitorTask) {
            return;
        }
        // cancel(true) also interrupts a run that is in progress.
        monitorTask.cancel(true);
        monitorTask = null;
    }

    public void publishMetrics() {
        // These stats fields carry the network values: baidu latency goes in baiduRtt,
        // gateway latency in gatewayRtt, and jitterMs in signalStrength.
        PerfValue stats = PerfValueCollector.getInstance().stats;
        stats.baiduRtt = this.baiduLatency;
        stats.gatewayRtt = this.gatewayLatency;
        stats.signalStrength = this.jitterMs;
    }
}
