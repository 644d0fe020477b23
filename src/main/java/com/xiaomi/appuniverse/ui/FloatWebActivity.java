/*
 * Web activity with a translucent theme. Before the base onCreate runs, it writes UI parameters
 * into its own intent: hidden action bar, dark status bar and navigation-bar layout flags. If the
 * hosted fragment is a SinglePageWebFragment, it marks the fragment transparent and finishes the
 * activity on a load error or timeout, so a failed transparent page does not leave an empty window
 * on screen.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.webview.UIController;

public class FloatWebActivity extends CommonWebActivity {
    private void addDefaultParameterIfNotExist() {
        // Each call writes one key/value pair under a style group on the launching intent. The
        // navigation bar group gets two keys from two calls.
        UIController.addParameter(getIntent(), "actionBarStyle",
                "hide", String.valueOf(true));
        UIController.addParameter(getIntent(), "statusBarStyle",
                "darkMode", String.valueOf(true));
        UIController.addParameter(getIntent(), "navigationBarStyle",
                "layoutAsHide", String.valueOf(true));
        UIController.addParameter(getIntent(), "navigationBarStyle",
                "transcluent", String.valueOf(true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the parameters are already on the intent while the base
        // activity is created.
        addDefaultParameterIfNotExist();
        super.onCreate(savedInstanceState);
        // mFragment is set by the base onCreate, which is why this check comes after super.
        if (mFragment instanceof SinglePageWebFragment) {
            mFragment.isTransparent = true;
            // 透明界面失败自动退出activity
            ((SinglePageWebFragment)mFragment).setWebClientListener(new WebViewClientListener() {
                @Override
                public void onPageFinished(WebView view, String url) {
                }

                @Override
                public void onLoadError(WebView view, String errorUrl) {
                    finish();
                }

                @Override
                public boolean onLoadTimeout(WebView view, String errorUrl) {
                    finish();
                    return false;
                }
            });
        }
    }

    /**
     * 使用背景透明主题
     */
    @Override
    protected int getThemeNormal() {
        return R.style.Phone_Theme_NoTitle_Translucent;
    }

    /**
     * 使用背景透明主题
     */
    @Override
    protected int getThemeInDark() {
        return R.style.Phone_Theme_NoTitle_Dark_Translucent;
    }
}
