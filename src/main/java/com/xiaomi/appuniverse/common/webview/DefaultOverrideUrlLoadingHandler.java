/*
 * No-op handler that never takes over a navigation: it always returns false, so the WebView loads
 * the URL itself.
 */
package com.xiaomi.appuniverse.common.webview;

import android.webkit.WebView;

public class DefaultOverrideUrlLoadingHandler implements IOverrideUrlLoadingHandler {

    @Override
    public boolean handleOverrideUrlLoading(WebView view, String current, String url) {
        return false;
    }
}
