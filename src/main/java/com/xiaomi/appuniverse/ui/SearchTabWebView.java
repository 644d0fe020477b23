/*
 * Search-tab web view that uses a plain CommonWebViewClient. After the base initialisation, it
 * removes the event_back callback registration from its underlying web view.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.xiaomi.appuniverse.common.webview.CommonWebViewClient;
import com.xiaomi.appuniverse.common.webview.WebEventManager;

public class SearchTabWebView extends BaseSearchWebView {

    private static final String TAG = "SearchTabWebView";

    public SearchTabWebView(Context context) {
        this(context, null);
    }

    public SearchTabWebView(Context context,
                            AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CommonWebViewClient getWebViewClient() {
        return new CommonWebViewClient();
    }

    @Override
    protected void ensureInit() {
        super.ensureInit();
        // mWebView can still be null after the base initialisation, and then the unregistration is
        // skipped.
        if (mWebView != null) {
            WebEventManager.unregisterEventCallback(mWebView.asWebView(), "event_back", null);
        }
    }
}
