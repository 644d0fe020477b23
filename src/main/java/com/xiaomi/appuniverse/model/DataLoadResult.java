/*
 * Pairs loaded data with an error code in which 0 means success. The code starts at 0, so a result
 * whose code was never set reports success even when its data is null.
 */
package com.xiaomi.appuniverse.model;

public class DataLoadResult<T> {
    private T data;
    private int loadErrorCode = 0;

    public T getData() {
        return this.data;
    }

    public int getLoadErrorCode() {
        return this.loadErrorCode;
    }

    public boolean loadSuccessful() {
        return this.loadErrorCode == 0;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setLoadErrorCode(int loadErrorCode) {
        this.loadErrorCode = loadErrorCode;
    }
}
