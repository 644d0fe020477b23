/*
 * Search screen scoped to one other market, opened by SearchThirdPartItem. It reads the market
 * type, name and icon extras that the item puts on the intent. The type and name become arguments
 * of a native search fragment, and the icon is loaded into the search bar once the base onCreate
 * has run.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageSwitcher;
import android.widget.RelativeLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.IntentFlag;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.image.ImageUtils;

@IntentFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
@PageSettings(needShowAppInstallNotification = true)
public class SearchThirdPartyActivity extends SearchActivityPhone {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.third_search_moudle_search_layout;
    }

    @Override
    protected CommonSearchFragment onCreateFragment() {
        // Market type and name travel as fragment arguments under the same keys as the intent
        // extras.
        CommonSearchFragment searchFragment = new SearchFragmentPhoneNative();
        Bundle args = new Bundle();
        Intent pageIntent = getIntent();
        args.putString("searchMarketType", pageIntent.getStringExtra("searchMarketType"));
        args.putString("searchMarketName", pageIntent.getStringExtra("searchMarketName"));
        searchFragment.setArguments(args);
        return searchFragment;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the close animation replaces the default transition of the
        // finishing activity.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected boolean needTrackPageStart() {
        return true;
    }

    private void initView() {
        RelativeLayout contentView = mSearchView;
        // Nothing is loaded if the search view or its icon view is missing.
        if (contentView != null) {
            ImageSwitcher imageSwitcher = (ImageSwitcher) contentView.findViewById(R.id.icon);
            if (imageSwitcher != null) {
                ImageUtils.loadIcon(imageSwitcher, getIntent().getStringExtra("searchMarketIcon"));
                imageSwitcher.setVisibility(android.view.View.VISIBLE);
            }
        }
    }
}
