/*
 * Passes search text and queries from the native search field into a web page through JavaScript
 * calls, posted to the main thread. A query that arrives before the page has finished loading is
 * parked in pendingQuery and replayed from onPageFinished. Only the latest such query is kept. The
 * market type and name given to search() go into the payload of the query they arrive with.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.xiaomi.appuniverse.common.webview.CommonWebViewClient;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchWebView extends BaseSearchWebView {
    private static final String TAG = "SearchWebView";

    private String mMarketType;
    private String mMarketName;

    /**
     * Volatile because it is written in the page-load callback and read in search(). Once set, it
     * is never cleared.
     */
    private volatile boolean mLoadFinished;
    private SearchQuery pendingQuery;

    public SearchWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    CommonWebViewClient getWebViewClient() {
        return new CommonWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Set before the replay so that later search() calls go straight to startQuery.
                mLoadFinished = true;
                if (pendingQuery != null) {
                    startQuery(pendingQuery);
                    pendingQuery = null;
                }
                super.onPageFinished(view, url);
            }
        };
    }

    public void onSearchTextChange(final String newText) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ensureInit();
                // Sent even before the page has loaded, after ensureInit has set up the web view.
                mWebView.callJsFunc("onTextChange", newText, null);
            }
        });
    }

    private void startQuery(final SearchQuery query) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Built on the main thread, so the market type and name read here are the values
                // current when the runnable runs.
                JSONObject data = new JSONObject();
                try {
                    data.put("keyword", query.getKeyword());
                    data.put("searchFrom", query.getRef());
                    data.put("type", mMarketType);
                    data.put("marketName", mMarketName);
                    data.put("extra_params", query.getExtraParamsAsJsonString());
                    mWebView.callJsFunc("search", data, null);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException: " + e);
                }
            }
        });
    }

    public void search(SearchQuery query, String type, String marketName) {
        ensureInit();

        mMarketType = type;
        mMarketName = marketName;

        if (mLoadFinished) {
            startQuery(query);
        } else {
            // Overwrites any earlier pending query, so of several searches made before loading
            // ends, only the last runs.
            pendingQuery = query;
        }
    }
}
