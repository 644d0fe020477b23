/*
 * Inflates layout resources on one background thread and hands each result to a listener on the
 * main thread. inflate() fills a pooled request with weak references to this inflater, the parent
 * and the callback, and puts it on the thread's blocking queue. run() takes each request and
 * inflates it with the shared inflater, unless the owner is gone or its Activity is finished. It
 * then posts the request to a main-looper handler. The handler inflates synchronously if no view
 * was produced, calls the listener, and clears the request back into a pool of at most 10. stop()
 * ends the thread and drops queued requests and already posted results.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pools;

import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.inflate.MarketLayoutInflater;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Helper class for inflate layouts asynchronously
 */
public class AsyncLayoutInflaterPlus {
    private static final String TAG = "AsyncLayoutInflaterPlus";

    /**
     * Read both on the background thread and in the handler on the main thread, so one inflater
     * instance serves both paths.
     */
    LayoutInflater mInflater;
    Handler mHandler;
    InflateThread mInflateThread;

    public interface OnInflateFinishedListener {
        void onInflateFinished(View view, int resid, ViewGroup parent);
    }

    public AsyncLayoutInflaterPlus(Context context) {
        mInflater = new BasicInflater(context);
        // Bound to the main looper, so listeners always run on the UI thread whichever thread
        // called inflate().
        mHandler = new InflaterHandler(Looper.getMainLooper(), this);
        mInflateThread = new InflateThread();
        // Each instance owns one thread, started here and ended only by stop().
        mInflateThread.start();
    }

    /**
     * The request keeps only weak references, so a queued request never keeps the parent, listener
     * or this object reachable. Inflation always uses attachToRoot false, so the parent only
     * supplies layout params and the caller must add the view itself.
     */
    public void inflate(int resid, ViewGroup parent,
                        OnInflateFinishedListener callback) {
        if (callback == null) {
            throw new NullPointerException("callback argument may not be null!");
        }
        InflateThread inflateThread = mInflateThread;
        // Reuses a request from the pool when one is free, otherwise allocates a new one.
        InflateRequest request = inflateThread.obtainRequest();
        request.inflaterPlusRef = new WeakReference<>(this);
        request.resid = resid;
        request.parentRef = new WeakReference<>(parent);
        request.callbackRef = new WeakReference<>(callback);
        inflateThread.enqueue(request);
    }

    /**
     * Order matters: quit() stops the loop and empties the queue first, then removing handler
     * messages discards results already posted but not yet delivered.
     */
    public void stop() {
        Log.d(TAG, "stop");
        if (mInflateThread != null) {
            mInflateThread.quit();
            Log.d(TAG, "mInflateThread quit done!");
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            Log.d(TAG, "mHandler removeCallbacksAndMessages done!");
        }
    }

    private static class InflateRequest {

        WeakReference<ViewGroup> parentRef;
        int resid;
        View view;
        WeakReference<OnInflateFinishedListener> callbackRef;
        // add AsyncLayoutInflaterPlus weakReference, So if AsyncLayoutInflaterPlus is finished(e.g. activity is destroyed),
        // we can not process this request;
        WeakReference<AsyncLayoutInflaterPlus> inflaterPlusRef;

        InflateRequest() {
        }
    }

    private static class InflateThread extends Thread {
        /**
         * Volatile because quit() writes it on the caller's thread while run() reads it on the
         * inflate thread.
         */
        private volatile boolean mQuit = false;

        private LinkedBlockingQueue<InflateRequest> mQueue = new LinkedBlockingQueue<InflateRequest>();

        /**
         * Holds at most 10 released requests; a release into a full pool leaves that request to
         * the garbage collector.
         */
        private Pools.SynchronizedPool<InflateRequest> mRequestPool = new Pools.SynchronizedPool<InflateRequest>(10);
        public InflateThread() {
            setName("AsyncLayoutInflaterPlus.InflateThread");
        }

        public void enqueue(InflateRequest request) {
            try {
                mQueue.put(request);
            } catch (Exception e) {
                // put() on this unbounded queue only fails if the calling thread is interrupted;
                // that is rethrown unchecked so inflate() needs no throws clause.
                throw new RuntimeException(
                        "Failed to enqueue async inflate request", e);
            }
        }

        public InflateRequest obtainRequest() {
            InflateRequest request = mRequestPool.acquire();
            if (request == null) {
                request = new InflateRequest();
            }
            return request;
        }

        public void quit() {
            Log.d("InflateThread", "start quit, current queue size " + mQueue.size());
            mQuit = true;
            // Interrupting wakes a blocked take(); run() then loops back to the mQuit check and
            // returns.
            interrupt();
            if (!CollectionUtils.isEmpty(mQueue)){
                mQueue.clear();
                Log.d("InflateThread", "start quit, mQueue clear!");
            }

            // Runs until mRequestPool.acquire() returns null, clearing each returned request so it no
            // longer keeps views or listeners reachable.
            while (true) {
                InflateRequest request = mRequestPool.acquire();
                if (request == null) {
                    break;
                }
                request.inflaterPlusRef.clear();
                request.callbackRef.clear();
                request.parentRef.clear();
                request.resid = 0;
                request.view = null;
            }
        }

