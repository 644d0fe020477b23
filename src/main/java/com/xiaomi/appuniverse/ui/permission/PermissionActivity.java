/*
 * Shows a permissions screen by hosting a PermissionFragment inside the shared preference layout,
 * with the search and download views turned off through the annotation. onCreate fixes the action
 * bar's expand state and makes it non-resizable before the content is built. onDestroy unbinds
 * drawables after the base teardown.
 */
package com.xiaomi.appuniverse.ui.permission;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.ActivityLeakFixer;

@PageSettings(needSearchView = false, needDownloadView = false, titleRes = R.string.permissions_title_fallback)
public class PermissionActivity extends BaseActivity {
    private void initView() {
        setContentView(R.layout.common_preference_activity);

        // The fragment goes into content_wrapper, which exists only after the layout has been set
        // just above, so setContentView has to run first.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_wrapper, new PermissionFragment());
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        miuix.appcompat.app.ActionBar actionBar = getAppCompatActionBar();
        actionBar.setExpandState(0);
        actionBar.setResizable(false);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLeakFixer.unbindDrawables(this);
    }
}
