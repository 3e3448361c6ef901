/*
 * Calls the registered idle callbacks once a timeout passes with no resetTimer call. Each
 * resetTimer cancels the pending check and restarts the countdown, which defaults to five minutes.
 */
package com.tencent.tcr.sdk.plugin;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 检测用户没有互动
 */
public class IdleDetector {
    private static final String TAG = "IIdleDetector";

    /**
     * Bound to the Looper of the thread that builds the detector, so onIdle runs on that thread.
     * Building it on a thread without a Looper throws.
     */
    public final Handler handler = new Handler();
    private final List<IdleListener> listeners = new ArrayList<>();

    public interface IdleListener {
        void onIdle();
    }

    public void addListener(@NonNull IdleListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    public void removeListener(@NonNull IdleListener listener) {
        listeners.remove(listener);
    }
    public void clearListeners() {
        listeners.clear();
    }

    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.d(TAG, "It's no interaction!");
            // Iterates over a copy so a listener can remove itself inside onIdle without a
            // ConcurrentModificationException.
            for (IdleListener listener : new ArrayList<>(listeners)) {
                listener.onIdle();
            }
        }
    };

    public void resetTimer() {
        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, timeoutMillis);
    }

    private long timeoutMillis = 5 * 60 * 1000;
    /**
     * Takes effect at the next resetTimer. A check that is already posted keeps its old delay.
     */
    public void setTimeout(long millis) {
        timeoutMillis = millis;
    }

}
