/*
 * Orders the apps that have pending updates for display. Apps with an inconsistent signature
 * always go last, sorted by locale key, together with apps tracked by
 * UninstallingInconsistentApps. Non-system apps used in the foreground for over ten minutes in the
 * last three days are candidates for an important block at the top. Only candidates that pass
 * isImportantUpdateApp stay in that block, and the rest join the normal apps sorted by usage. A
 * preference timestamp lets every examined candidate count as important once three days have
 * passed with none qualifying. Each call also resets and sets isImportantUpdate on the detail
 * AppInfo objects held by LocalAppManager.
 */
package com.xiaomi.appuniverse.ui;

import android.app.usage.UsageStats;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.UninstallingInconsistentApps;
import com.xiaomi.appuniverse.business_core.push.update.PendingUpdateNotification;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PkgUsageStatsUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ReflectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class UpdateAppsSortHelp {
    private static final String ARMEABI = "armeabi";
    private static final int IMPORTANT_MAX_SIZE = 14;
    private static final String KEY_EXCEPTION_APPS = "exceptionalApps";
    private static final String METHOD_GET_EXCEPTION_APP_LIST = "getExceptionalAppList";
    private static final String PRIMARY_CPU_ABI = "primaryCpuAbi";
    private static final String SP_LAST_TIME_IMPORTANT_APPS_SHOWN = "spLastTimeImportantAppsShown";
    private static final String TAG = "UpdateAppsSortHelp";
    private static final int TEN_MINUTE = 10;
    private static final int THREE_DAYS = 3;
    private static final String URI_EXCEPTION_UPDATE = "content://com.miui.thirdappassistant.exceptionprovider";

    /**
     * Calls the content provider at URI_EXCEPTION_UPDATE through ContentResolver.call and reads a
     * string list from the returned bundle. It returns null when no bundle comes back or the call
     * throws, and isImportantUpdateApp treats null as an empty list.
     */
    private static List<String> getExceptionAppList() {
        try {
            Bundle bundle = AppGlobals.getContentResolver().call(Uri.parse(URI_EXCEPTION_UPDATE), METHOD_GET_EXCEPTION_APP_LIST, null, null);
            if (bundle != null) {
                return bundle.getStringArrayList(KEY_EXCEPTION_APPS);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getExceptionAppList error : " + e);
            return null;
        }
    }

    public static boolean getMajorUpdateSwitchState() {
        return TextUtils.equals(Constants.CheckUpdate.VALUE_MAJOR_UPDATE, "1");
    }

    public static boolean getUpdateButtonSwitchState() {
        return TextUtils.equals(Constants.CheckUpdate.VALUE_UPGRADE_BUTTON_CONTENT, "1");
    }

    /**
     * Reads the non-public primaryCpuAbi field of ApplicationInfo by reflection. The result is
     * true only when that ABI contains "armeabi" (so armeabi-v7a matches too) and
     * support64BitPackage returns true. Any failure, such as the package not being installed,
     * gives false.
     */
    private static boolean is32bitUpdateTo64bitApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            ApplicationInfo applicationInfo = AppGlobals.getPackageManager().getApplicationInfo(packageName, 0);
            String cpuAbi = (String) ReflectUtils.getFieldValue(applicationInfo.getClass(), applicationInfo, PRIMARY_CPU_ABI);
            if (cpuAbi == null) {
                return false;
            }
            return cpuAbi.contains(ARMEABI) && LocalAppManager.getManager().support64BitPackage(packageName);
        } catch (Exception e) {
            Log.e(TAG, "get primaryCpuAbi fail : " + packageName);
            return false;
        }
    }

    /**
     * The map comes from the caller and covers the last three days. For example, 540000 ms (9
     * minutes) of foreground time fails and 660000 ms (11 minutes) passes, while system apps and
     * apps with no stats always fail.
     */
    private static boolean isDefaultImportantUpdateApp(Map<String, UsageStats> visibleUsageMap, LocalAppInfo info) {
        UsageStats usageStats = visibleUsageMap.get(info.packageName);
        if (usageStats == null || info.isSystem) {
            return false;
        }
        // more than ten minutes in foreground
        return usageStats.getTotalTimeInForeground() > 600000;
    }

    /**
     * The checks run from cheapest to costliest, so the reflective ABI lookup happens only when
     * the app is neither a major update nor on the exception list.
     */
    private static boolean isImportantUpdateApp(AppInfo appInfo, List<String> exceptionList) {
        if (appInfo.isMajorUpdateType()) {
            return true;
        }
        if (exceptionList != null && exceptionList.contains(appInfo.packageName)) {
            return true;
        }
        return is32bitUpdateTo64bitApp(appInfo.packageName);
    }

    public static boolean showNewUpdateButtonType() {
        return MarketUtils.DEBUG_NEW_UPDATE_BUTTON || TextUtils.equals(Constants.CheckUpdate.VALUE_NEW_UPDATE_BUTTON, "1");
    }

    public static List<LocalAppInfo> getImportantList(List<LocalAppInfo> localAppInfos) {
        List<LocalAppInfo> arrayList = new ArrayList<>();
        if (CollectionUtils.isEmpty(localAppInfos)) {
            return arrayList;
        }
        // Only the first 14 entries are examined, and the caller has already sorted them by usage.
        // subList is a view backed by the caller's list, which is why the default path below
        // copies it: the caller later runs removeAll on its own list.
        if (localAppInfos.size() > 14) {
            localAppInfos = localAppInfos.subList(0, 14);
        }
        // Fetched once per call instead of once per app, because each fetch is a cross-process
        // provider call.
        List<String> exceptionAppList = getExceptionAppList();
        for (LocalAppInfo localAppInfo : localAppInfos) {
            AppInfo detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(localAppInfo.packageName);
            if (detailAppInfo != null && isImportantUpdateApp(detailAppInfo, exceptionAppList)) {
                arrayList.add(localAppInfo);
            }
        }
        // When any app qualifies, the timestamp is cleared so the three-day wait starts fresh next
        // time nothing qualifies. When none does, every examined candidate counts as important
        // once that wait has passed.
        if (!arrayList.isEmpty()) {
            PrefUtils.remove(SP_LAST_TIME_IMPORTANT_APPS_SHOWN);
        } else if (isNeedShowDefaultImportant()) {
            arrayList = CollectionUtils.newArrayList(localAppInfos);
        }
        for (LocalAppInfo importantInfo : arrayList) {
            AppInfo importantDetail = LocalAppManager.getManager().getDetailAppInfo(importantInfo.packageName);
            if (importantDetail != null) {
                importantDetail.isImportantUpdate = true;
            }
        }
        return arrayList;
    }

    /**
     * The first call with no stored time records the current time and returns false. Later calls
     * return true once the stored time is at least 259200000 ms (three days) old. For example,
     * with a time stored at T, a call at T+2 days gives false and one at T+3 days gives true. The
     * time is cleared only in getImportantList when an app qualifies on its own, so true keeps
     * coming back until then.
     */
    private static boolean isNeedShowDefaultImportant() {
        if (PrefUtils.getLong(SP_LAST_TIME_IMPORTANT_APPS_SHOWN) == 0) {
            PrefUtils.setLong(SP_LAST_TIME_IMPORTANT_APPS_SHOWN, System.currentTimeMillis());
            return false;
        } else if (PrefUtils.getLong(SP_LAST_TIME_IMPORTANT_APPS_SHOWN) <= System.currentTimeMillis() - 259200000) {
            // at least three days have passed
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the final order: the important list, then the normal apps by usage, then the
     * inconsistent apps by locale key. Entries without a detail AppInfo are dropped.
     */
    public static ArrayList<LocalAppInfo> updateAppsSort(List<LocalAppInfo> extraInfos) {
        ArrayList<LocalAppInfo> defaultImportantApps = new ArrayList<>();
        ArrayList<LocalAppInfo> normalApps = new ArrayList<>();
        ArrayList<LocalAppInfo> inconsistentApps = new ArrayList<>();
        // usage stats of the last three days
        Map<String, UsageStats> pkgUsageStatsMaps = PkgUsageStatsUtils.getPkgUsageStatsMaps(259200000);
        for (LocalAppInfo localAppInfo : extraInfos) {
            AppInfo detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(localAppInfo.packageName);
            if (detailAppInfo != null) {
                // Cleared first so a flag left from an earlier sort cannot survive;
                // getImportantList sets it again only for this run's important apps.
                detailAppInfo.isImportantUpdate = false;
                // Checked before usage, so a signature-inconsistent app never reaches the
                // important block however much it is used.
                if (detailAppInfo.isSignatureInconsistent()) {
                    inconsistentApps.add(localAppInfo);
                } else if (isDefaultImportantUpdateApp(pkgUsageStatsMaps, localAppInfo)) {
                    defaultImportantApps.add(localAppInfo);
                } else {
                    normalApps.add(localAppInfo);
                }
            }
        }
        ArrayList<LocalAppInfo> result = new ArrayList<>();
        // Sorted before getImportantList because that method examines only the first 14 entries.
        Collections.sort(defaultImportantApps, new PendingUpdateNotification.UsageTimeVisibleUpdateComparator(pkgUsageStatsMaps));
        List<LocalAppInfo> importantList = getImportantList(defaultImportantApps);
        // Candidates that did not make the important list fall back into the normal apps and are
        // re-sorted with them on the next lines.
        defaultImportantApps.removeAll(importantList);
        normalApps.addAll(defaultImportantApps);
        Collections.sort(normalApps, new PendingUpdateNotification.UsageTimeVisibleUpdateComparator(pkgUsageStatsMaps));
        if (!importantList.isEmpty()) {
            result.addAll(importantList);
        }
        if (!normalApps.isEmpty()) {
            result.addAll(normalApps);
        }
        ArrayList<LocalAppInfo> sortedInconsistentApps = new ArrayList<>();
        sortedInconsistentApps.addAll(inconsistentApps);
        // Apps still being uninstalled for inconsistency are appended even though they are not in
        // extraInfos.
        sortedInconsistentApps.addAll(UninstallingInconsistentApps.get().getAllLocalInfo());
        Collections.sort(sortedInconsistentApps, new Comparator<LocalAppInfo>() {
            @Override
            public int compare(LocalAppInfo first, LocalAppInfo second) {
                return first.getLocaleKey().compareTo(second.getLocaleKey());
            }
        });
        result.addAll(sortedInconsistentApps);
        return result;
    }
}
