/*
 * Resolves a hostname to an IP string, either blocking or asynchronously with a timeout. The async
 * path runs the lookup on the DNS executor and posts a timeout task to the main handler. Both
 * tasks report through a OnceCallback, so the callback receives exactly one result: the resolved
 * IP (null on failure) or null if the timeout fires first.
 */
package com.xiaomi.appuniverse.data.networkstats;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.InetAddressUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;

import java.net.InetAddress;

public class DnsChecker {
    private static String TAG = "DnsChecker";
    private static final long DEFAULT_TIMEOUT = 10 * 1000;

    // timeout == 0 表示不 timeout
    public static void getIpAsync(final String host, final OnceCallback<String> callback, long timeout) {
        if (timeout < 0) {
            timeout = DEFAULT_TIMEOUT;
        }

        final Runnable timeOutRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread and delivers null unless resolution already called the
                // callback.
                callback.call(null);
            }
        };

        Runnable resolveRunnable = new Runnable() {
            @Override
            public void run() {
                String ip = getIpSync(host);
                callback.call(ip);
                // Removed after the call; if the timeout already fired, call returns false and the
                // IP is discarded.
                AppGlobals.getMainHandler().removeCallbacks(timeOutRunnable);
            }
        };

        ThreadExecutors.EXECUTOR_DNS_CHECK.execute(resolveRunnable);

        if (timeout > 0) {
            AppGlobals.getMainHandler().postDelayed(timeOutRunnable, timeout);
        }
    }

    public static String getIpSync(final String host) {
        // Returns null for an empty host or for a host that is already an IP literal, as well as
        // on lookup failure.
        if (TextUtils.isEmpty(host) || InetAddressUtils.isIpAddress(host)) {
            return null;
        }

        String ip = null;
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            ip = inetAddress.getHostAddress();
        } catch (Exception e) {
            Log.w(TAG, "can not get ip: " + host + ", " + e.toString());
        }

        return ip;
    }

    /**
     * Only the first call passes; the flag is checked and set under the lock, and onCall then runs
     * outside it on the caller's thread.
     */
    public static abstract class OnceCallback<T> {
        protected volatile boolean mIsCalled = false;

        public boolean call(T result) {
            synchronized (this) {
                if (mIsCalled) {
                    return false;
                }
                mIsCalled = true;
            }

            onCall(result);

            return true;
        }

        public abstract void onCall(T result);
    }
}
