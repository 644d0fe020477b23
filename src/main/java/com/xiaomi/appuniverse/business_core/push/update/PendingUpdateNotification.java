/*
 * Decides whether to show, refresh or cancel the main pending-update notification, and builds it.
 * showIfNeed and updateExistingNotification lead to showOrCancel, which reads the visible update
 * apps and cancels when notifications are off or nothing is pending. It then applies the duplicate
 * and interval throttles and hands over to showPendingUpdateNotification. show picks texts and
 * style from NotificationConfigItem, builds the list and button intents, posts the notification
 * and records analytics. Throttling state lives in PrefUtils timestamps and a stored content set,
 * and the nested comparators order apps by their usage records.
 */
package com.xiaomi.appuniverse.business_core.push.update;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_core.update.manual.ManualUpdateScheduler;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticEvent;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SubScriptManager;
import com.xiaomi.appuniverse.data.SubScriptService;
import com.xiaomi.appuniverse.data.UpdateNotificationStubExpander;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.NotificationConfigItem;
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp;
import com.xiaomi.appuniverse.ui.UpdateListActivity;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.SilentUpdateUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PendingUpdateNotification {
    private static final String TAG = "PendingUpdateNotification";

    /**
     * Time of the last posted notification or click, read by the interval checks and
     * getNotificationEarliestTime.
     */
    public static final String KEY_LAST_SHOW_TIME = "pending_update_notification_last_show_time";
    /**
     * Set of "package,versionCode" strings, written on click and compared by showOrCancel to
     * suppress repeats.
     */
    public static final String KEY_LAST_NOTIFICATION_CONTENT = "pending_update_notification_content";

    /**
     * When sub-script data was last requested; gated by needShowSubScriptInterval.
     */
    public static final String KEY_LAST_SHOW_SUB_SCRIPT_TIME = "sub_script_last_show_time";

    /**
     * Holds the list given to the latest show call that passed the config check, single-app child
     * calls included; onNotificationClicked stores its signature.
     */
    private static List<LocalAppInfo> sLocalAppInfoList = CollectionUtils.newArrayList();// 当前通知展示包列表

    /**
     * 用于存储新安装应用的包名
     */
    public static final String NEW_INSTALLED_PACKAGE_NAME = "new_installed_package_name";

    /**
     * Cancels the main tag and the child tags pending_update0 up to one below
     * outstandingNotificationTopUsageCount; with a count of 3 that is pending_update0, 1 and 2.
     */
    public static void cancel() {
        NotificationUtils.cancelNotification("pending_update");
        for (int index = 0; index < ClientConfig.get().outstandingNotificationTopUsageCount; index ++) {
            NotificationUtils.cancelNotification("pending_update" + index);
        }
    }

    /**
     * Last show plus manualUpdateNotificationInterval hours, never earlier than now: with a 4-hour
     * interval and a show 1 hour ago it returns now plus 3 hours, and after 5 hours it returns
     * now.
     */
    public static long getNotificationEarliestTime() {
        long lastShowTime = PrefUtils.getLong(KEY_LAST_SHOW_TIME);
        long earliest = lastShowTime + ClientConfig.get().manualUpdateNotificationInterval * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        return earliest < now ? now : earliest;
    }

    /**
     * Including the version code makes an app whose pending version changes count as new content.
     */
    private static String getStringFromLocalAppInfo(LocalAppInfo localAppInfo) {
        if (localAppInfo != null) {
            return localAppInfo.packageName + "," + localAppInfo.versionCode;
        }

        return "";
    }

    private static String getUpdateButtonStyle() {
        return UpdateAppsSortHelp.showNewUpdateButtonType() ? "circleType" : "ellipseType";
    }

    /**
     * Null or differently sized sets count as different; otherwise set2 is merged into set1 and
     * any growth shows a differing element, e.g. {a,b} with {a,c} grows to three entries. set1
     * itself is modified.
     */
    private static boolean hasDiff(java.util.Set<String> set1, java.util.Set<String> set2) {
        if (set1 == null || set2 == null) {
            return true;
        }

        if (set1.size() != set2.size()) {
            return true;
        }

        set1.addAll(set2);
        return set1.size() == set2.size() ? false : true;
    }

    public static boolean hasExistingNotification() {
        return NotificationUtils.isNotificationExisting("pending_update");
    }

    /**
     * Equal signatures collapse into one entry; a null entry becomes an empty string.
     */
    private static HashSet<String> localAppInfoListToHashSet(List<LocalAppInfo> localAppInfoList) {
        List<String> list = CollectionUtils.newArrayList();
        for (LocalAppInfo localAppInfo : localAppInfoList) {
            list.add(getStringFromLocalAppInfo(localAppInfo));
        }

        return new HashSet<>(list);
    }

    /**
     * Passes once the configured hours have elapsed since the last sub-script clear; 0 hours
     * passes as long as the clock has not gone back.
     */
    public static boolean needNotificationByClearSubScriptInterval() {
        long hour = ClientConfig.get().clearSubScriptShowNotificationInterval;
        long time = PrefUtils.getLong("sub_script_last_clear_time");

        return System.currentTimeMillis() - time >= hour * 60 * 60 * 1000;
    }

    /**
     * Window after the last show during which showOrCancel skips a notification whose content is
     * unchanged.
     */
    public static boolean needNotificationByIgnoreDuplicateInterval() {
        long hour = ClientConfig.get().updateNotificationIgnoreDuplicateInterval;
        long time = PrefUtils.getLong(KEY_LAST_SHOW_TIME);

        return System.currentTimeMillis() - time >= hour * 60 * 60 * 1000;
    }

    /**
     * Out-of-store installs use outsideInstallNotificationInterval and other sources
     * manualUpdateNotificationInterval, both measured from the last show; e.g. 6 hours set and a
     * show 5 hours ago returns false.
     */
    public static boolean needNotificationByInterval(boolean isFromPackageAdded) {
        long hour = isFromPackageAdded ? ClientConfig.get().outsideInstallNotificationInterval : ClientConfig.get().manualUpdateNotificationInterval;
        long time = PrefUtils.getLong(KEY_LAST_SHOW_TIME);

        return System.currentTimeMillis() - time >= hour * 60 * 60 * 1000;
    }

    /**
     * True only when the newly added package is itself among the visible update apps.
     */
    private static boolean needNotificationByPackageAddedOutside(String packageName) {
        List<LocalAppInfo> localAppInfoList = LocalAppManager.getManager().getVisibleUpdateApps();
        for (LocalAppInfo localAppInfo : localAppInfoList) {
            if (TextUtils.equals(packageName, localAppInfo.packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 是否需要通知
     */
    public static boolean needNotificationBySource(String updateSource) {
        if (!Constants.UpdateSource.isAutoUpdateSource(updateSource)) {
            // 非自动更新来源需要通知
            return true;
        }
        // 检测更新测试来源也需要通知
        if (SilentUpdateUtils.isCheckUpdateTest(updateSource)) {
            return true;
        }
        return false;
    }

    public static boolean needNotificationBySourcePersonal(String updateSource) {
        if ("personalUpdateTimer".equals(updateSource)) {
            // 个人升级定时任务
            return true;
        }
        return false;
    }

    /**
     * Measured from the last auto-update install, so a notification waits this many hours after
     * one.
     */
    public static boolean needNotificationByUpdateFinishInterval() {
        long hour = ClientConfig.get().updateFinishShowNotificationInterval;
        long time = PrefUtils.getLong("auto_update_last_install");

        return System.currentTimeMillis() - time >= hour * 60 * 60 * 1000;
    }

    /**
     * A setting of 0 hours removes this throttle altogether.
     */
    public static boolean needShowSubScriptInterval() {
        long hour = ClientConfig.get().showSubScriptInterval;
        if (hour == 0) {
            return true;
        }
        long time = PrefUtils.getLong(KEY_LAST_SHOW_SUB_SCRIPT_TIME);

        return System.currentTimeMillis() - time >= hour * 60 * 60 * 1000;
    }

    /**
     * Stores the click time and the shown content; showOrCancel later treats an identical content
     * set as a duplicate.
     */
    public static void onNotificationClicked() {
        PrefUtils.setLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis());
        PrefUtils.setStringSet(KEY_LAST_NOTIFICATION_CONTENT, localAppInfoListToHashSet(sLocalAppInfoList));

        ManualUpdateScheduler.onNotificationClick();
    }

    /**
     * Posts one notification under tag: "pending_update" for the main one, numbered tags for
     * single-app children. Nothing is posted when config disables the source or the list is empty.
     */
    public static void show(String updateSource, List<LocalAppInfo> localAppInfoList, String specialPackage,
                            boolean forceRefresh, boolean isFromPackageAdded, String tag) {
        Log.i(TAG, "c " + updateSource + " isOut " + isFromPackageAdded + " exist " + forceRefresh);
        if (!ClientConfig.get().supportUpdateNotificationCondition(updateSource)) {
            if (MarketUtils.DEBUG) {
                MarketApp.showToast(updateSource + " ： 关", Toast.LENGTH_LONG);
            }
            return;
        }

        // Assigned before sorting, so it keeps the caller's order.
        sLocalAppInfoList = localAppInfoList;

        localAppInfoList = UpdateAppsSortHelp.updateAppsSort(localAppInfoList);

        List<LocalAppInfo> allLocalAppInfoList = CollectionUtils.newArrayList();

        // 检查是否有差分包，并将指定包名置顶
        boolean hasDiff = false;
        // Each specialPackage match is inserted at index 0, so it leads the list given to the text
        // expander and the icon view; any app with a positive diffSize selects the pendingUpdate
        // item instead of pendingUpdateNoDiff.
        for (LocalAppInfo localAppInfo : localAppInfoList) {
            AppInfo appInfo = AppInfo.getByPackageName(localAppInfo.packageName);
            if (appInfo != null && appInfo.diffSize > 0) {
                hasDiff = true;
            }
            if (TextUtils.equals(localAppInfo.packageName, specialPackage)) {
                allLocalAppInfoList.add(0, localAppInfo);
            } else {
                allLocalAppInfoList.add(localAppInfo);
            }
        }
        // Returns before anything is posted or recorded, so KEY_LAST_SHOW_TIME keeps its earlier
        // value.
        if (CollectionUtils.isEmpty(allLocalAppInfoList)) {
            return;
        }

        NotificationConfigItem pendingItem = hasDiff ? NotificationConfigItem.get("pendingUpdate") : NotificationConfigItem.get("pendingUpdateNoDiff");
        // 子通知样式
        NotificationConfigItem subCornerItem = isFromPackageAdded ?
                NotificationConfigItem.get("outstandingUpdate") :
                pendingItem;

        // 1: 标题, 2: 正文, 3: 按钮
        String title = UpdateNotificationStubExpander.getText(subCornerItem, 1, allLocalAppInfoList);
        String text = UpdateNotificationStubExpander.getText(subCornerItem, 2, allLocalAppInfoList);
        String buttonText = UpdateNotificationStubExpander.getText(subCornerItem, 3, allLocalAppInfoList);

        // 子通知优先使用应用自带的通知标题
        if (isFromPackageAdded) {
            // Uses the first entry, which is specialPackage when that package matched.
            AppInfo appInfo = AppInfo.getByPackageName(allLocalAppInfoList.get(0).packageName);
            if (appInfo != null && !TextUtils.isEmpty(appInfo.getNotificationTitle())) {
                title = appInfo.getNotificationTitle();
            }
        }
        // Lock state is read once and reused for the intent extras and the analytics event suffix.
        boolean isLockScreen = Client.isLocked();
        boolean isUpdateNotificationOnKeyguard = ClientConfig.get().isUpdateNotificationOnKeyguard;

        String updatePackageListString = PkgUtils.getPackageNamesFromLocalAppInfoList(allLocalAppInfoList);

        Intent updateIntent = new Intent(AppGlobals.getContext(), UpdateListActivity.class);
        updateIntent.setData(Uri.parse(allLocalAppInfoList.toString()));
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        updateIntent.putExtra("extra_home", true);
        // pageRef and sid carry the chosen style item's type and sid, so the list page and the
        // analytics share one source.
        updateIntent.putExtra("pageRef", "notification_" + subCornerItem.getType());
        updateIntent.putExtra("sid", subCornerItem.getSid());
        updateIntent.putExtra("updateSource", updateSource);
        updateIntent.putExtra("updatePackageList", updatePackageListString);
        updateIntent.putExtra("lockScreen", isLockScreen);
        updateIntent.putExtra("useKeyguardNotification", isUpdateNotificationOnKeyguard);
        updateIntent.putExtra("updateButtonStyle", getUpdateButtonStyle());
        updateIntent.putExtra("updateSortType", getUpdateSortType());


        // Copy of the list intent that keeps every extra, with its own pageRef plus onClickButton
        // and notificationTag naming this particular notification.
        Intent buttonIntent = new Intent(updateIntent);
        buttonIntent.putExtra("pageRef", "notification_" + subCornerItem.getType() + "_button");
        buttonIntent.putExtra("onClickButton", true);
        buttonIntent.putExtra("notificationTag", tag);


        // Count is the number of apps when desktopUpdateCount is on, else 1. A forced refresh
        // clears the float and keyguard flags whatever the config says.
        NotificationUtils.Builder notificationBuilder = NotificationUtils.newBuilder()
                .setIntent(updateIntent, 1)
                .setTitle(title)
                .setBody(text)
                .setCount(ClientConfig.get().desktopUpdateCount? localAppInfoList.size(): 1)
                .setNotificationTag(tag)
                .setPriority(Notification.PRIORITY_MAX)
                .setFloat(ClientConfig.get().isUpdateNotificationFloat && !forceRefresh)
                .setOnKeyguard(ClientConfig.get().isUpdateNotificationOnKeyguard && !forceRefresh)
                .setUseSilenceChannel(ClientConfig.get().isUpdateNotificationRemoveSoundVibration());
        if (!ClientConfig.get().isUpdateNotificationRemoveButton()) {
            notificationBuilder.addShowButtonAction(buttonText, buttonIntent, 2, false);
        }


        // Dismissal starts SubScriptService. Each show takes a new request id from
        // getNextAutoPendingIntentId, and FLAG_IMMUTABLE is included because recent Android
        // versions require a mutability flag.
        Intent delIntent = new Intent(AppGlobals.getContext(), SubScriptService.class);
        PendingIntent pendingIntent = PendingIntent.getService(AppGlobals.getContext(), NotificationUtils.getNextAutoPendingIntentId(), delIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setDeleteIntent(pendingIntent);


        // The custom view with app icons is used only when the item asks for icons and the
        // text-style switch is off.
        if (!subCornerItem.needUseAppIcon() || ClientConfig.get().isUpdateNotificationUseText()) {
            // 不需要使用App图标或使用文字样式时显示普通样式
        } else {
            notificationBuilder.setContent(NotificationUtils.getNotificationCustomView(title, text, buttonText, allLocalAppInfoList, buttonIntent, true));
        }
        notificationBuilder.show();


        Log.i(TAG, "show update notification - update count: " + localAppInfoList.size());

        if (!forceRefresh) {// 更新通知时不上报埋点
            // 更新通知展示埋点
            AnalyticParams notificationParams4Event = AnalyticParams.commonParams()
                    .add("sid", subCornerItem.getSid())
                    .addExt("appCount",localAppInfoList.size())
                    .addExt("autoUpdateEnabled", SettingsUtils.shouldAutoUpdateViaWifi())
                    .add("updateSource", updateSource)
                    .addExt("updatePackageList", updatePackageListString)
                    .addExt("isNotificationEnable", NotificationUtils.isNotificationEnabled(NotificationUtils.DEFAULT_CHANNEL_ID))
                    .addExt("lockScreen", isLockScreen)
                    .addExt("useKeyguardNotification", isUpdateNotificationOnKeyguard)
                    .addExt("updateButtonStyle", getUpdateButtonStyle())
                    .addExt("updateSortType", getUpdateSortType());

            String event = AnalyticEvent.notificationEvent(subCornerItem.getType());
            // The locked-screen variant is tracked separately only when keyguard display is
            // enabled, e.g. event X becomes X_locked.
            String suffix = isLockScreen && isUpdateNotificationOnKeyguard ? "_locked" : "";
            String finalEvent = event + suffix;
            AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", finalEvent, notificationParams4Event);

            HashMap<String, Object> headers = new HashMap<>();
            headers.put("oneTrackRef", finalEvent);
            headers.put("item_list", updatePackageListString);
            // e.g. finalEvent followed by _4 for four apps.
            headers.put("item_name", finalEvent + "_" + localAppInfoList.size());
            UpdateTrackUtil.trackPush("receive", headers);
        }

        // Stamped on every successful show, refreshes and child notifications included, so the
        // interval checks restart from here.
        PrefUtils.setLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis());

        ManualUpdateScheduler.onNotificationShow();
    }

    /**
     * An existing main notification is refreshed instead, bypassing the interval checks below.
     */
    public static void showIfNeed(String updateSource, String pkgName) {
        // 更新已存在的通知
        if (updateExistingNotification(pkgName)) {
            return;
        }

        boolean packageAddedOutsideType = "packageAddedOutside".equals(updateSource);

        // Out-of-store installs need the package itself to have a pending update and use their own
        // interval.
        if (packageAddedOutsideType) {
            if (!needNotificationByPackageAddedOutside(pkgName)) {
                return;
            }

            if (!needNotificationByInterval(true)) {
                Log.i(TAG, "Pending update notification not shown because of time limit");
                return;
            }
        } else if (!needNotificationByInterval(false)) {
            Log.i(TAG, "Pending update notification not shown because of time limit");
            return;
        }

        showOrCancel(updateSource, pkgName, false);
    }

    public static void showOrCancel(String updateSource, String specialPackage, boolean forceRefresh) {
        // Reads the pending apps itself rather than taking a list, so the notification reflects
        // the current state.
        List<LocalAppInfo> localAppInfoList = LocalAppManager.getManager().getVisibleUpdateApps(false);

        // Disabled notifications or an empty list remove every tag handled by cancel, even on a
        // forced refresh.
        if (!SettingsUtils.shouldNotifyUpdate()) {
            cancel();
            return;
        }

        if (localAppInfoList.isEmpty()) {
            cancel();
            return;
        }

        java.util.Set<String> lastContent = PrefUtils.getStringSet(KEY_LAST_NOTIFICATION_CONTENT, null);

        // Skips only when all three hold: the content equals the stored set, no forced refresh,
        // and the ignore-duplicate window is still open. E.g. the same apps and versions 2 hours
        // after the last show, with a 24-hour window, stop here; one changed version passes.
        if (!hasDiff(lastContent, localAppInfoListToHashSet(localAppInfoList)) && !forceRefresh && !needNotificationByIgnoreDuplicateInterval()) {
            Log.i(TAG, "not show notification because same with last in " + ClientConfig.get().updateNotificationIgnoreDuplicateInterval);
            return;
        }

        // Both remaining throttles are bypassed by forceRefresh.
        if (!needNotificationByUpdateFinishInterval() && !forceRefresh) {
            Log.i(TAG, "not show notification because update finish last in " + ClientConfig.get().updateFinishShowNotificationInterval);
            return;
        }

        if (!needNotificationByClearSubScriptInterval() && !forceRefresh) {
            Log.i(TAG, "not show notification because clear sub script last in " + ClientConfig.get().clearSubScriptShowNotificationInterval);
            return;
        }
        // 显示待更新的通知
        showPendingUpdateNotification(updateSource, localAppInfoList, specialPackage, forceRefresh);
    }

    /**
     * Children are scheduled before the main show; the V1 call does nothing unless config selects
     * LOGIC_V1.
     */
    public static void showPendingUpdateNotification(String updateSource, List<LocalAppInfo> localAppInfoList, String specialPackage, boolean forceRefresh) {

        // 刷新已有通知时不请求角标
        if (!forceRefresh) {
            if (needShowSubScriptInterval()) {
                // 拉取角标推送信息
                SubScriptManager.tryUpdateSubScript(true);
                // 重置显示时间
                PrefUtils.setLong(KEY_LAST_SHOW_SUB_SCRIPT_TIME, System.currentTimeMillis());
            }
        }

        // 尝试弹出子通知
        PendingOutStandingUpdateNotification.tryShowOutStandingUpdateNotificationV1(updateSource, localAppInfoList);

        // isFromPackageAdded false keeps the pendingUpdate styles for the main notification.
        PendingUpdateNotification.show(updateSource, localAppInfoList, specialPackage, forceRefresh, false, "pending_update");
    }

    /**
     * Update existing notification if exists
     *
     * @return if such notification exists
     */
    public static boolean updateExistingNotification(String specialPackage) {
        // Cancelling first removes the child tags too. showOrCancel with forceRefresh true skips
        // the duplicate and interval throttles, but still leaves nothing shown when notifications
        // are off or no update is pending.
        if (hasExistingNotification()) {
            Log.i(TAG, "update existing notification");
            cancel();
            showOrCancel(null, specialPackage, true);
            return true;
        }
        return false;
    }

    private static String getUpdateSortType() {
        return "time";
    }


    /**
     * Orders by total foreground time from the supplied map, with missing packages counting as 0,
     * then by last interaction time; the base class swaps its arguments, so larger values come
     * first.
     */
    public static class UsageTimeVisibleUpdateComparator extends UpdateComparator {

        private final Map<String, UsageStats> usageStatsHashMap;

        public UsageTimeVisibleUpdateComparator(Map<String, UsageStats> usageStatsHashMap) {
            super();
            this.usageStatsHashMap = usageStatsHashMap;
        }

        @Override
        protected int compareType(AppUsageStat stat1, AppUsageStat stat2) {
            UsageStats usageStats1 = usageStatsHashMap.get(stat1.getPackageName());
            UsageStats usageStats2 = usageStatsHashMap.get(stat2.getPackageName());
            long time1 = 0;
            long time2 = 0;
            if (usageStats1 != null) {
                time1 = usageStats1.getTotalTimeInForeground();
            }
            if (usageStats2 != null) {
                time2 = usageStats2.getTotalTimeInForeground();
            }

            int result = Long.compare(time1, time2);
            if (result == 0){
                result = Long.compare(stat1.getLastInteractTime(), stat2.getLastInteractTime());
            }
            return result;
        }
    }

    /**
     * Most recently interacted apps come first: with times 200 and 100, the app at 200 leads.
     */
    static class VisibleUpdateComparator extends UpdateComparator {

        @Override
        protected int compareType(AppUsageStat stat1, AppUsageStat stat2) {
            return Long.compare(stat1.getLastInteractTime(), stat2.getLastInteractTime());
        }
    }


    /**
     * Ranks null entries first, then apps without a usage record, compared case-insensitively by
     * display name with null names first; only when both have records does it defer to
     * compareType.
     */
    private static abstract class UpdateComparator implements Comparator<LocalAppInfo> {

        @Override
        public int compare(LocalAppInfo info1, LocalAppInfo info2) {
            if (info1 == null && info2 == null) {
                return 0;
            } else if (info1 == null) {
                return -1;
            } else if (info2 == null) {
                return 1;
            }

            AppUsageStat appUsageStat1 = AppUsageManager.getAllAppUsagesWithAdjustSync().get(info1.packageName);
            AppUsageStat appUsageStat2 = AppUsageManager.getAllAppUsagesWithAdjustSync().get(info2.packageName);
            if (appUsageStat1 == null && appUsageStat2 == null) {
                String name1 = info1.getDisplayName();
                String name2 = info2.getDisplayName();
                if (name1 == null && name2 == null) {
                    return 0;
                } else if (name1 == null) {
                    return -1;
                } else if (name2 == null) {
                    return 1;
                } else {
                    return name1.compareToIgnoreCase(name2);
                }
            } else if (appUsageStat1 == null) {
                return -1;
            } else if (appUsageStat2 == null) {
                return 1;
            }


            // Arguments are swapped, so subclasses write an ascending comparison and the resulting
            // order is descending.
            return compareType(appUsageStat2, appUsageStat1);
        }

        protected abstract int compareType(AppUsageStat appUsageStat1, AppUsageStat appUsageStat2);
    }
}
