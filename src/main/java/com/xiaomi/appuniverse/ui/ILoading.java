package com.xiaomi.appuniverse.ui;

/**
 * A view that can show its loading state for at most the given time.
 */
public interface ILoading {

    void startLoadingView(int timeout);
}
