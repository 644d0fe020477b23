/*
 * Shows one web page in a lazily loaded child web fragment, used as a standalone page or as a tab.
 * handleOnCreate builds the url from the "url" argument, adds a loadingViewTimeout from the intent
 * when the url lacks one, and refreshes system_in_dark on recreation. onCreateView inflates the
 * layout, attaches the child fragment to the wrapper, and forwards its load callbacks to whatever
 * listener setWebClientListener stored. loadTabContent then sets page params and starts loading,
 * so it depends on onCreateView having created webViewFragment. The second-floor pull-down anchors
 * on webViewWrapper, which the status bar padding also targets.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.webview.CommonWebView;
import com.xiaomi.appuniverse.common.webview.UIController;
import com.xiaomi.appuniverse.ui.base.WebViewFragmentLayout;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

public class SinglePageWebFragment extends SecondFloorSupportedFragment implements StatusBarConfigable {

    private static final String TAG = "SinglePageWebFragment";
    public static final int DEFAULT_LOADING_TIMEOUT = 10000;
    protected String url;
    protected WebViewLazyLoadFragment webViewFragment;
    protected View webViewWrapper;
    private WebViewClientListener webViewClientListener;

    /**
     * 调整最大加载时间：url 未带 loadingViewTimeout 时，从 intent 中取值追加到 url
     */
    private String adjustMaxLoadingTime(String url) {
        // -1 means the parameter is absent, so a value already in the url wins over the intent.
        // Example: a url with loadingViewTimeout=5000 is returned unchanged; a url without it plus
        // an intent extra of 8000 gets loadingViewTimeout=8000 appended.
        int timeout = UriUtils.getIntParameter(url, "loadingViewTimeout", -1);
        if (timeout != -1) {
            return url;
        } else {
            timeout = ExtraParser.getIntFromIntent(context().getIntent(),
                    "loadingViewTimeout", -1);
            if (timeout != -1) {
                return UriUtils.appendParameter(url, "loadingViewTimeout", timeout);
            } else {
                return url;
            }
        }
    }

    private void applyStatusBarPadding() {
        // The style is read from the intent on every call; padding is applied both in
        // onActivityCreated and before each load.
        String style = context().getIntent().getStringExtra("statusBarStyle");
        UIController.setStatusBarPadding(this, style);
    }

    @Override
    protected CommonWebView getCurrentWebView() {
        // Null until onCreateView has attached the child fragment, so callers must check the
        // result.
        return webViewFragment != null ? webViewFragment.getInnerWebView() : null;
    }

    @Override
    public void handleOnCreate(Bundle savedInstanceState) {
        super.handleOnCreate(savedInstanceState);
        // The adjusted url stored here is what the second-floor check, the sub-page tag, the
        // loading style check and the load itself all read.
        url = onCreateUrl();
        url = adjustMaxLoadingTime(url);
        // Only on recreation: system_in_dark is rewritten to the current dark-mode setting so the
        // reloaded page matches the current theme.
        if (savedInstanceState != null) {
            url = tryUpdateUrlWhenRecreate(url);
        }
    }

    @Override
    protected boolean isSecondFloorSupported() {
        // Both the inherited check and a url flag are required; a url without secondFloorV2Enabled
        // counts as false.
        return super.isSecondFloorSupported() && UriUtils.getBooleanParameter(url, "secondFloorV2Enabled", false);
    }

    @Override
    protected boolean loadTabContent(boolean isRefresh) {
        // webViewFragment is used without a null check here, so this relies on onCreateView having
        // run first.
        applyStatusBarPadding();
        // 告知web侧是否支持二楼
        webViewFragment.setPageParam("secondFloorEnabled", secondFloorSupported);
        // 设置deeplink
        webViewFragment.setPageParam("deeplink", onCreateDeepLink());
        webViewFragment.startLoad(this.url);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyStatusBarPadding();

        // The helper is null when no second floor was set up, and then no pull-down anchor is set.
        if (secondFloorHelper != null) {
            secondFloorHelper.setPullDownAnchorView(webViewWrapper);
        }
    }

    protected String onCreateDeepLink() {
        return getTypeSafeArguments().getString("deeplink");
    }

    /**
     * 优先使用 url 中的 pageTag 参数
     */
    @Override
    public String onCreateSubPageTag() {
        // A missing or empty pageTag in the url falls back to the inherited tag.
        String tag = UriUtils.getStringParameter(url, "pageTag");
        return TextUtils.isEmpty(tag) ? super.onCreateSubPageTag() : tag;
    }

    /**
     * Returns the url to load, taken from the "url" argument.
     *
     * @return url of the web to load
     */
    protected String onCreateUrl() {
        return getTypeSafeArguments().getString("url");
    }

    protected int getLayoutResId() {
        return R.layout.web_view_container;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);

        // Dark background adaptation is skipped for transparent pages and for urls using the
        // immersive loading style.
        if (!isTransparent && !UIController.isImmersiveLoadingStyle(url)) {
            DarkUtils.adaptDarkBackground(rootView);
        }

        WebViewFragmentLayout webViewWrapper = (WebViewFragmentLayout) rootView.findViewById(R.id.web_view_lazy_load_wrapper);
        this.webViewWrapper = webViewWrapper;
        // The child fragment goes into the wrapper view itself, using the wrapper's id as its
        // container.
        webViewFragment = webViewWrapper.addFragment(getChildFragmentManager(), webViewWrapper.getId());
        // Pushes the current selection state, since onSelect calls made before the child existed
        // were dropped by its null check.
        webViewFragment.onSelect(isSelected); //dispatch selected event
        // 转发给外部设置的监听
        webViewFragment.setWebViewClientListener(new WebViewClientListener() {
            @Override
            public void onLoadError(WebView view, String url) {
                if (webViewClientListener != null) {
                    webViewClientListener.onLoadError(view, url);
                }
            }

            @Override
            public boolean onLoadTimeout(WebView view, String url) {
                if (webViewClientListener != null) {
                    return webViewClientListener.onLoadTimeout(view, url);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webViewClientListener != null) {
                    webViewClientListener.onPageFinished(view, url);
                }
            }
        });

        // Tab params are only passed when the page sits in a primary tab.
        if (isInPrimaryTab()) {
            webViewFragment.setPageParam("tabIndex", tabIndex);
            webViewFragment.setPageParam("tab_tag", getPageConfig().getTabTagFromIndex(tabIndex));
            webViewFragment.setPageParam("requestedTabIndex", requestedTabIndex);
        }

        return this.rootView;
    }

    @Override
    protected void onDoubleClickTab() {
        super.onDoubleClickTab();

        CommonWebView webView = getCurrentWebView();
        if (webView != null) {
            // Asks the page's JavaScript to run scrollPageToTop with an empty argument and no
            // callback.
            webView.callJsFunc("scrollPageToTop", "", null);
        }
    }

    @Override
    protected void onSecondFloorCreated() {
        if (secondFloorHelper != null && secondFloorHelper.getPullView() != null) {
            // Later status bar padding then goes to the pull view instead of the original wrapper.
            webViewWrapper = secondFloorHelper.getPullView();
        }
    }

    @Override
    public void onSelect(boolean isSelected) {
        super.onSelect(isSelected);
        if (webViewFragment != null) {
            webViewFragment.onSelect(isSelected);
        }
    }

    @Override
    public void setStatusBarPadding(boolean enabled) {
        // Calls made before onCreateView, or before the second floor sets a view, are ignored.
        if (webViewWrapper == null) {
            return;
        }
        // Only top padding changes; disabling resets it to 0 and also clears any other padding on
        // the view.
        webViewWrapper.setPadding(0, enabled ? MarketUtils.getStatusBarHeight() : 0, 0, 0);
    }

    public void setWebClientListener(WebViewClientListener webViewClientListener) {
        this.webViewClientListener = webViewClientListener;
    }

    /**
     * 重建时按当前深色模式更新 url 中的 system_in_dark 参数
     */
    private String tryUpdateUrlWhenRecreate(String url) {
        // Produces "true" or "false" for the url parameter.
        String isDarkMode = String.valueOf(Client.isEnableDarkMode());
        return UriUtils.updateParameter(url, "system_in_dark", isDarkMode);
    }
}
