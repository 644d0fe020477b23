/*
 * Applies the light or dark phone theme, shows the favorite_activity layout, and hands refreshData
 * on to the fragment found in its container, if there is one.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.DarkUtils;

@PageSettings(titleRes = R.string.my_favorites, needShowAppInstallNotification = true, pageTag = "favorite")
public class FavoriteActivity extends BaseActivity {

    protected FavoriteFragment mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark);
        super.onCreate(savedInstanceState);
        // May be null when no fragment sits in R.id.container, which is why refreshData checks it
        // first.
        mContainer = (FavoriteFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.favorite_activity;
    }

    @Override
    public void refreshData() {
        if (mContainer != null) {
            mContainer.refreshData();
        }
    }

}
