/*
 * Turns the url into an Intent via MarketUtils, lets WebViewUtils amend it using the referrer, and
 * starts it from the WebView's context.
 */
package com.xiaomi.appuniverse.common.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.xiaomi.appuniverse.util.MarketUtils;

public class OpaqueOverrideUrlLoadingHandler implements IOverrideUrlLoadingHandler {
    @Override
    public boolean handleOverrideUrlLoading(WebView webView, String referrer, String url) {
        Intent intent = MarketUtils.parseUrlIntoIntent(url);
        WebViewUtils.amendIntentToDisableAutoInstallIfNotPriviledged(intent, referrer);

        try {
            // Any launch failure, such as no activity matching the intent, is ignored.
            webView.getContext().startActivity(intent);
        } catch (Exception e) {
        }
        return true; // returns true to avoid default handling
    }
}
