/*
 * Caches the value from newObject and rebuilds it on get when it is null or more than
 * keepAliveTime milliseconds of elapsedRealtime have passed since it was built.
 */
package com.xiaomi.appuniverse.util;

import android.os.SystemClock;

public abstract class ExpireableObject<T> {
    private volatile T obj;
    private volatile long keepAliveTime;
    private volatile long createTime;

    public ExpireableObject(long keepAliveTime) {
        this(keepAliveTime, false);
    }

    public ExpireableObject(long keepAliveTime, boolean refresh) {
        this.keepAliveTime = keepAliveTime;
        if (refresh) {
            get();
        }
    }

    public abstract T newObject();

    /**
     * Synchronized, so concurrent callers trigger one rebuild per expiry, unless newObject returns
     * null.
     */
    public synchronized T get() {
        if (obj == null || SystemClock.elapsedRealtime() - createTime > keepAliveTime) {
            obj = newObject();
            createTime = SystemClock.elapsedRealtime();
        }
        return obj;
    }
}
