/*
 * Enum singleton that runs upload operations on a single worker thread, so queued operations
 * execute one at a time in submission order.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;

import java.util.concurrent.ThreadPoolExecutor;

public enum DataUploader {
    INSTANCE;

    private ThreadPoolExecutor sExecutor;

    public interface UploadOperation {
        void doOperation();
    }

    private DataUploader() {
        this.sExecutor = ThreadExecutors.newFixedThreadPool(1, "DataUploader");
    }

    public void enqueOperation(final UploadOperation option) {
        this.sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked when the task runs, not when it is queued; an offline
                // operation is dropped, not requeued.
                if (!MarketUtils.isConnected()) {
                    return;
                }
                option.doOperation();
            }
        });
    }
}
