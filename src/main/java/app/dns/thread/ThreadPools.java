/*
 * Builds four kinds of bounded thread pools. Their threads run at one below normal priority, are
 * named from a prefix plus a number shared by all pools, and hand uncaught exceptions to
 * ThreadExceptionHandler. Each pool comes back wrapped in LoggingExecutorService, which forwards
 * every call and logs a rejected task before rethrowing it. The pools differ in thread counts,
 * queue sizes and rejection policy: the named and database pools throw when full, while the
 * async-load and probe pools silently drop extra work.
 */
package app.dns.thread;

import app.dns.cache.DnsUtils;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 线程池管理类
 * 负责创建和管理应用中各种类型的线程池
 */
public class ThreadPools {
    // 线程计数器
    public static int threadCounter = 0;

    /**
     * 生成下一个线程ID
     *
     * @return 线程ID
     */
    public static int nextThreadId() {
        // Post-increment returns the old value, so the first thread gets suffix 0. The counter is
        // shared, so after two probe threads the first database thread is named "httpDnsDb2".
        return threadCounter++;
    }

    /**
     * 创建命名线程执行器
     * 创建的线程命名格式为：前缀 + nextThreadId()
     *
     * @param name 线程名称前缀
     * @return 日志记录执行器服务实例
     */
    public static ExecutorService createNamedExecutor(final String name) {
        // One thread and a queue of two: with one task running and two waiting, a fourth
        // submission is rejected by AbortPolicy and throws RejectedExecutionException. The single
        // thread is a core thread, so the 30 second keep-alive never ends it.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(2), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + nextThreadId());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
                return thread;
            }
        }, new ThreadPoolExecutor.AbortPolicy());
        return new LoggingExecutorService((executor));
    }

    /**
     * 创建异步加载执行器服务实例
     * 创建的线程命名格式为：httpDnsAsyncLoad + nextThreadId()
     *
     * @return 日志记录执行器服务实例
     */
    public static ExecutorService createAsyncLoadExecutor() {
        // With zero core threads, the executor queues a task and starts one worker if none is
        // running, so tasks run one at a time. With one running and four queued, the next task is
        // discarded with no exception, and the wrapper logs nothing. The worker exits after 30
        // idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(4), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "httpDnsAsyncLoad" + nextThreadId());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
                return thread;
            }
        }, new ThreadPoolExecutor.DiscardPolicy());
        return new LoggingExecutorService(executor);
    }

    /**
     * 创建数据库操作执行器服务实例
     * 创建的线程命名格式为：httpDnsDb + nextThreadId()
     *
     * @return 日志记录执行器服务实例
     */
    public static ExecutorService createDbExecutor() {
        // A second thread starts only after the four-slot queue is full, so capacity is two
        // running plus four waiting; the seventh task throws RejectedExecutionException. The extra
        // thread ends after 30 idle seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(4), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "httpDnsDb" + nextThreadId());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
                return thread;
            }
        }, new ThreadPoolExecutor.AbortPolicy());
        return new LoggingExecutorService(executor);
    }

    /**
     * 创建探测操作执行器服务实例
     * 创建的线程命名格式为：httpDnsProbe + nextThreadId()
     *
     * @return 日志记录执行器服务实例
     */
    public static ExecutorService createProbeExecutor() {
        // With zero core threads and a 60-slot queue, tasks run on a single thread until 60 are
        // waiting. Only then do extra threads start, up to five. Beyond five running plus 60
        // waiting, new tasks are discarded silently. Idle threads end after five seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 5, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(60), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "httpDnsProbe" + nextThreadId());
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
                return thread;
            }
        }, new ThreadPoolExecutor.DiscardPolicy());
        return new LoggingExecutorService(executor);
    }

    /**
     * 包装线程池的执行器服务
     * 任务被拒绝时记录错误日志
     */
    public static class LoggingExecutorService implements ExecutorService {
        // 线程池
        public final ThreadPoolExecutor executor;

        /**
         * 构造函数
         *
         * @param executor 线程池执行器
         */
        public LoggingExecutorService(ThreadPoolExecutor executor) {
            this.executor = executor;
        }


        /**
         * Lifecycle calls like this one are forwarded without logging; only the submit, execute
         * and invoke methods catch rejections.
         */
        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit)
                throws InterruptedException {
            return executor.awaitTermination(timeout, unit);
        }

        @Override
        public void execute(Runnable command) {
            // Any Exception is caught, but only unchecked ones can arise here, and each is logged
            // and rethrown unchanged.
            try {
                executor.execute(command);
            } catch (Exception e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }

        @Override
        public <T> List<Future<T>> invokeAll(
                Collection<? extends Callable<T>> tasks) throws InterruptedException {
            try {
                // ThreadPoolExecutor's invokeAll hands each task to execute, so an AbortPolicy
                // pool can reject partway; the rejection is logged and passed on.
                return executor.invokeAll(tasks);
            } catch (RejectedExecutionException e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }

        @Override
        public <T> List<Future<T>> invokeAll(
                Collection<? extends Callable<T>> tasks,
                long timeout, TimeUnit unit) throws InterruptedException {
            try {
                return executor.invokeAll(tasks, timeout, unit);
            } catch (RejectedExecutionException e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
                throws InterruptedException, ExecutionException {
            try {
                return executor.invokeAny(tasks);
            } catch (RejectedExecutionException e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }

        @Override
        public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            try {
                return executor.invokeAny(tasks, timeout, unit);
            } catch (RejectedExecutionException e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }

        @Override
        public boolean isShutdown() {
            return executor.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return executor.isTerminated();
        }

        @Override
        public void shutdown() {
            executor.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return executor.shutdownNow();
        }

        @Override
        public Future<?> submit(Runnable task) {
            try {
                // Under DiscardPolicy nothing is thrown, so a dropped task still returns a Future
                // whose task never runs.
                return executor.submit(task);
            } catch (RejectedExecutionException e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }

        @Override
        public <T> Future<T> submit(Runnable task, T result) {
            try {
                return executor.submit(task, result);
            } catch (RejectedExecutionException e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            try {
                return executor.submit(task);
            } catch (RejectedExecutionException e) {
                DnsUtils.logError("too many request  " + e.getMessage());
                throw e;
            }
        }
    }

}
