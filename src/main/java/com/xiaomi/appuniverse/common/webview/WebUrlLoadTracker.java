/*
 * Tracks, per Context, preloaded URLs whose loading has not started, and lets a background thread
 * wait until they all start. trackPreloadUrl adds a URL. trackUrlLoadingStart removes it and wakes
 * waiters once the set is empty. waitUnStartUrlToStart blocks on that set for at most the timeout.
 */
package com.xiaomi.appuniverse.common.webview;

import android.content.Context;
import android.util.Log;

import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class WebUrlLoadTracker {

    private static final String TAG = "WebUrlLoadTracker";

    /**
     * Weak keys let a discarded Context drop its pending URLs.
     */
    private static Map<Context, Set<String>> sWaitingStartUrls = new WeakHashMap<>();

    public static synchronized void trackPreloadUrl(Context context, String url) {
        Set<String> set = sWaitingStartUrls.get(context);
        if (set == null) {
            set = CollectionUtils.newHashSet();
            sWaitingStartUrls.put(context, set);
        }
        set.add(url);
    }

    public static synchronized void trackUrlLoadingStart(Context context, String url) {
        Set<String> set = sWaitingStartUrls.get(context);
        if (set == null) {
            return;
        }
        set.remove(url);
        if (set.isEmpty()) {
            // Waiters use the set's own monitor, so notifyAll must hold that lock rather than the
            // class lock.
            synchronized (set) {
                set.notifyAll();
            }
        }
    }

    public static void waitUnStartUrlToStart(Context context, long timeout) {
        ThreadUtils.ensureNotUIThread();
        Set<String> set = sWaitingStartUrls.get(context);
        if (set == null) {
            return;
        }
        synchronized (set) {
            // Returns at once when nothing is pending. Otherwise it waits for the notify or the
            // timeout; by Object.wait rules, a timeout of 0 waits with no limit.
            if (set.isEmpty()) {
                return;
            }
            try {
                set.wait(timeout);
            } catch (InterruptedException e) {
                Log.e(TAG, "waitUnStartUrlToStart: ", e);
            }
        }
    }
}
