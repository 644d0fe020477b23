/*
 * Native app detail page adapted for third-party market apps: it hides rating and developer at
 * creation and shows category and version. The market type comes from the intent, or from the app
 * info when the intent has none, and is handed to the view model.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.ui.detail.AppDetailFragmentNative;
import com.xiaomi.appuniverse.util.ExtraParser;

/**
 * 第三方市场应用详情页：隐藏评分，显示分类
 */
public class ThirdPartyAppDetailFragment extends AppDetailFragmentNative {

    private TextView mCateName;
    private TextView mVersionName;

    @Override
    protected void initViewModel() {
        super.initViewModel();

        // The intent extra wins; the app info is used only when the extra is empty and the app
        // info is already loaded, so marketType may stay empty.
        String marketType = ExtraParser.getStringFromIntent(context().getIntent(), "marketType");
        if (TextUtils.isEmpty(marketType) && mAppInfo != null) {
            marketType = mAppInfo.marketType;
        }
        mAppDetailViewModel.setMarketType(marketType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // These views come from super.onCreateView, which must run first; this method returns
        // mRootView rather than super's result.
        mRatingBar.setVisibility(View.GONE);
        mDeveloper.setVisibility(View.GONE);

        mCateName = mRootView.findViewById(R.id.cate_name);
        mCateName.setVisibility(View.VISIBLE);
        mVersionName = mRootView.findViewById(R.id.version_name);
        mVersionName.setVisibility(View.VISIBLE);

        return mRootView;
    }

    @Override
    protected void updateViewContent(AppInfo appInfo) {
        super.updateViewContent(appInfo);

        // 分类
        if (!appInfo.category.isEmpty()) {
            String category = appInfo.category.get(0);
            mCateName.setVisibility(View.VISIBLE);
            mCateName.setText(category);
        } else {
            mCateName.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(appInfo.versionName)) {
            // Formats the version through the version_name string resource.
            mVersionName.setText(TextUtils.isEmpty(appInfo.versionName) ? "" : getString(R.string.version_name, appInfo.versionName));
            mVersionName.setVisibility(View.VISIBLE);
        } else {
            mVersionName.setVisibility(View.GONE);
        }

        // 开发者为空时隐藏开发者及分隔线
        if (TextUtils.isEmpty(appInfo.developer)) {
            mDeveloper.setVisibility(View.GONE);
            mRootView.findViewById(R.id.size_view_divider).setVisibility(View.GONE);
        } else {
            mDeveloper.setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.size_view_divider).setVisibility(View.VISIBLE);
        }
    }
}
