/*
 * Tracks one attached Activity through a weak reference and turns its start and stop lifecycle
 * callbacks into Observable notifications carrying EVENT_STARTED or EVENT_STOPPED. attach stores
 * the activity and registers the lifecycle callbacks with its Application the first time only;
 * later attach calls just replace the tracked activity. The callbacks fire for every activity in
 * the application but are checked against the tracked one, so events from other activities are
 * only logged. detach unregisters the callbacks and clears both references, so nothing reaches
 * observers until attach is called again.
 */
package com.tencent.tcr.sdk.plugin.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.component.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;

public class ActivityMonitor extends Observable {

    public static final int EVENT_STARTED = 0;

    public static final int EVENT_STOPPED = 1;

    private static final String TAG = "ActivityMonitor";

    /**
     * Weak so the singleton does not keep a finished activity alive; once it is collected,
     * getActivity returns null and no events are dispatched.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Non-null exactly while the lifecycle callbacks are registered, so it also serves as the flag
     * that makes attach register only once.
     */
    private Application application;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
            LogUtils.v(TAG, "onActivityCreated:" + activity);
        }

        public void onActivityStarted(@NonNull final Activity activity) {
            LogUtils.v(TAG, "onActivityStarted:" + activity);
            // Identity comparison: a start of any other activity in the application is ignored.
            if (peekActivity(ActivityMonitor.this) == activity) {
                dispatchStarted(ActivityMonitor.this);
            }
        }

        public void onActivityResumed(@NonNull final Activity activity) {
            LogUtils.v(TAG, "onActivityResumed:" + activity);
        }

        public void onActivityPaused(@NonNull final Activity activity) {
            LogUtils.v(TAG, "onActivityPaused:" + activity);
        }

        public void onActivityStopped(@NonNull final Activity activity) {
            LogUtils.v(TAG, "onActivityStopped:" + activity);
            if (peekActivity(ActivityMonitor.this) == activity) {
                dispatchStopped(ActivityMonitor.this);
            }
        }

        public void onActivitySaveInstanceState(@NonNull final Activity activity, @NonNull final Bundle outState) {
            LogUtils.v(TAG, "onActivitySaveInstanceState:" + activity);
        }

        public void onActivityDestroyed(@NonNull final Activity activity) {
            LogUtils.v(TAG, "onActivityDestroyed:" + activity);
        }
    };

    public static final class ActivityMonitorHolder {
        /**
         * Built when the holder class is first loaded, which is the first getInstance call; JVM
         * class initialization makes this lazy and thread-safe.
         */
        public static final ActivityMonitor INSTANCE = new ActivityMonitor();

        private ActivityMonitorHolder() {
        }
    }

    private ActivityMonitor() {
    }

    public static ActivityMonitor getInstance() {
        return ActivityMonitorHolder.INSTANCE;
    }

    @Nullable
    private Activity getActivity() {
        return this.activityRef == null ? null : this.activityRef.get();
    }

    private void notifyStarted() {
        // Observable.notifyObservers does nothing unless the changed flag is set, and it clears
        // the flag after notifying, so it must be set before every event.
        this.setChanged();
        // The Integer event code arrives as the arg of each observer's update.
        this.notifyObservers(EVENT_STARTED);
    }

    private void notifyStopped() {
        this.setChanged();
        this.notifyObservers(EVENT_STOPPED);
    }

    private static Activity peekActivity(ActivityMonitor activityMonitor) {
        return activityMonitor.getActivity();
    }

    private static void dispatchStarted(ActivityMonitor activityMonitor) {
        activityMonitor.notifyStarted();
    }

    private static void dispatchStopped(ActivityMonitor activityMonitor) {
        activityMonitor.notifyStopped();
    }

    @MainThread
    public void attach(@NonNull final Activity activity) {
        // Replaced on every attach, even when the callbacks are already registered with the
        // application.
        this.activityRef = new WeakReference<>(activity);
        if (this.application == null) {
            this.application = activity.getApplication();
            this.application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }
    }

    @MainThread
    public void detach() {
        if (this.application != null) {
            // Uses the same callbacks instance that attach registered; a different instance would
            // not be removed.
            this.application.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
            this.application = null;
        }

        this.activityRef = null;
    }
}
