package com.xiaomi.appuniverse.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * A handler on a worker thread of its own that is started only when first used, so classes can
 * hold one from construction without starting a thread nobody needs. Subclasses override init to
 * supply their own Handler on getLooper(); get() returns it as T.
 */
public class DelayInitHandler<T> {
    private final String mThreadName;
    private HandlerThread mThread;
    private Handler mHandler;

    public DelayInitHandler(String threadName) {
        mThreadName = threadName;
    }

    /**
     * The worker thread's looper, starting the thread on first call.
     */
    public synchronized Looper getLooper() {
        if (mThread == null) {
            mThread = new HandlerThread(mThreadName);
            mThread.start();
        }
        return mThread.getLooper();
    }

    /**
     * Makes the handler, once, on first use. The default handler runs posted work only.
     */
    public Handler init() {
        return new Handler(getLooper());
    }

    private synchronized Handler handler() {
        if (mHandler == null) {
            mHandler = init();
        }
        return mHandler;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        return (T) handler();
    }

    public boolean post(Runnable runnable) {
        return handler().post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler().postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }

    public boolean sendEmptyMessage(int what) {
        return handler().sendEmptyMessage(what);
    }

    public void removeMessages(int what) {
        handler().removeMessages(what);
    }

    public Message obtainMessage(int what, Object obj) {
        return handler().obtainMessage(what, obj);
    }

    /**
     * Stops the worker thread after the work already queued; later posts are dropped. Does
     * nothing if the thread never started.
     */
    public synchronized void release() {
        if (mThread != null) {
            mThread.quitSafely();
        }
    }
}
