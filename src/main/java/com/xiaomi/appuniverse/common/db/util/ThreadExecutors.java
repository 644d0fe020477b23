package com.xiaomi.appuniverse.common.db.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadExecutors {
    public static final int PRIORITY_BG_NORMAL = 10;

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
