/*
 * Keeps a foreground service running while any string key is held. acquire adds a key and starts
 * the service on the first one. Each key also gets a timeout, posted on a background handler with
 * the key as its token, after which release is called for it. release removes the key and stops
 * the service when none remain, and onDestroy drops all timeouts and keys.
 */
package com.xiaomi.appuniverse.data;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.service.ForegroundService;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.Set;

/*
 * 维持性服务，有 key 被持有时保持前台服务运行，每个 key 超时后自动释放。
 * */
public class KeepAliveService extends ForegroundService {
    private static final String TAG = "KeepAliveService";
    private static final Intent serviceIntent = new Intent(AppGlobals.getContext(), KeepAliveService.class);
    public static final long DEFAULT_TIMEOUT = (long) 5 * 60 * 1000;
    public static final String KEY_WAIT_BUG_REPORT_DUMP = "waitBugReportDump";
    private static final Set<String> sKeySet = CollectionUtils.newHashSet();
    private static volatile Handler timingHandler;

    /**
     * Double-checked creation under the class lock, so concurrent acquires create only one timing
     * thread.
     */
    private static void ensureInit() {
        if (timingHandler == null) {
            synchronized (KeepAliveService.class) {
                if (timingHandler == null) {
                    HandlerThread handlerThread = new HandlerThread("keepAliveTimingThread");
                    handlerThread.start();
                    timingHandler = new Handler(handlerThread.getLooper());
                }
            }
        }
    }

    public static void acquire(final String key, long timeOutMills) {
        Log.i(TAG, "acquire keepAlive: %s for %d", key, timeOutMills);
        synchronized (sKeySet) {
            if (sKeySet.isEmpty()) {
                AppGlobals.startService(serviceIntent);
            }
            sKeySet.add(key);
        }
        ensureInit();
        // Acquiring a key again cancels its earlier timeout and starts a new one, for example
        // 300000 ms from now with DEFAULT_TIMEOUT.
        timingHandler.removeCallbacksAndMessages(key);
        timingHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                release(key);
            }
        }, key, SystemClock.uptimeMillis() + timeOutMills);
    }

    public static void release(String key) {
        Log.i(TAG, "release keepAlive: %s", key);
        synchronized (sKeySet) {
            sKeySet.remove(key);
            // A release leaves the key's timeout posted, so that callback later calls release once
            // more.
            if (sKeySet.isEmpty()) {
                AppGlobals.getContext().stopService(serviceIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timingHandler != null) {
            timingHandler.removeCallbacksAndMessages(null);
        }
        // Clearing the keys makes the next acquire see an empty set and start the service again.
        sKeySet.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }
}
