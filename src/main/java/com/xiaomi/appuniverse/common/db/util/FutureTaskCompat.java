package com.xiaomi.appuniverse.common.db.util;

import java.util.concurrent.CountDownLatch;

/**
 * A result that one thread sets once and others wait for. get() blocks until set() is called; an
 * interrupt does not end the wait, it is restored on the thread once the result is there.
 */
public class FutureTaskCompat<T> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile T mResult;

    public void set(T result) {
        mResult = result;
        mDone.countDown();
    }

    public T get() {
        boolean interrupted = false;
        while (true) {
            try {
                mDone.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mResult;
    }
}
