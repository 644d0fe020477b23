/*
 * Receives web load errors, timeouts and finished pages; returning true from onLoadTimeout skips
 * the default timeout handling.
 */
package com.xiaomi.appuniverse.ui;

import android.webkit.WebView;

public interface WebViewClientListener {

    void onLoadError(WebView webView, String failingUrl);

    boolean onLoadTimeout(WebView webView, String url);

    void onPageFinished(WebView view, String url);
}
