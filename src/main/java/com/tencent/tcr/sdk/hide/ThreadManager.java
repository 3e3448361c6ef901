/*
 * Provides shared background executors and started HandlerThreads, all with readable thread names.
 * Both executors are static and are created when the class loads. Each has one thread, so its
 * tasks run one at a time.
 */
package com.tencent.tcr.sdk.hide;

import android.os.HandlerThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

    private static final ScheduledExecutorService ioExecutor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("ThreadManager-IO"));

    private static final ScheduledExecutorService cpuExecutor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("ThreadManager-CPU"));

    public static ScheduledExecutorService getIoExecutor() {
        return ioExecutor;
    }

    public static ScheduledExecutorService getCpuExecutor() {
        return cpuExecutor;
    }

    /**
     * Returns the thread already started; nothing here quits it, so the caller must do so.
     */
    public static HandlerThread createHandlerThread(String name) {
        HandlerThread thread = new HandlerThread("TcrThreadManager-" + name);
        thread.start();
        return thread;
    }

    public static class NamedThreadFactory implements ThreadFactory {

        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public NamedThreadFactory(String schemeName) {
            SecurityManager sm = System.getSecurityManager();
            group = (sm != null) ? sm.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = schemeName;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named "<prefix>-thread-1", "-2" and so on. A stack size of 0 leaves the
            // size to the platform. Daemon status and priority are inherited from the creating
            // thread, so below they are reset to non-daemon and normal priority.
            Thread t = new Thread(group, r, namePrefix + "-thread-"
                    + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
