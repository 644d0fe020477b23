package com.xiaomi.appuniverse.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadExecutors {
    public static final int PRIORITY_BG_NORMAL = 10;
    /**
     * Android's THREAD_PRIORITY_DEFAULT, for work the user is waiting on.
     */
    public static final int PRIORITY_FOREGROUND = 0;

    /**
     * Runs tasks one at a time in submission order.
     */
    public static final ThreadPoolExecutor EXECUTOR_SERIAL = newFixedThreadPool(1, "serial");
    /**
     * A second serial queue, so that installs wait only for each other and not for EXECUTOR_SERIAL.
     */
    public static final ThreadPoolExecutor EXECUTOR_SERIAL_FOR_INSTALL = newFixedThreadPool(1, "install");
    public static final ThreadPoolExecutor EXECUTOR_ASYNC_TASK = newCachedThreadPool(4, 64, 10, "async");
    /**
     * The same as EXECUTOR_ASYNC_TASK at default priority, for work a visible page waits on.
     */
    public static final ThreadPoolExecutor EXECUTOR_ASYNC_TASK_FOREGROUND = newCachedThreadPool(2, 64, 10,
            PRIORITY_FOREGROUND, "asyncFg");
    public static final ThreadPoolExecutor EXECUTOR_CONNECTION = newCachedThreadPool(4, 64, 10, "connection");
    public static final ThreadPoolExecutor EXECUTOR_PROXY_BUFFER = newCachedThreadPool(1, 16, 10, "proxyBuffer");
    public static final ThreadPoolExecutor EXECUTOR_DNS_CHECK = newCachedThreadPool(1, 16, 10, "dnsCheck");

    /**
     * Holds delayed work until it is due; the work itself is handed to an executor then, so this
     * thread only ever runs short dispatches.
     */
    public static final Handler sScheduleHandler;

    static {
        HandlerThread scheduleThread = new HandlerThread("schedule");
        scheduleThread.start();
        sScheduleHandler = new Handler(scheduleThread.getLooper());
    }

    /**
     * Threads are made on demand up to maxThreads and those above nThreads end after
     * keepAliveSeconds idle. A task that finds maxThreads busy runs on the caller's thread.
     */
    public static ThreadPoolExecutor newCachedThreadPool(int nThreads, int maxThreads, int keepAliveSeconds,
                                                         String threadFactoryName) {
        return newCachedThreadPool(nThreads, maxThreads, keepAliveSeconds, PRIORITY_BG_NORMAL, threadFactoryName);
    }

    public static ThreadPoolExecutor newCachedThreadPool(int nThreads, int maxThreads, int keepAliveSeconds,
                                                         int priority, String threadFactoryName) {
        return new ThreadPoolExecutor(nThreads, maxThreads,
                keepAliveSeconds, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new MyThreadFactory(threadFactoryName, priority),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Core and maximum size are both nThreads, at background priority 10.
     */
    public static ThreadPoolExecutor newFixedThreadPool(int nThreads, String threadFactoryName) {
        return newFixedThreadPool(nThreads, nThreads, PRIORITY_BG_NORMAL, threadFactoryName);
    }

    public static ThreadPoolExecutor newFixedThreadPool(int nThreads, int maxThreads, int priority, String threadFactoryName) {
        // The queue is unbounded, so threads beyond nThreads are never started and nothing is
        // rejected while the pool runs. The 60-second keep-alive applies only above core size.
        return new ThreadPoolExecutor(nThreads, maxThreads,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new MyThreadFactory(threadFactoryName, priority),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private static class MyThreadFactory implements ThreadFactory {
        /**
         * Shared by all factories, so each pool gets its own prefix.
         */
        private static final AtomicInteger mPoolNumber = new AtomicInteger(1);
        private final ThreadGroup mGroup;
        private final AtomicInteger mThreadNumber = new AtomicInteger(1);
        private final String mNamePrefix;
        private final int mPriority;

        public MyThreadFactory(String whatFeatureOfGroup, int priority) {
            SecurityManager s = System.getSecurityManager();
            mGroup = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            // Example: the second factory created, named "db", makes threads "P2-db1", "P2-db2"
            // and so on.
            mNamePrefix = "P" + mPoolNumber.getAndIncrement() + "-" + whatFeatureOfGroup;
            mPriority = priority;
        }

        @Override
        public Thread newThread(final Runnable r) {
            // the priority is applied on the new thread itself, not on the caller
            Thread t = new Thread(mGroup, new Runnable() {
                @Override
                public void run() {
                    // 10 equals Android's THREAD_PRIORITY_BACKGROUND. The priority is set only
                    // when it differs.
                    if (android.os.Process.getThreadPriority(0) != mPriority) {
                        android.os.Process.setThreadPriority(mPriority);
                    }
                    r.run();
                }
            },
                    mNamePrefix + mThreadNumber.getAndIncrement(),
                    0);
            // Threads are forced non-daemon even when the creating thread is a daemon. Stack size
            // 0 leaves the platform default.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            return t;
        }
    }
}
