package com.xiaomi.appuniverse.ui;

/**
 * A web view container that shows a loading view while its page loads.
 */
public interface IWebLoading extends ILoading {

    void setMaxLoadingTime(int maxLoadingTime);

    /**
     * Ends the loading view; a non-zero error code shows the error view that retries retryUrl.
     */
    void stopLoading(int errorCode, String retryUrl);
}
