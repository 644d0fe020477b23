/*
 * Hosts the fragment that lists apps from the same developer as one app. handleIntent reads the
 * "appId" extra and treats an empty one as invalid. onCreate finds the fragment in the container
 * and gives it the id. When a new intent arrives, the existing fragment loads the current id
 * again, and refreshData is passed on to the fragment.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.IntentFlag;

@IntentFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
public class SameDeveloperActivity extends BaseActivity {

    private String mAppId;
    private SameDeveloperFragment mContainer;

    protected int getContentViewId() {
        return R.layout.same_developer_list_container;
    }

    protected boolean handleIntent(boolean isFirstLaunched) {
        boolean isValidIntent = super.handleIntent(isFirstLaunched);
        this.mAppId = this.getIntent().getStringExtra("appId");
        if (TextUtils.isEmpty(this.mAppId)) {
            isValidIntent = false;
        }
        return isValidIntent;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment comes from the layout's container, so it exists after super.onCreate has
        // set the content view.
        this.mContainer = (SameDeveloperFragment) this.getSupportFragmentManager().findFragmentById(R.id.container);
        this.mContainer.setAppId(this.mAppId);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.mContainer.loadSameDevelopersForNewApp(this.mAppId);
    }

    @Override
    public void refreshData() {
        if (this.mContainer != null && this.mContainer instanceof SameDeveloperFragment) {
            this.mContainer.refreshData();
        }
    }
}
