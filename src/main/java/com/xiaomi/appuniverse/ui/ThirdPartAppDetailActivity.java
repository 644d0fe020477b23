/*
 * Opens the detail page for an app from a third-party market, with CLEAR_TOP launch, an action bar
 * and page-start tracking. It passes the launching intent and refInfo to a
 * ThirdPartyAppDetailFragment as arguments.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.appuniverse.common.anotations.IntentFlag;
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner;

/**
 * 第三方市场详情页
 */
@IntentFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
public class ThirdPartAppDetailActivity extends AppDetailActivityInner {

    public static final String TAG = "MarketBaiduAppDetailActivity";

    @Override
    public BaseFragment createFragment() {
        final Intent intent = getIntent();
        final Bundle bundle = new Bundle();
        // The whole launching intent is passed, including extras such as appId and ref set by the
        // caller.
        bundle.putParcelable("intent", intent);
        bundle.putParcelable("refInfo", refInfo);

        ThirdPartyAppDetailFragment fragment = new ThirdPartyAppDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public boolean needActionBar() {
        return true;
    }

    @Override
    protected boolean needTrackPageStart() {
        return true;
    }
}
