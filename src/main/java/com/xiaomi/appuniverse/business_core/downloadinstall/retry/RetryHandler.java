/*
 * Base for per-download retry policies. Subclasses decide whether and how a failed download may be
 * retried immediately, periodically or by escape, and they track its retry type and count. Only
 * the time-window check and the combined periodic condition are implemented here.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.retry;

import com.xiaomi.appuniverse.model.ClientConfig;

public abstract class RetryHandler {
    /**
     * Starts as RETRY_TYPE_NONE (-1) until a subclass assigns a type.
     */
    protected int retryType = RetryType.RETRY_TYPE_NONE;

    public abstract boolean canRetryDownloadEscape();

    public abstract boolean canRetryDownloadImmediately();

    public abstract boolean canRetryDownloadPeriodly();

    public abstract boolean exceedPeriodlyMaxRetryCountLimit();

    public abstract int getRetryCount();

    public abstract int getRetryType();

    public abstract int initRetryType();

    public abstract boolean isBasicPeriodlyRetrySatisfied();

    public abstract boolean retryDownloadEscape();

    public abstract void retryDownloadImmediately();

    public abstract void retryDownloadPeriodly();

    /**
     * Compares the milliseconds since the last retry with maxAutoRetryInterval times 604800000,
     * the number of milliseconds in one week; for example, an interval of 2 allows 14 days.
     */
    private boolean exceedPeriodlyMaxAutoRetryInterval(long lastRetryTime) {
        return System.currentTimeMillis()
                - lastRetryTime > ClientConfig.get().maxAutoRetryInterval * 604800000;
    }

    /**
     * True only while the periodic retry count is under its limit and the last retry still falls
     * inside that window.
     */
    public boolean isBasicPeriodlyRetrySatisfied(long lastRetryTime) {
        return !exceedPeriodlyMaxRetryCountLimit() && !exceedPeriodlyMaxAutoRetryInterval(lastRetryTime);
    }
}
