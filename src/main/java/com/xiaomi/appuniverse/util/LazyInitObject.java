/*
 * Creates the value on the first get, using double-checked locking on this object. everCreated
 * stops a null result from init being retried, so null is returned from then on.
 */
package com.xiaomi.appuniverse.util;

public abstract class LazyInitObject<T> {
    private volatile boolean everCreated;
    protected volatile T wrapped = null;

    public T get() {
        if (needCreate()) {
            synchronized (this) {
                if (needCreate()) {
                    this.wrapped = init();
                    this.everCreated = true;
                }
            }
        }
        return this.wrapped;
    }

    protected boolean needCreate() {
        return this.wrapped == null && !this.everCreated;
    }

    protected abstract T init();
}
