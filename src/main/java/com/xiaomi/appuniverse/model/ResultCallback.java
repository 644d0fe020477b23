/*
 * Generic single-method callback that receives one result value.
 */
package com.xiaomi.appuniverse.model;

public interface ResultCallback<T> {
    void onResult(T result);
}
