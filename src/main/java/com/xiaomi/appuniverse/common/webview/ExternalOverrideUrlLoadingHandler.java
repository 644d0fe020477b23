/*
 * Hands a navigation URL to another app: the parsed intent loses any explicit component or
 * selector, gains the browsable category and is started from the WebView's context.
 */
package com.xiaomi.appuniverse.common.webview;

import android.content.Intent;
import android.webkit.WebView;

import com.xiaomi.appuniverse.util.MarketUtils;

public class ExternalOverrideUrlLoadingHandler implements IOverrideUrlLoadingHandler {
    @Override
    public boolean handleOverrideUrlLoading(WebView view, String current, String url) {
        Intent intent = MarketUtils.parseUrlIntoIntent(url);
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        }
        WebViewUtils.amendIntentToDisableAutoInstallIfNotPriviledged(intent, current);
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            // ignore
        }
        // Returns true even when the start threw, so the WebView never loads this URL itself.
        return true;
    }
}
