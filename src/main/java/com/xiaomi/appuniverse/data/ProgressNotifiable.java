/*
 * Callbacks a data loader uses to report initial state, load start, and load end with paging and
 * error details.
 */
package com.xiaomi.appuniverse.data;

public interface ProgressNotifiable {
    void init(boolean hasData, boolean isLoading);

    void startLoading(boolean hasData);

    void stopLoading(boolean hasData, boolean isLoading, int errorCode);

    void stopLoading(boolean hasData, boolean isLoading, boolean hasMorePage, int errorCode);
}
