package com.xiaomi.appuniverse.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.xiaomi.appuniverse.common.webview.CommonWebView;
import com.xiaomi.appuniverse.common.webview.JsCallback;

/**
 * A container of the app's web view that pages and the JS bridge (WebEvent) talk to instead of
 * the web view itself.
 */
public interface IWebView {

    /**
     * The web view inside; null before it is made.
     */
    CommonWebView asWebView();

    /**
     * Calls a function of the page's script with data; the callback gets what it returns.
     */
    void callJsFunc(String function, Object data, JsCallback callback);

    void loadUrl(String url);

    void reload();

    void addJavascriptInterface(Object object, String name);

    void setWebChromeClient(WebChromeClient client);

    void setWebViewClient(WebViewClient client);

    void setOnTouchListener(CustomOnTouchListener customOnTouchListener);

    void onStart();

    void onStop();

    void onDestroy();
}
