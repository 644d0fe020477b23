/*
 * Posts a notification about one app chosen from package names saved in preferences. onStartJob
 * keeps the job parameters, loads local app data and registers a listener. When the app list
 * changes, a background task ranks usage stats by foreground time and picks the first saved
 * package it finds there. It then shows the notification, records a push event and clears the
 * saved data. Each path through that task ends in jobFinished, and onDestroy unregisters the
 * listener.
 */
package com.xiaomi.appuniverse.business_core.push.auto_push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.job.JobParameters;
import android.app.usage.UsageStats;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.receiver.PendingNotificationReceiver;
import com.xiaomi.appuniverse.service.ForegroundJobService;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUsageStatsUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GuideCommentNotifyJobService extends ForegroundJobService {

    public static final String TAG = GuideCommentNotifyJobService.class.getSimpleName();

    public static final String REF = "active_app_auto_push";

    /**
     * Set in onStartJob before the listener is registered. The background task reads it and passes
     * it to every jobFinished call.
     */
    private JobParameters mJobParameters;

    /**
     * Returns true because the work goes to the listener and an async task, which finishes the
     * job; until then the service, and so its listener, stay. Null params do nothing.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (jobParameters == null) {
            return false;
        }
        mJobParameters = jobParameters;
        schedulePushNotification();
        return true;
    }

    /**
     * Returning false tells the scheduler not to reschedule the job when it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    private void schedulePushNotification() {
        LocalAppManager.getManager().initData();
        if (localAppInfoUpdateListener != null) {
            LocalAppManager.getManager().addUpdateListener(localAppInfoUpdateListener);
        }
    }

    /**
     * Only the no-argument onListChanged does any work; the other callbacks are empty, so loading
     * or content changes alone never start the push task.
     */
    LocalAppManager.LocalAppInfoUpdateListener localAppInfoUpdateListener = new LocalAppManager.LocalAppInfoUpdateListener() {
        @Override
        public void onLocalInstalledLoaded() {
        }

        @Override
        public void onContentChanged() {
        }

        @Override
        public void onListChanged() {
            scheduleActivePushTask();
        }

        @Override
        public void onContentChanged(LocalAppInfo localAppInfo) {
        }

        @Override
        public void onListChanged(LocalAppInfo localAppInfo) {
        }
    };

    private void scheduleActivePushTask() {
        ThreadUtils.runInAsyncTask(() -> {
            Set<String> dataList = PrefUtils.getStringSet("recordActiveAppDataList",
                    null);
            if (dataList == null || dataList.isEmpty()) {
                // Passing false to jobFinished ends the job without asking for a reschedule; with
                // no saved packages there is nothing to push.
                jobFinished(mJobParameters, false);
                return;
            }

            List<UsageStats> pkgUsageStats = PkgUsageStatsUtils.getAllPkgUsageStats(TimeUnit.DAYS.toMillis(1));
            // Sorts in descending order (o2 is compared before o1). Foreground times of 5h, 1h and
            // 3h come out as 5h, 3h, 1h.
            Collections.sort(pkgUsageStats, (o1, o2) -> Long.compare(o2.getTotalTimeInForeground(), o1.getTotalTimeInForeground()));

            String finalPkg = findTargetPackage(pkgUsageStats, dataList);
            if (finalPkg != null) {
                AppInfo appInfo = AppInfo.getByPackageName(finalPkg, true);
                if (appInfo == null) {
                    // When no AppInfo is found, the saved preferences stay in place, whereas the
                    // success path below clears them.
                    jobFinished(mJobParameters, false);
                    return;
                }
                showActivityAppPush(appInfo);
                trackEvent(appInfo);
                // Clearing runs after the notification and the tracking. It removes the saved set,
                // so any later run of this task stops at the empty check.
                clearActivePrefData();
            }
            jobFinished(mJobParameters, false);
        });
    }

    private void showActivityAppPush(AppInfo appInfo) {
        String tickerText = getString(R.string.comment_push_active_app_body, appInfo.displayName);
        Intent intent = PendingNotificationReceiver.getDetailCommentIntent(appInfo.packageName,
                appInfo.appId, REF);

        NotificationUtils.newBuilder()
                .setBroadcastIntent(intent, appInfo.packageName.hashCode())
                .setTitle(AppGlobals.getString(R.string.comment_push_active_app_title))
                .setBody(tickerText)
                .setNotificationTag(appInfo.packageName)
                .setPriority(Notification.PRIORITY_MAX)
                .setFloat(true)
                .show();
    }

    private void clearActivePrefData() {
        PrefUtils.removeSync("recordActiveAppDataList");
        PrefUtils.removeSync("recordActiveAppJobTask");
        PrefUtils.setBoolean("recordActiveAppTaskHasSend", true);
    }

    private void trackEvent(AppInfo info) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("item_type", "push");
        params.put("launch_ref", REF);
        params.put("ref", REF);
        params.put("item_name", "active_app_auto_push_" + info.packageName);
        UpdateTrackUtil.trackPush("receive", params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (localAppInfoUpdateListener != null) {
            LocalAppManager.getManager().removeUpdateListener(localAppInfoUpdateListener);
        }
    }

    /**
     * Returns the first saved package in the sorted stats. If none of the saved packages appears,
     * it returns the first element the set's iterator yields. For example, stats ordered a, b, c
     * with saved {c, b} give b, and saved {x} with no match gives x. The caller has already ruled
     * out an empty set, so next() has an element to return.
     */
    private String findTargetPackage(List<UsageStats> pkgUsageStats, Set<String> dataList) {
        String finalPkg = null;
        boolean hasMostUsedApp = false;
        for (UsageStats pkgUsageInfo : pkgUsageStats) {
            for (String pkgInfo : dataList) {
                if (pkgUsageInfo.getPackageName().equals(pkgInfo)) {
                    finalPkg = pkgInfo;
                    hasMostUsedApp = true;
                    break;
                }
            }
            if (hasMostUsedApp) {
                break;
            }
        }
        if (TextUtils.isEmpty(finalPkg)) {
            finalPkg = dataList.iterator().next();
        }
        return finalPkg;
    }
}
