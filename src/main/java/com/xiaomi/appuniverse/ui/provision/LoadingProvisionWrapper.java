/*
 * A proxy-activity wrapper whose screen is just a transparent loading spinner.
 * ProvisionRecommendActivity picks it while the provision config is still empty. onCreate sets the
 * layout, finds the stub and starts the spinner at once.
 */
package com.xiaomi.appuniverse.ui.provision;

import android.os.Bundle;
import android.view.ViewStub;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.ProxyActivity;
import com.xiaomi.appuniverse.widget.SimpleLodingView;

public class LoadingProvisionWrapper extends BaseProxyActivityWrapper {

    private ViewStub mLoadingViewStub;
    private SimpleLodingView mLoadingView;

    public LoadingProvisionWrapper(ProxyActivity host) {
        super(host);
    }

    /**
     * A ViewStub can be inflated only once, so the null check prevents a second inflate;
     * mLoadingViewStub must already be set by onCreate.
     */
    private void ensureLoadingView() {
        if (mLoadingView == null) {
            mLoadingView = (SimpleLodingView) mLoadingViewStub.inflate();
            mLoadingView.setTransparent(true);
        }
    }

    private void startLoading() {
        ensureLoadingView();
        mLoadingView.startLoading(false);
    }

    private void stopLoading() {
        // mLoadingView is non-null only after startLoading has inflated it.
        mLoadingView.stopLoading(false, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_layout);
        mLoadingViewStub = (ViewStub) findViewById(R.id.loading_view);
        startLoading();
    }

    @Override
    public int getThemeResId() {
        return R.style.Phone_Theme_NoTitle;
    }
}
