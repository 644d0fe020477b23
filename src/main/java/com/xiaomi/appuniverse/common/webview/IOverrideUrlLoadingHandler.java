package com.xiaomi.appuniverse.common.webview;

import android.webkit.WebView;

/**
 * Strategy for a WebView navigation; returns true when the handler has taken it over.
 */
public interface IOverrideUrlLoadingHandler {
    boolean handleOverrideUrlLoading(WebView view, String current, String url);
}
