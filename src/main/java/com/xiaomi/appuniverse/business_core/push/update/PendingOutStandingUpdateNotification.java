/*
 * Raises extra single-app update notifications next to the main pending-update notification, under
 * one of two logic versions chosen by config. Version 1 takes the list the main notification was
 * just built from and keeps only apps among the most recently interacted-with installed apps.
 * After a configured delay it recomputes that set and shows one notification per app. Version 2
 * shows just the next uncovered app, numbering its tag by the first free slot. Both pass each app
 * to PendingUpdateNotification.show under its own tag.
 */
package com.xiaomi.appuniverse.business_core.push.update;

import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SubScriptManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.ui.UpdateAppsSortHelp;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 待更新通知
 */
public class PendingOutStandingUpdateNotification {
    /**
     * 子通知逻辑版本1
     */
    public static final int LOGIC_V1 = 1;

    /**
     * 子通知逻辑版本2
     */
    public static final int LOGIC_V2 = 2;

    /**
     * 延迟弹出常用应用的待更新子通知
     */
    protected static void tryShowOutStandingUpdateNotificationV1(final String updateSource, final List<LocalAppInfo> localAppInfoList) {
        if (ClientConfig.get().outstandingNotificationLogicVersion != LOGIC_V1) {
            return;
        }
        // Copied so retainAll narrows a private list, while the caller's list, still read inside
        // the delayed task, stays unchanged.
        List<LocalAppInfo> pendingApps = new ArrayList<>(localAppInfoList);
        List<LocalAppInfo> localAppInfos = LocalAppManager.getManager().getInstalledApps();
        // VisibleUpdateComparator puts the latest-interacted apps first, so the sublist keeps the
        // top outstandingNotificationTopUsageCount of them; a shorter list is kept whole.
        Collections.sort(localAppInfos, new PendingUpdateNotification.VisibleUpdateComparator());
        localAppInfos = (localAppInfos.size() > ClientConfig.get().outstandingNotificationTopUsageCount) ?  localAppInfos.subList(0, ClientConfig.get().outstandingNotificationTopUsageCount) : localAppInfos;
        // retainAll returns false when it removed nothing, so the method stops here when every
        // pending app already ranks in the top group; the next check stops it when none do.
        if (!pendingApps.retainAll(localAppInfos)) {
            return;
        }
        if (pendingApps.size() <= 0) {
            return;
        }
        ThreadUtils.runInAsyncTaskDelayed(new Runnable() {
            @Override
            public void run() {
                // 延迟后重新计算,直接使用之前的结果可能有偏差
                List<LocalAppInfo> pendingApps = LocalAppManager.getManager().getVisibleUpdateApps(false);

                // Same top-group filter as above, applied to the freshly read update list.
                List<LocalAppInfo> localAppInfos = LocalAppManager.getManager().getInstalledApps();
                Collections.sort(localAppInfos, new PendingUpdateNotification.VisibleUpdateComparator());
                localAppInfos = (localAppInfos.size() > ClientConfig.get().outstandingNotificationTopUsageCount) ?  localAppInfos.subList(0, ClientConfig.get().outstandingNotificationTopUsageCount) : localAppInfos;
                if (!pendingApps.retainAll(localAppInfos)) {
                    return;
                }

                if (pendingApps.size() <= 0) {
                    return;
                }

                pendingApps = new ArrayList<>(pendingApps);

                // At most maxNotificationCount children, e.g. 5 matches with a limit of 3 shows
                // pending_update0 to pending_update2.
                int show_count = Math.min(pendingApps.size(), ClientConfig.get().maxNotificationCount);
                for (int pos = 0; pos < show_count; pos ++) {
                    // When only one child would appear and the caller's list held a single app,
                    // nothing is shown; with show_count 1 the loop makes only this one pass.
                    if (show_count == 1 && localAppInfoList.size() == 1) {
                        return;
                    }
                    List<LocalAppInfo> singleAppList = new ArrayList<>();
                    singleAppList.add(pendingApps.get(pos));
                    // Passing true for isFromPackageAdded selects the outstandingUpdate style and
                    // lets the app's own notification title replace the expanded title in show.
                    PendingUpdateNotification.show(updateSource, singleAppList, null, false, true, "pending_update" + pos);
                }
            }
        }, ClientConfig.get().outstandingNotificationDelay);
    }



    /**
     * 弹出下一条待更新子通知
     */
    public static void tryShowOutStandingUpdateNotificationV2(final String updateSource) {
        if (!SettingsUtils.shouldNotifyUpdate()) {
            return;
        }

        if (ClientConfig.get().outstandingNotificationLogicVersion != LOGIC_V2) {
            return;
        }
        // 判断存在的通知
        int count = 1;
        // Finds the lowest free tag from pending_update1 upward; with pending_update1 and
        // pending_update2 showing, count ends at 3.
        while (NotificationUtils.isNotificationExisting("pending_update" + count)) {
            count ++;
        }

        List<LocalAppInfo> pendingApps = LocalAppManager.getManager().getVisibleUpdateApps(false);

        // Sorted so the slot number maps to a position in the sorted order.
        pendingApps = UpdateAppsSortHelp.updateAppsSort(pendingApps);

        // Needs a count-th app: count 3 requires at least three pending apps, and the third is
        // shown as pending_update3.
        if (pendingApps.size() >= count) {
            if (PendingUpdateNotification.needShowSubScriptInterval()) {
                // 拉取角标推送信息
                SubScriptManager.tryUpdateSubScript(true);
                // 重置显示时间
                PrefUtils.setLong(PendingUpdateNotification.KEY_LAST_SHOW_SUB_SCRIPT_TIME, System.currentTimeMillis());
            }
            List<LocalAppInfo> localAppInfoList = new ArrayList<>();
            localAppInfoList.add(pendingApps.get(count - 1));
            PendingUpdateNotification.show(updateSource, localAppInfoList, null, false, true, "pending_update" + count);
        }
    }
}
