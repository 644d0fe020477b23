/*
 * Adds a timed fallback to URL loading. When a navigated URL's query carries a fallback external
 * URL and a positive timeout, a FallbackExternalUrlRunnable is prepared and started when the next
 * page begins. A finished page or a non-redirect navigation cancels it. If neither happens before
 * the timeout, the runnable opens the fallback URL.
 */
package com.xiaomi.appuniverse.common.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.UriUtils;

public class FallbackWebViewClient extends CommonWebViewClient {
    private FallbackExternalUrlRunnable fallbackExternalUrlRunnable;

    private void tryUpdateFallbackRunnable(WebView view, Uri uri) {
        String url = UriUtils.getQueryParameterSafe(uri, "marketClientControlParam_fallback_external_url");
        long timeout = ExtraParser.getLongFromUri(uri, "marketClientControlParam_timeout", 0L);
        // Both parameters are needed, and a missing timeout defaults to 0. A query with
        // timeout=3000 but no fallback URL, or a fallback URL with no timeout, keeps the previous
        // runnable unchanged.
        if (!TextUtils.isEmpty(url) && timeout > 0) {
            if (fallbackExternalUrlRunnable != null) {
                fallbackExternalUrlRunnable.cancel();
            }
            fallbackExternalUrlRunnable = new FallbackExternalUrlRunnable(view.getContext(), url, timeout);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (fallbackExternalUrlRunnable != null) {
            fallbackExternalUrlRunnable.cancel();
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String current, Bitmap bitmap) {
        super.onPageStarted(view, current, bitmap);
        if (fallbackExternalUrlRunnable != null) {
            fallbackExternalUrlRunnable.start();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        tryUpdateFallbackRunnable(view, uri);

        if (fallbackExternalUrlRunnable != null) {
            if (WebViewUtils.isRedirectRequest(view, url)) {
                // Once the fallback has already fired, further redirects in this chain are
                // swallowed.
                if (fallbackExternalUrlRunnable.isFinished()) {
                    return true;
                }
            } else {
                fallbackExternalUrlRunnable.cancel();
            }
        }

        return super.shouldOverrideUrlLoading(view, url);
    }
}
