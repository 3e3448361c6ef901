/*
 * Reports a sustained low frame rate to watchers. updateFps stores each reading and, at most once
 * a second, lets each watcher count consecutive low samples. When a watcher reaches its duration,
 * it calls its listener and starts over. getInstance gives a shared instance, and enable, disable,
 * pause and resume gate the counting.
 */
package com.tencent.tcr.sdk.plugin;

import androidx.annotation.NonNull;

import com.tencent.component.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class LowFpsDetector {
    private static final String TAG = "LowFpsDetector";

    public static class Watcher {
        public int fpsThreshold;
        public int durationSeconds;
        public int count;
        public LowFpsListener callback;
        public Watcher(int fpsThreshold, int durationSeconds, int count, LowFpsListener callback) {
            this.fpsThreshold = fpsThreshold;
            this.durationSeconds = durationSeconds;
            this.count = count;
            this.callback = callback;
        }
    }

    public interface LowFpsListener {
        void onLowFps();
    }
    private final List<Watcher> watchers = new ArrayList<>();

    private long currentFps;
    private long lastCheckTime = 0;

    private void checkWatcher(Watcher watcher) {
        if (!enabled || paused) return;
        // A negative fps is never counted as low, and zero is. With threshold 10 and duration 3,
        // checks reading 8, 9, 12, 5, 7, 6 give counts 1, 2, 0, 1, 2, 3. The last check fires the
        // listener and resets the count to 0.
        if (currentFps >= 0 && currentFps <= watcher.fpsThreshold) {
            if (++watcher.count >= watcher.durationSeconds) {
                LogUtils.i(TAG, "low frame rate in " + watcher.count + " seconds");
                watcher.callback.onLowFps();
                LogUtils.d(TAG, "连续" + watcher.durationSeconds + "s帧率低于" + watcher.fpsThreshold);
                watcher.count = 0;//     reset count after report
            }
        }
        else {
            watcher.count = 0;
        }
    }

    public void updateFps(long fps) {
        // Without watchers the reading is dropped, and currentFps keeps its old value.
        if (watchers.size() == 0) {
            return;
        }
        currentFps = fps;
        // Readings that arrive within a second of the last check only update currentFps. Counts
        // therefore advance per check, about one a second when readings come often.
        if (lastCheckTime == 0 || System.currentTimeMillis() - lastCheckTime >= 1000) {
            lastCheckTime = System.currentTimeMillis();
            for (int i = 0; i < watchers.size(); i++) {
                checkWatcher(watchers.get(i));
            }
            if (currentFps == 0) {
                LogUtils.w(TAG, "fps is zero");
            }
        }
    }

    public void addWatcher(int fpsThreshold, int durationSeconds, @NonNull LowFpsListener listener) {
        watchers.add(new Watcher(fpsThreshold, durationSeconds, 0, listener));
    }
    public void removeWatcher(@NonNull LowFpsListener listener) {
        for (int i = 0; i < watchers.size(); i++) {
            if (watchers.get(i).callback == listener) {
                watchers.remove(watchers.get(i));
                // Steps back because remove shifts the next watcher into this index. Matching is
                // by reference, so every watcher with this listener is removed.
                i--;
            }
        }
    }
    public void clearWatchers() {
        watchers.clear();
    }

    ///////////////////////////////////////////////////////////////////////
    //////////////////// singleton instance ///////////////////////
    ///////////////////////////////////////////////////////////////////////

    public static class InstanceHolder {
        /**
         * The holder class defers creation until the first getInstance call.
         */
        private static final LowFpsDetector INSTANCE = new LowFpsDetector();
        private InstanceHolder() {}
        public static LowFpsDetector getInstance() {
            return INSTANCE;
        }
    }
    public static LowFpsDetector getInstance() { return InstanceHolder.getInstance(); }

    private boolean enabled = true;
    private boolean paused = false;
    public void enable() {
        this.enabled = true;
        this.paused = false;
    }
    /**
     * Clears all watchers, so a later enable starts with none registered.
     */
    public void disable() {
        enabled = false;
        watchers.clear();
    }
    /**
     * While paused, checks leave counts as they are, so a low streak resumes where it stopped.
     */
    public void pause() { this.paused = true; }
    public void resume() { this.paused = false; }

}
