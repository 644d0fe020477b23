/*
 * Hosts the download queue screen in a fragment taken from its layout, and builds the intent that
 * opens either this screen or a scheme-only download page. On create and on each new intent, it
 * checks whether the launch came from a resume-download push. If so, it cancels the notification,
 * resumes the app's download when a button was clicked, and records the click.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.push.mi_push.PushActiveNotificationProcessor;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.ActivityLeakFixer;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.TextUtils;

@PageSettings(needDownloadView = false, titleRes = R.string.download_list_title)
public class DownloadListActivity extends BaseActivity {
    private BaseFragment mContainer;

    /**
     * Two destinations: when useSelfDownload() is true, an explicit intent to this activity;
     * otherwise an implicit intent that the system resolves by its mimarket URI. Both carry the
     * tag that onCreate later reports.
     */
    public static Intent getDownloadListIntent(String tag) {
        Intent intent;
        if (Client.useSelfDownload()) {
            Context context = AppGlobals.getContext();
            intent = new Intent(context, DownloadListActivity.class);
            // The current time in the data URI makes every built intent differ in data, so
            // Android's intent-equality checks never treat two such intents as the same.
            intent.setData(Uri.parse("mimarket://downloads/" + System.currentTimeMillis()));
            intent.putExtra("tag", tag);
            return intent;
        }
        intent = new Intent();
        intent.setData(Uri.parse("mimarket://download?back=true"));
        intent.putExtra("tag", tag);
        return intent;
    }

    @Override
    public BaseFragment getCurrentFragment() {
        return this.mContainer;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.download_list_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the layout inflated there already uses the
        // light or dark style.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme, R.style.Phone_Theme_Dark);
        ActivityUtil.tryFinishOldActivity(DownloadListActivity.class);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        DownloadBadgeManager.notifyObservers();
        // Looked up from the inflated layout, so it is null until super.onCreate has run;
        // getCurrentFragment and onNewIntent rely on this field.
        this.mContainer = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);

        Intent intent = getIntent();
        if (intent != null) {
            String tag = intent.getStringExtra("tag");
            // A missing tag extra still logs the page view, just with a null tag.
            AnalyticsUtils.trackEvent("MARKET_STAT_PV", "downloadqueue", AnalyticParams.commonParams().addExt("tag", tag));
        }

        fromActiveDownloadNotify();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityLeakFixer.unbindDrawables(this);
    }

    private void fromActiveDownloadNotify() {
        // Only launches whose page ref is exactly push_resume_download go further; every other
        // launch returns here without tracking.
        if (!getPageRef().equals("push_resume_download")) {
            return;
        }
        boolean isClickButton = getIntent().getBooleanExtra("onClickButton", false);
        String packageName = getIntent().getStringExtra("packageName");
        String appId = getIntent().getStringExtra("appId");

        // A plain notification tap only tracks the click, while a button tap also cancels the
        // notification and, given a non-empty package name, resumes that download.
        if (isClickButton) {
            RefInfo refInfo = getIntent().getParcelableExtra("refInfo");
            NotificationUtils.cancelNotification(getIntent().getStringExtra("notificationTag"));
            if (!TextUtils.isEmpty(packageName)) {
                PushActiveNotificationProcessor.Companion.resumeDownloadClick(packageName, refInfo);
            }
        }
        PushActiveNotificationProcessor.Companion.trackClickEvent("push_resume_download",
                packageName, appId, isClickButton);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //For notification download queue
        fromActiveDownloadNotify();

        // The instanceof check also skips a null container, so the refresh runs only when the
        // layout's fragment is a DownloadListFragment.
        if (this.mContainer instanceof DownloadListFragment) {
            ((DownloadListFragment) this.mContainer).bindExceptionUpdateAppsData();
        }
    }
}
