/*
 * Hosts a zone page: a tabbed activity whose page config comes from ZoneManager through a zone key
 * parsed from the launch intent. On a fresh start it asks ZoneManager to check for a newer config,
 * and it recreates itself when one arrives. A ZoneConfig copies its title, icon, bar styles and
 * animations into the intent, and extra intent data is appended to its tab URLs. The task title
 * and icon in Recents come from the page title and page icon.
 */
package com.xiaomi.appuniverse.business_ui.zone;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.ui.DoubleTabActivity;
import com.xiaomi.appuniverse.ui.IPageFragment;
import com.xiaomi.appuniverse.ui.LoadingActivityWrapper;
import com.xiaomi.appuniverse.ui.proxy.BaseProxyActivityWrapper;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CommonZoneActivity extends DoubleTabActivity implements PageConfig.PageConfigListener {
    private static final String TAG = "CommonZoneActivity";

    /**
     * Selects the zone; when it is empty, handleIntent refuses to proceed.
     */
    protected String mZoneKey;

    public PageConfig getPageConfig() {
        // The Pair's second element is the zone's config; a null Pair falls back to the global
        // PageConfig.get().
        Pair result = ZoneManager.getManager().getZoneConfig(mZoneKey);
        if (result != null) {
            return (PageConfig)result.second;
        }
        return PageConfig.get();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Parsed before super.onCreate, so the key is already set for anything the base runs
        // during creation.
        mZoneKey = ZoneManager.getManager().parseZoneKey(getIntent());
        super.onCreate(savedInstanceState);
        // Skipped after a configuration-change recreation; the listener is held weakly, so the
        // manager does not keep this activity alive.
        if (!mRecreateFromConfigChanged) {
            ZoneManager.getManager().checkAndUpdateZoneConfig(mZoneKey, new WeakReference<PageConfig.PageConfigListener>(this));
        }
        // ActivityManager.TaskDescription needs API 21, the first level above KITKAT_WATCH (20).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            setupTaskDesc(getIntent());
        }
    }

    /**
     * A newer zone config arrived: the page is rebuilt with it. The rebuilt page has a saved state,
     * so it does not ask for the config again.
     */
    @Override
    public void onPageConfigChanged() {
        if (!isFinishing()) {
            recreate();
        }
    }

    protected BaseProxyActivityWrapper onCreateWrapper() {
        // A ZoneConfig gets the bottom-tab wrapper, and any other config, such as the global
        // fallback, gets a loading wrapper.
        if (mPageConfig instanceof ZoneConfig) {
            addExtraZoneParamsToUrl();
            return new ZoneActivityWithBottomTab(this);
        }
        return new LoadingActivityWrapper(this);
    }

    private void addExtraZoneParamsToUrl() {
        Intent intent = getIntent();
        HashMap extraData = ExtraParser.getDataFromIntent(intent);
        // Tab URLs are left unchanged when the intent carries no extra data.
        if (!extraData.isEmpty()) {
            ((ZoneConfig)mPageConfig).addExtraZoneParamsToUrl(extraData);
        }
    }

    protected boolean supportTranslucentNavigation() {
        return false;
    }

    public void initTitle(boolean tabsTitle) {
        initActionBar(tabsTitle);
        Intent intent = getIntent();
        // Title order: the intent's title extra, then ZoneManager's default title resource if its
        // id is above 0, then defaultTitle(). The result is trimmed and set only if it is not
        // empty.
        String title = ExtraParser.getStringFromIntent(intent, "title");
        if (TextUtils.isEmpty(title)) {
            int defaultTitle = ZoneManager.getManager().getDefaultZoneTitleId(mZoneKey);
            if (defaultTitle > 0) {
                title = getResources().getString(defaultTitle);
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = defaultTitle();
        }
        title = trimTitle(title);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    public boolean handleIntent(boolean isRecreate) {
        if (TextUtils.isEmpty(mZoneKey)) {
            Log.e(TAG, "launchZoneActivity error as zoneKey is null");
            return false;
        } else {
            PageConfig pageConfig = this.mPageConfig;
            // Writes the zone's title, icon, styles and animation extras into the current intent
            // before the base handler reads it.
            if (pageConfig != null && (pageConfig instanceof ZoneConfig)) {
                ((ZoneConfig)pageConfig).addExtraZoneParamsToIntent(getIntent());
            }
            return super.handleIntent(isRecreate);
        }
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // A new intent refreshes the Recents title and icon.
            setupTaskDesc(intent);
        }
    }

    @TargetApi(value=21)
    protected void setupTaskDesc(Intent intent) {
        if (intent != null) {
            final CharSequence title = getTitle();
            // getPageIcon may return a bitmap now, call back with one later, or both. Each result
            // goes to the same two-argument setupTaskDesc, with the title captured before loading
            // and ZoneManager's default icon id for this zone passed along.
            Bitmap bitmap = mPageConfig.getPageIcon(new IPageFragment.PageIconLoadCallback(){

                public void onPageIconLoaded(Bitmap bitmap) {
                    setupTaskDesc(title, bitmap);
                }
            }, ZoneManager.getManager().getDefaultZoneIconId(mZoneKey));
            setupTaskDesc(title, bitmap);
        }
    }

    @TargetApi(value=21)
    protected void setupTaskDesc(CharSequence charSequence, Bitmap bitmap) {
        // The icon is used only if it is present and not recycled; with an empty title, nothing is
        // set at all.
        if (bitmap != null && !bitmap.isRecycled() && !TextUtils.isEmpty(charSequence)) {
            setTaskDescription(new ActivityManager.TaskDescription(charSequence.toString(), bitmap));
        } else if (!TextUtils.isEmpty(charSequence)) {
            setTaskDescription(new ActivityManager.TaskDescription(charSequence.toString()));
        }
    }

}
