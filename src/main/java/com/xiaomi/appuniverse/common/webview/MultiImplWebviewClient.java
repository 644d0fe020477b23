/*
 * Wraps a delegate WebViewClient held in mImpl and passes each overridden callback to it with
 * unchanged arguments, returning the delegate's result where there is one. The field is protected
 * and non-final, so a subclass can replace the default plain WebViewClient with its own handler
 * while URL overriding stays fixed in this class.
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
import android.webkit.WebViewClient;

/**
 * Forwards {@link WebViewClient} callbacks to {@link #mImpl}, except {@link #shouldOverrideUrlLoading}.
 */
public class MultiImplWebviewClient extends WebViewClient {
    /**
     * Starts as a plain WebViewClient, so until it is replaced every forwarded callback gets the
     * platform default behaviour.
     */
    protected WebViewClient mImpl = new WebViewClient();

    @Override
    @TargetApi(23)
    public void onPageCommitVisible(WebView view, String url) {
        mImpl.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mImpl.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mImpl.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mImpl.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        mImpl.onReceivedError(view, request, error);
    }

    @Override
    @TargetApi(23)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        mImpl.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        mImpl.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The delegate must either proceed or cancel through handler; the platform default cancels
        // the load.
        mImpl.onReceivedSslError(view, handler, error);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return mImpl.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the url itself instead of the app handling it.
        return false;
    }
}
