/*
 * Schedules work on background executors and on the main thread, with optional delays and
 * cancellation, and checks which thread is running. Background work goes through
 * runOnExecutorDelayed, which records each caller runnable in a shared concurrent map against the
 * wrapper posted to ThreadExecutors.sScheduleHandler. That record lets cancelAsyncTaskAction look
 * the wrapper up and withdraw it while its delay is pending. Main-thread work is posted to
 * AppGlobals.getMainHandler(). The NotBefore variants take a trigger time measured from
 * application start and turn it into a delay.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.LogPrinter;
import android.util.Printer;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.common.compat.FutureTaskCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class ThreadUtils {
    /**
     * Keyed by the caller's runnable; the value is the wrapper that hands it to an executor. An
     * entry lives from scheduling until the runnable finishes or is cancelled, and scheduling the
     * same runnable again replaces the earlier wrapper.
     */
    private static Map<Runnable, Runnable> sScheduledRunnables = new ConcurrentHashMap<>();

    /**
     * Cancelling stops only a wrapper still waiting on the schedule handler. Once the wrapper has
     * passed the job to the executor, removing the callback does not affect it.
     */
    public static void cancelAsyncTaskAction(Runnable action) {
        if (action == null) {
            return;
        }
        Runnable scheduledAction = sScheduledRunnables.remove(action);
        if (scheduledAction == null) {
            return;
        } else {
            ThreadExecutors.sScheduleHandler.removeCallbacks(scheduledAction);
        }
    }

    /**
     * Removes only pending posts of this runnable from the main handler; work scheduled through
     * the executor helpers is not affected.
     */
    public static void cancelRun(Runnable runnable) {
        AppGlobals.getMainHandler().removeCallbacks(runnable);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void dumpLooperMessages(String tag, Looper looper) {
        MessageQueue q = looper.getQueue();
        LogPrinter p = new LogPrinter(android.util.Log.VERBOSE, tag);
        // Reflectively invokes the queue's dump(Printer, String, Handler) with an empty prefix and
        // a null handler, writing each line at VERBOSE under tag.
        ReflectUtils.invoke(q.getClass(), q, "dump", ReflectUtils.getMethodSignature(void.class, Printer.class, String.class, Handler.class), p, "", null);
    }

    public static void ensureNotUIThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("Can't call this method in main thread!");
        }
    }

    public static void ensureUIThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("please call this method in main thread!");
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runInAsyncTask(Runnable runnable) {
        runInAsyncTaskDelayed(runnable, 0);
    }

    public static void runInAsyncTaskDelayed(Runnable runnable, long delayMills) {
        runOnExecutorDelayed(runnable, delayMills, ThreadExecutors.EXECUTOR_ASYNC_TASK);
    }

    /**
     * triggerTime is on the same clock as MarketApp.sinceApplicationStart(). For example, a
     * trigger of 5000 at 3000 since start delays by 2000 ms, and a time already passed runs
     * without delay.
     */
    public static void runInAsyncTaskNotBefore(Runnable runnable, long triggerTime) {
        final long delayMills = triggerTime - MarketApp.sinceApplicationStart();
        if (delayMills > 0) {
            runInAsyncTaskDelayed(runnable, delayMills);
        } else {
            runInAsyncTask(runnable);
        }
    }

    public static void runOnExecutor(Runnable runnable, Executor executor) {
        runOnExecutorDelayed(runnable, 0, executor);
    }

    public static void runOnExecutorDelayed(final Runnable runnable, long delayMills,
                                            final Executor executor) {
        // Removes the bookkeeping entry only after the runnable returns on the executor thread.
        Runnable delegate = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                sScheduledRunnables.remove(runnable);
            }
        };

        Runnable scheduledRunnable = new Runnable() {
            @Override
            public void run() {
                executor.execute(delegate);
            }
        };


        sScheduledRunnables.put(runnable, scheduledRunnable);
        // With zero delay, the wrapper runs on the calling thread and submits straight to the
        // executor, bypassing the handler. The map entry is put before this, so the delegate's
        // removal cannot precede it.
        if (delayMills == 0) {
            scheduledRunnable.run();
        } else {
            ThreadExecutors.sScheduleHandler.postDelayed(scheduledRunnable, delayMills);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        AppGlobals.getMainHandler().post(runnable);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, long delayedMilliSeconds) {
        AppGlobals.getMainHandler().postDelayed(runnable, delayedMilliSeconds);
    }

    /**
     * Runs inline when already on the main thread, so the work finishes before the caller
     * continues; otherwise it is queued like runOnMainThread.
     */
    public static void runOnMainThreadImmediately(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            AppGlobals.getMainHandler().post(runnable);
        }
    }

    public static void runOnMainThreadNotBefore(final Runnable runnable, long triggerTime) {
        final long delayMills = triggerTime - MarketApp.sinceApplicationStart();
        if (delayMills > 0) {
            runOnMainThreadDelayed(runnable, delayMills);
        } else {
            runOnMainThreadImmediately(runnable);
        }
    }

    /**
     * Blocks the calling thread until the main thread has run the runnable. On the main thread it
     * runs inline, because waiting there would block the very thread that has to process the post.
     */
    public static void runOnMainThreadSync(final Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
            return;
        }

        final FutureTaskCompat task = new FutureTaskCompat<Void>();
        AppGlobals.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                task.set(null);
            }
        });

        task.get();
    }

    public static void sleep(long milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (Exception e) {
            // interruption is ignored
        }
    }
}
