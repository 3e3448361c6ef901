/*
 * Provides two process-wide single-thread scheduled executors, one for IO work and one for CPU
 * work, created when the class loads, and starts HandlerThreads on demand. Executor threads come
 * from a factory that names them with a per-factory counter, e.g. "ThreadManager-IO-thread-1", and
 * makes them non-daemon at normal priority.
 */
package com.tencent.tcr.micro.sdk.utils;

import android.os.HandlerThread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    private static final ScheduledExecutorService sIO_WORKER_EXECUTOR;
    private static final ScheduledExecutorService sCPU_WORKER_EXECUTOR;

    static {
        // With one thread per executor, tasks on each run one at a time, so a long task delays the
        // others queued on it.
        sIO_WORKER_EXECUTOR = Executors.newScheduledThreadPool(1, new NamedThreadFactory("ThreadManager-IO"));
        sCPU_WORKER_EXECUTOR = Executors.newScheduledThreadPool(1, new NamedThreadFactory("ThreadManager-CPU"));
    }

    public static ScheduledExecutorService getIOExecutor() {
        return sIO_WORKER_EXECUTOR;
    }

    public static ScheduledExecutorService getCPUExecutor() {
        return sCPU_WORKER_EXECUTOR;
    }

    public static HandlerThread createHandlerThread(String name) {
        HandlerThread thread = new HandlerThread("TcrThreadManager-" + name);
        // The thread is started before it is returned, so getLooper can be used right away; the
        // caller owns it and must quit it.
        thread.start();
        return thread;
    }

    private static class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;

        NamedThreadFactory(String namePrefix) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Stack size 0 keeps the default; the counter starts at 1 and belongs to each factory,
            // so IO and CPU threads are numbered separately.
            Thread t = new Thread(group, r, namePrefix + "-thread-" + threadNumber.getAndIncrement(), 0);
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
