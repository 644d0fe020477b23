/*
 * Base class for loaders whose subclass supplies `loadData`. `loadAsync` runs it on the connection
 * executor and hands the result to the callback on that same worker thread, not the main thread.
 * `loadSync` runs it on the caller's thread.
 */
package com.xiaomi.appuniverse.loader;

import com.xiaomi.appuniverse.model.DataLoadResult;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.util.ThreadExecutors;

public abstract class AbstractDataLoader<T extends DataLoadResult> {

    private static final String TAG = "AbstractDataLoader";


    protected abstract T loadData();

    public void loadAsync(final ResultCallback<T> callback) {
        ThreadExecutors.EXECUTOR_CONNECTION.execute(new Runnable() {
            @Override
            public void run() {
                T result = loadData();
                callback.onResult(result);
            }
        });
    }


    public T loadSync() {
        return loadData();
    }

}
