package com.xiaomi.appuniverse.common.compat;

/**
 * A result that one thread sets and others wait for. Unlike FutureTask it runs nothing itself and
 * its get methods throw no checked exceptions: an interrupted wait ends like a timed-out one.
 */
public class FutureTaskCompat<V> {
    private final Object mLock = new Object();
    private boolean mDone;
    private V mResult;

    /**
     * Only the first call counts; later ones are ignored, so the waiters all see one result.
     */
    public void set(V result) {
        synchronized (mLock) {
            if (mDone) {
                return;
            }
            mResult = result;
            mDone = true;
            mLock.notifyAll();
        }
    }

    /**
     * Waits until set is called. Returns null when the wait is interrupted.
     */
    public V get() {
        synchronized (mLock) {
            while (!mDone) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return mResult;
        }
    }

    /**
     * Waits at most timeoutMillis; returns defaultValue when no result came in that time.
     */
    public V get(long timeoutMillis, V defaultValue) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (mLock) {
            while (!mDone) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return defaultValue;
                }
                try {
                    mLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return defaultValue;
                }
            }
            return mResult;
        }
    }
}
