/*
 * Forms a chain of WebView clients: each instance may hold a wrapped client, and most callbacks
 * forward to it when present or fall back to the platform default otherwise. The error callbacks
 * are final here and narrow errors down to the main frame. dispatchError then asks shouldRetry
 * and, if no retry is taken, calls onError; both walk the same wrapped chain. onPageStarted
 * records the main-frame URL, and the legacy and SSL error callbacks compare against it because
 * they carry no main-frame flag.
 */
package com.xiaomi.appuniverse.common.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Map;

public class CommonWebViewClient extends MultiImplWebviewClient {
    private static final String TAG = "CommonWebViewClient";

    /**
     * Next client in the chain; null means this instance is the last link and falls back to
     * default behavior.
     */
    protected CommonWebViewClient mWrapped;

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Both public overloads funnel into the private three-argument form; headers exist only on
        // this API 21 path, and the legacy path passes null.
        return shouldInterceptRequest(view, request.getUrl().toString(), request.getRequestHeaders());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return shouldInterceptRequest(view, url, null);
    }

    /**
     * Walks the chain through each wrapped client; the innermost one ends at the parent's
     * two-argument method, which receives only the URL.
     */
    private WebResourceResponse shouldInterceptRequest(WebView view, String url, Map<String, String> headers) {
        if (mWrapped != null) {
            return mWrapped.shouldInterceptRequest(view, url, headers);
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Hook reached from dispatchError only when shouldRetry declined; it does nothing when there
     * is no wrapped client.
     */
    public void onError(WebView view, int errorCode, String description, String failingUrl) {
        if (mWrapped != null) {
            mWrapped.onError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(23)
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "onReceivedError: " + request.getUrl().toString());
            Log.d(TAG, (request.isForMainFrame() ? "main " : "not main") + ", " +
                    "error: " + error.getErrorCode() + ", " + error.getDescription());
        }

        // Subresource failures are only logged; only main-frame failures reach shouldRetry and
        // onError, and super is called in both cases.
        if (request.isForMainFrame()) {
            dispatchError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
        super.onReceivedError(view, request, error);
    }

    @TargetApi(23)
    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "onReceivedHttpError: " +
                    (request.isForMainFrame() ? "main " : "not main") +
                    request.getUrl().toString());
        }

        if (request.isForMainFrame()) {
            // The HTTP status stands in for errorCode, so a main-frame 404 response dispatches
            // errorCode 404 with the reason phrase as its description.
            dispatchError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * Set by onPageStarted and null before any page starts; the legacy and SSL error callbacks
     * compare against it to decide whether a failure belongs to the main frame.
     */
    private String mMainFrameUrl;

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "onReceivedError legacy: " + failingUrl);
        }

        // legacy API doesn't indicate main frame or not, so we check the url to verify it.
        if (!TextUtils.equals(failingUrl, mMainFrameUrl)) {
            if (MarketUtils.DEBUG_NETWORK) {
                Log.d(TAG, "onReceivedError legacy: ignored because failed url is not main url");

                Log.v(TAG, "failed: " + failingUrl);
                Log.v(TAG, "main:  " + mMainFrameUrl);
            }
            return;
        }

        dispatchError(view, errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "onReceivedSslError: " + error.getUrl());
        }

        // When the chain opts to ignore the error, the load proceeds and nothing is dispatched or
        // passed to super.
        if (shouldIgnoreSslError(view, handler, error)) {
            handler.proceed();
            return;
        }

        String errorUrl = error.getUrl();
        if (TextUtils.equals(errorUrl, mMainFrameUrl)) {
            // The primary SSL error constant becomes errorCode, and the certificate's string form
            // becomes the description.
            dispatchError(view, error.getPrimaryError(), error.getCertificate().toString(), error.getUrl());

        } else {
            if (MarketUtils.DEBUG_NETWORK) {
                Log.d(TAG, "onReceivedSslError: ignored because failed url is not main url");

                Log.v(TAG, "failed: " + errorUrl);
                Log.v(TAG, "main:  " + mMainFrameUrl);
            }
        }
        // Reached whether or not the error matched the main frame and was dispatched.
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Returns true when a retry was requested, in which case onError is skipped.
     */
    private boolean dispatchError(WebView view, int errorCode, String description, String failingUrl) {
        if (shouldRetry(view, errorCode, description, failingUrl)) {
            return true;
        }
        onError(view, errorCode, description, failingUrl);
        return false;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (mWrapped != null) {
            mWrapped.onPageCommitVisible(view, url);
        } else {
            super.onPageCommitVisible(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mWrapped != null) {
            return mWrapped.shouldOverrideUrlLoading(view, url);
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "onPageFinished: " + url);
        }

        if (mWrapped != null) {
            mWrapped.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (MarketUtils.DEBUG_NETWORK) {
            Log.d(TAG, "onPageStarted: " + url);
        }

        // Recorded before delegating, so this instance's own error callbacks match failures
        // against the latest started page.
        mMainFrameUrl = url;

        if (mWrapped != null) {
            mWrapped.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
            // Dark-mode adaptation runs only when there is no wrapped client, and it is skipped
            // for one fixed URL.
            if (!url.equals("https://portal.example/hd/redpack/mine.html")) {
                DarkUtils.adaptDarkWebView(view);
            }
        }
    }

    /**
     * A true answer from any link suppresses onError for that error; without a wrapped client the
     * answer is false.
     */
    public boolean shouldRetry(WebView view, int errorCode, String description, String failingUrl) {
        if (mWrapped != null) {
            return mWrapped.shouldRetry(view, errorCode, description, failingUrl);
        }
        return false;
    }

    public boolean onLoadTimeout(WebView view, String url) {
        if (mWrapped != null) {
            return mWrapped.onLoadTimeout(view, url);
        }
        return false;
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        if (mWrapped != null) {
            mWrapped.onReceivedLoginRequest(view, realm, account, args);
        } else {
            super.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Consulted before the main-frame check in onReceivedSslError; true makes the load proceed
     * past the error.
     */
    public boolean shouldIgnoreSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (mWrapped != null) {
            return mWrapped.shouldIgnoreSslError(view, handler, error);
        }
        return false;
    }

    public CommonWebViewClient() {
    }

    public CommonWebViewClient(CommonWebViewClient wrapped) {
        mWrapped = wrapped;
    }

    /**
     * Replaces the link at any time; later callbacks go to the new client.
     */
    public void setWrappedClient(CommonWebViewClient wrapped) {
        mWrapped = wrapped;
    }
}
