/*
 * Single-method callback that receives one value of type T.
 */
package com.xiaomi.appuniverse.common.webview;

public interface JsCallback<T> {
    void onCallback(T value);
}