        /**
         * Fields are cleared before pooling, so a pooled request holds no view or references.
         * Releasing the same instance twice makes the pool throw IllegalStateException, which is
         * only logged.
         */
        public void releaseRequest(InflateRequest request) {
            if (request != null) {
                request.parentRef.clear();
                request.resid = 0;
                request.view = null;
                request.inflaterPlusRef.clear();
                request.callbackRef.clear();
                try {
                    mRequestPool.release(request);
                } catch (IllegalStateException e) {
                    Log.e("AsyncLayoutInflaterPlus", "Already in the pool!");
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                if (mQuit) {
                    return;
                }
                InflateRequest request;
                try {
                    // Blocks until a request arrives; an interrupt leads back to the mQuit check
                    // at the top of the loop.
                    request = mQueue.take();
                } catch (InterruptedException ex) {
                    // Odd, just continue
                    Log.w("AsyncLayoutInflaterPlus", ex.getMessage(), ex);
                    continue;
                }
                try {
                    AsyncLayoutInflaterPlus inflaterPlus = request.inflaterPlusRef.get();
                    ViewGroup parent = request.parentRef.get();
                    if (inflaterPlus != null) {
                        Context context = inflaterPlus.mInflater.getContext();
                        // if Activity is finished, the request is dropped
                        if (context instanceof Activity && ActivityUtil.isActivityFinished((Activity) context)) {
                            continue;
                        }
                        // If the owner has been collected, view stays null, and the post below is
                        // skipped for the same reason.
                        request.view = inflaterPlus.mInflater.inflate(request.resid, parent, false);
                    }
                } catch (RuntimeException ex) {
                    // retried on the UI thread
                    Log.w("AsyncLayoutInflaterPlus", "Failed to inflate resource in the background! Retrying on the UI thread", ex);
                } catch (Exception ex) {
                    // A failed background inflate leaves view null, which makes handleMessage
                    // inflate again on the main thread.
                    Log.w("AsyncLayoutInflaterPlus", "Failed to inflate resource in the background! Retrying on the UI thread", ex);
                }

                // Checked again after inflating, so a request finishing while stop() runs is never
                // posted.
                if (mQuit) {
                    break;
                }

                try {
                    AsyncLayoutInflaterPlus inflaterPlus = request.inflaterPlusRef.get();
                    if (inflaterPlus != null) {
                        // The request travels as msg.obj and handleMessage casts it back; the what
                        // value of 0 is not read.
                        Message.obtain(inflaterPlus.mHandler, 0, request)
                                .sendToTarget();
                    }
                } catch (Exception ex) {
                    Log.w("AsyncLayoutInflaterPlus", ex.getMessage(), ex);
                }
            }
        }
    }

    private static class InflaterHandler extends Handler {
        /**
         * Weak so that pending messages do not keep the owning inflater reachable.
         */
        private WeakReference<AsyncLayoutInflaterPlus> inflaterPlusRef;

        InflaterHandler(Looper looper, AsyncLayoutInflaterPlus inflaterPlus) {
            super(looper);
            inflaterPlusRef = new WeakReference<>(inflaterPlus);
        }

        @Override
        public void handleMessage(Message msg) {
            InflateRequest request = (InflateRequest) msg.obj;
            // Synchronous fallback on the main thread; an exception here is not caught and
            // surfaces on the UI thread.
            if (request.view == null) {
                AsyncLayoutInflaterPlus inflaterPlus = request.inflaterPlusRef.get();
                ViewGroup parent = request.parentRef.get();
                if (inflaterPlus != null) {
                    request.view = inflaterPlus.mInflater.inflate(
                            request.resid, parent, false);
                }
            }
            OnInflateFinishedListener callback = request.callbackRef.get();
            ViewGroup parent = request.parentRef.get();
            // If the listener was collected, the inflated view is discarded, but the request is
            // still released below.
            if (callback != null) {
                callback
                        .onInflateFinished(request.view, request.resid, parent);
            }
            // Uses the handler's own reference, not the request's; if the owner is gone the
            // request is simply not returned to the pool.
            AsyncLayoutInflaterPlus inflaterPlus = inflaterPlusRef.get();
            if (inflaterPlus != null) {
                inflaterPlus.mInflateThread.releaseRequest(request);
            }
        }
    }

    public static class BasicInflater extends MarketLayoutInflater {
        public BasicInflater(Context context) {
            super(context);
        }
    }
}
