package com.xiaomi.appuniverse.util;

/**
 * Writes every uncaught exception to the app's disk log before the handler that was installed
 * before it (normally the system's, which ends the process) gets it.
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UncaughtException";

    private final Thread.UncaughtExceptionHandler mPrevious;

    private DefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    /**
     * Installs the handler once; a second call leaves the installed one in place.
     */
    public static synchronized void registerUncaughtException() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof DefaultUncaughtExceptionHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Log.toDisk.e(TAG, "uncaught exception in thread " + thread.getName(), throwable);
        } catch (Throwable logFailure) {
            // the log must not stop the exception from reaching the previous handler
        }
        if (mPrevious != null) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
