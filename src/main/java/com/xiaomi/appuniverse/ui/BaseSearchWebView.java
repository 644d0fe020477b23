/*
 * A FrameLayout that inflates R.layout.common_webview and wires its web view lazily. ensureInit
 * binds the web view, a WebEvent bridge exposed to JavaScript as "market", and the subclass's web
 * view client, but only after a URL is set and only once. loadUrlIfNeed uses mIsLoaded to skip
 * reloads until the view is detached or history clearing is asked for. onStart, onStop and destroy
 * pass the lifecycle on to the bridge and the web view.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.webview.CommonWebViewClient;
import com.xiaomi.appuniverse.common.webview.WebEvent;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.widget.CommonWebViewWithLoading;

public abstract class BaseSearchWebView extends FrameLayout {
    protected static final String TAG = "BaseSearchWebView";
    protected UIContext mUIContext;
    protected CommonWebViewWithLoading mWebView;
    protected WebEvent mWebEvent;
    protected String mUrl;
    protected boolean mIsLoaded = false;

    public BaseSearchWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // If the context is not a UIContext, mUIContext stays null and WebEvent is built with
        // null.
        if (context instanceof UIContext) {
            mUIContext = (UIContext) context;
        }
        LayoutInflater.from(context).inflate(R.layout.common_webview, this);
    }

    public void destroy() {
        if (mWebEvent != null) {
            mWebEvent.onDestroy();
        }

        if (mWebView != null) {
            mWebView.removeJavascriptInterface("market");
            mWebView.onDestroy();
        }

        removeAllViews();
    }

    protected void ensureInit() {
        // With an empty URL nothing is bound, so mWebView stays null and loadUrl would fail on it.
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        // A non-null mWebEvent marks the wiring as done, so later calls with a different URL keep
        // the first WebEvent.
        if (mWebEvent != null) {
            return;
        }

        mWebView = (CommonWebViewWithLoading) ViewUtils.getViewById(this, R.id.webview);
        DarkUtils.adaptDarkBackground(mWebView);
        mWebEvent = new WebEvent(mUIContext, mWebView, mUrl);
        mWebView.addJavascriptInterface(mWebEvent, "market");
        mWebView.setWebViewClient(getWebViewClient());
    }

    abstract CommonWebViewClient getWebViewClient();

    public void loadUrl(String url) {
        mUrl = url;
        ensureInit();
        mWebView.loadUrl(mUrl);
    }

    public boolean loadUrlIfNeed(boolean isClearHistory, String url) {
        // skip loading if already loaded, unless the web history should be cleared
        mUrl = url;
        ensureInit();
        // For example, a second call with isClearHistory false after a load returns false without
        // loading, while true always reloads.
        if (mIsLoaded && !isClearHistory) {
            return false;
        }
        Log.i(TAG, "SearchTab loadUrl " + mUrl);
        if (isClearHistory) {
            // The parameter is added after the skip check, and mUrl keeps the appended form.
            mUrl = UriUtils.appendParameter(mUrl, "clearWebHistory", true);
        }
        mWebView.loadUrl(mUrl);
        mIsLoaded = true;
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clearing the flag makes the next loadUrlIfNeed load again after the view is reattached.
        mIsLoaded = false;
    }

    public void onStart() {
        ensureInit();
        if (mWebEvent != null) {
            mWebEvent.onStart();
        }

        if (mWebView != null) {
            mWebView.onStart();
        }
    }

    public void onStop() {
        if (mWebEvent != null) {
            mWebEvent.onStop();
        }

        if (mWebView != null) {
            mWebView.onStop();
        }
    }
}
