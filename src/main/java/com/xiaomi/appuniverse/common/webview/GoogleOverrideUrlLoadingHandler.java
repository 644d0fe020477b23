/*
 * Sends a navigation URL to one fixed store package: the intent is made browsable, its explicit
 * targets are cleared, it is pinned to that package, resolved through PkgUtils and started. Every
 * path returns true, so the WebView never loads the URL, even when parsing fails or the start
 * throws.
 */
package com.xiaomi.appuniverse.common.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUtils;

public class GoogleOverrideUrlLoadingHandler implements IOverrideUrlLoadingHandler {
    private static final String TAG = "GoogleOverrideUrlLoadingHandler";

    @Override
    public boolean handleOverrideUrlLoading(WebView view, String current, String url) {
        Intent intent = MarketUtils.parseUrlIntoIntent(url);
        if (intent == null) {
            return true;
        }

        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setPackage("com.android.vending");

        Intent finalIntent = PkgUtils.getResolveActivityIntent(intent);
        try {
            Context context = view.getContext();
            if (!(context instanceof Activity)) {
                // Starting an activity from a non-Activity context requires a new task.
                finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(finalIntent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return true;
    }
}
