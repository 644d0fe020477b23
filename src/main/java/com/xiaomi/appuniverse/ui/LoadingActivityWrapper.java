/*
 * A proxy-activity wrapper that shows only a transparent loading animation. onCreate sets a layout
 * holding a ViewStub, and the loading view is inflated from that stub the first time it is needed.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.ViewStub;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.widget.SimpleLodingView;

public class LoadingActivityWrapper extends BaseProxyActivityWrapper {
    private SimpleLodingView mLoadingView;
    private ViewStub mLoadingViewStub;

    public LoadingActivityWrapper(ProxyActivity proxyActivity) {
        super(proxyActivity);
    }

    private void ensureLoadingView() {
        // A ViewStub can inflate only once, so the null check keeps later calls from inflating
        // again. The method needs the stub that onCreate looks up.
        if (mLoadingView == null) {
            mLoadingView = (SimpleLodingView) mLoadingViewStub.inflate();
            mLoadingView.setTransparent(true);
        }
    }

    @Override
    public int getThemeResId() {
        return R.style.Phone_Theme_NoTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_layout);
        mLoadingViewStub = (ViewStub) findViewById(R.id.loadingView);

        startLoading();
    }

    private void startLoading() {
        ensureLoadingView();
        mLoadingView.startLoading();
    }

    private void stopLoading() {
        // Passes error code 0. The call relies on ensureLoadingView having already set
        // mLoadingView.
        mLoadingView.stopLoading(false, 0);
    }
}
