/*
 * Shows one web page, taken from the "url" intent extra, in an embedded WebView with a progress
 * bar and a loading/error view. The Back key steps back through the page history before it closes
 * the activity. When a page opens a link in a new window, a hidden WebView catches that window's
 * first navigation and starts a new activity for it. A load error blanks the page and shows the
 * error in the loading view, whose retry reloads the first URL.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.network.connection.UserAgent;
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient;
import com.xiaomi.appuniverse.common.webview.WebViewUtils;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LoadError;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.widget.SimpleLodingView;

@PageSettings(pageTag = "liteH5", needSearchView = false)
public class LiteWebActivity extends BaseActivity {
    private static final String TAG = "LiteWebActivity";

    private ViewGroup mContainer;
    private WebView mWebView;
    private String mUrl;
    private ProgressBar mProgressView;
    private String lastUrl;
    private SimpleLodingView mLoadingView;

    @Override
    public boolean handleIntent(boolean cold) {
        boolean result = super.handleIntent(cold);

        // Both fields start from the same URL. lastUrl then follows each navigation and is passed
        // as the previous URL to the override check, while mUrl stays fixed for reloads.
        mUrl = lastUrl = ExtraParser.getStringFromIntent(getIntent(), "url");

        // A missing or empty extra reports the intent as unusable, even when the base class
        // accepted it.
        return result && !TextUtils.isEmpty(mUrl);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lite_web_activity);

        mContainer = (ViewGroup) findViewById(R.id.container);
        mWebView = (WebView) findViewById(R.id.webview);
        mProgressView = (ProgressBar) findViewById(R.id.progress);
        mLoadingView = (SimpleLodingView) findViewById(R.id.loadingView);
        // Registers this activity as the loading view's refresh target, so the retry action there
        // reaches refreshData.
        mLoadingView.getArgs().setRefreshable(this);

        // Without a URL the WebView is left unconfigured and blank.
        if (!TextUtils.isEmpty(mUrl)) {
            configWebView(mWebView);
            mWebView.loadUrl(mUrl);
        }

        setOrientationIfNecessary();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // The WebView is detached from its parent before destroy. clearCache(true) also
            // deletes the disk cache files.
            mContainer.removeAllViews();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.destroy();
        }
        super.onDestroy();
    }

    private void configWebView(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView originView, boolean isDialog, boolean isUserGesture,
                    Message resultMsg) {
                // Only non-dialog requests that carry a transport message get a new view here.
                // Others fall back to the default handler, which creates no window.
                if (!isDialog && originView != null && resultMsg != null) {
                    // Links meant for a new window are opened as a separate web page instead
                    WebView newView = new WebView(originView.getContext());
                    // The new view is never attached to the screen. It exists only to catch the
                    // new window's first URL and turn it into an intent.
                    newView.setWebViewClient(new CommonWebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Each marker parameter is added only when its name appears nowhere in
                            // the URL, so a URL that already carries it is not changed.
                            if (!url.contains("a_hide")) {
                                url = UriUtils.appendParameter(url, "a_hide", true);
                            }
                            if (!url.contains("s_layoutAsHide")) {
                                url = UriUtils.appendParameter(url, "s_layoutAsHide", true);
                            }
                            // The rewritten URL is also stored under "url", the key handleIntent
                            // reads. Returning true stops the hidden view from loading the page
                            // itself.
                            Intent intent = MarketUtils.parseUrlIntoIntentForWeb(AppGlobals.getContext(), url, true);
                            intent.putExtra("url", url);
                            MarketUtils.startActivityWithAnim(AppGlobals.getContext(), intent,
                                    R.anim.appear, R.anim.disappear);
                            return true;
                        }
                    });
                    ((WebView.WebViewTransport) resultMsg.obj).setWebView(newView);
                    resultMsg.sendToTarget();
                    return true;
                }

                return super.onCreateWindow(originView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressView.setProgress(newProgress);
            }
        });

        webView.setWebViewClient(new CommonWebViewClient() {
            @Override
            public void onError(WebView view, int errorCode, String description, String failingUrl) {
                // The error state is shown before the base class handles the error.
                stopLoading(LoadError.LOAD_URL_FAILED);
                super.onError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressView.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressView.setVisibility(View.VISIBLE);
                // Each page start, redirects included, becomes the reference URL for the next
                // override check.
                lastUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The previous URL and the target are passed to the check. lastUrl advances only
                // when WebView loads the URL itself, so an intercepted URL never becomes the
                // reference.
                boolean result =
                    WebViewUtils.shouldOverrideUrlLoadingUntrusted(view, lastUrl, url);

                if (!result) {
                    lastUrl = url;
                }

                return result;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        // Lets media play without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);

        UserAgent userAgent = UserAgent.newUserAgent().appendOriginUserAgent();
        settings.setUserAgentString(userAgent.toString());

        // WebView calls onCreateWindow above only when multiple windows are supported, so this
        // config value controls the whole new-window path.
        settings.setSupportMultipleWindows(ClientConfig.get().supportMultipleWindows);
    }

    @Override
    public void refreshData() {
        // Retry hides the error view and reloads mUrl, not lastUrl, so it returns to the first
        // page.
        if (mWebView != null && !TextUtils.isEmpty(mUrl)) {
            mLoadingView.setVisibility(View.GONE);
            mWebView.loadUrl(mUrl);
        }

    }

    private void stopLoading(int errorCode) {
        // Only load failures replace the page with about:blank. Other codes update only the
        // loading view.
        if (errorCode == LoadError.LOAD_URL_FAILED) {
            mWebView.loadUrl("about:blank");
        }
        mLoadingView.stopLoading(false, errorCode);
    }
}
