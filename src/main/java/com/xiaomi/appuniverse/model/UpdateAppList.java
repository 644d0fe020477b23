/*
 * Tracks installed packages that have a pending update, keeping each one's PendingUpdateInfo in a
 * concurrent map, their order in a list and their rows in the main database. The single instance
 * is built at class load, and it reloads saved entries and drops any that no longer match before
 * publishing counts. add, clearAndAdd and remove lock on the map and change the map, list and
 * database together. They then run both notify methods, which write counts to system settings,
 * send a sticky broadcast when the visible list changes and refresh dependent views.
 */
package com.xiaomi.appuniverse.model;

import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.data.ExtraIntent;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SubScriptManager;
import com.xiaomi.appuniverse.data.SystemSettingsManager;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateAppList {
    private static final String KEY_LAST_NOTIFY_UPDATE_PKG_LIST = "last_notify_update_pkg_list";
    private static final String TAG = "UpdateAppList";
    /**
     * Keyed by package name; dump and getVisiblePkgList look up every name in sUpdatePkgList here
     * and call a method on the result.
     */
    private static final Map<String, PendingUpdateInfo> mUpdateApps = CollectionUtils.newConconrrentHashMap();
    /**
     * Keeps first-added order: add appends only new names, so a replaced entry keeps its place,
     * and broadcasts list packages in this order.
     */
    private static final List<String> sUpdatePkgList = CollectionUtils.newCopyOnWriteArrayList();
    private static final Map<String, UpgradeAdParam> mUpgradeAdParamMap = CollectionUtils.newConconrrentHashMap();
    /**
     * Declared after the static collections so they are initialized when the constructor runs
     * loadFromDB; above them it would see null fields.
     */
    private static final UpdateAppList sInstance = new UpdateAppList();

    /**
     * Ad fields for one package, stored by setUpgradeAdParamList and set on an AppInfo copy by
     * getUpgradeAppInfo.
     */
    public static class UpgradeAdParam {
        private final String ads;
        private final String adsTagId;
        private final String ext;

        public String getAds() {
            return this.ads;
        }

        public String getAdsTagId() {
            return this.adsTagId;
        }

        public String getExt() {
            return this.ext;
        }

        public UpgradeAdParam(String ext, String adsTagId, String ads) {
            this.ext = ext;
            this.adsTagId = adsTagId;
            this.ads = ads;
        }
    }

    /**
     * Entries are loaded before the counts are published, and the LocalAppManager flag is set only
     * after both steps.
     */
    private UpdateAppList() {
        loadFromDB();
        notifyUpdateCountChanged();
        LocalAppManager.isUpdateAppListInit = true;
    }

    public static UpdateAppList getInstance() {
        return sInstance;
    }

    /**
     * Valid only when the app is installed, its AppInfo exists and is not ignored, and all four
     * recorded values equal the current ones; a local versionCode of 12 against a recorded 11
     * makes it invalid.
     */
    private boolean isValid(PendingUpdateInfo pendingUpdateInfo) {
        LocalAppManager manager = LocalAppManager.getManager();
        LocalAppInfo localAppInfo = manager.getLocalAppInfo(pendingUpdateInfo.getPackageName(), true);
        AppInfo appInfo = AppInfo.get(pendingUpdateInfo.getAppId());
        return localAppInfo != null && appInfo != null && !IgnoreUpdateInfo.isIgnored(appInfo) && pendingUpdateInfo.getLocalUpdateTime() == localAppInfo.lastUpdateTime && pendingUpdateInfo.getLocalVersion() == localAppInfo.versionCode && pendingUpdateInfo.getServerUpdateTime() == appInfo.updateTime && pendingUpdateInfo.getServerVersion() == appInfo.versionCode;
    }

    /**
     * Invalid rows are deleted, not just skipped, so they are not checked again on the next start.
     */
    private void loadFromDB() {
        for (PendingUpdateInfo pendingUpdateInfo : Db.MAIN.queryAll(PendingUpdateInfo.class)) {
            if (!isValid(pendingUpdateInfo)) {
                Log.i("UpdateAppList", "package changed, saved pendingUpdateInfo is invalid: %s", pendingUpdateInfo.getPackageName());
                Db.MAIN.delete(pendingUpdateInfo);
            } else {
                mUpdateApps.put(pendingUpdateInfo.getPackageName(), pendingUpdateInfo);
                sUpdatePkgList.add(pendingUpdateInfo.getPackageName());
            }
        }
    }

    /**
     * The game count is written on every call. The visible list joined with commas is compared to
     * the text saved at the last broadcast, so [a, b] gives "a,b" and, if that was saved last
     * time, nothing else happens; the check depends on order, so [b, a] counts as a change.
     */
    private void notifyUpdateCountChanged() {
        SystemSettingsManager.putMarketNeedUpdateGameCount(getVisiblePkgList(true).size());
        String lastNotifiedPkgList = PrefUtils.getString("last_notify_update_pkg_list", null, PrefUtils.PrefFile.APP_UPDATE);
        ArrayList<String> visiblePkgList = getVisiblePkgList();
        int size = visiblePkgList.size();
        String pkgListText = TextUtils.join(",", visiblePkgList);
        if (TextUtils.equals(pkgListText, lastNotifiedPkgList)) {
            Log.i("UpdateAppList", "update app list do not change, don't notify: pkg (" + size + ") = " + pkgListText);
            return;
        }
        Log.i("UpdateAppList", "notify update appList changed: pkg (" + size + ") = " + pkgListText);
        SystemSettingsManager.putMarketNeedUpdateAppCount(size);
        Intent intent = new Intent(ExtraIntent.ACTION_APP_UPDATE_CHECKED);
        intent.putExtra("extra_need_update_app_count", size);
        intent.putStringArrayListExtra("android.intent.extra.PACKAGES", visiblePkgList);
        // Being sticky, the broadcast still reaches receivers that register later with the latest
        // list and count.
        AppGlobals.getContext().sendStickyBroadcast(intent);
        // Saved only after the broadcast, so the next call compares against what was last
        // announced.
        PrefUtils.setString("last_notify_update_pkg_list", pkgListText, PrefUtils.PrefFile.APP_UPDATE);
    }

    /**
     * Every AppInfo is saved, but an entry is made only for an installed package that passes the
     * signature check and yields a non-null PendingUpdateInfo. Work starts from a copy of the
     * current order, so existing packages keep their place and new ones go at the end.
     */
    public void add(Collection<AppInfo> collection) {
        synchronized (mUpdateApps) {
            PendingUpdateInfo createFromAppInfo;
            List arrayList = new ArrayList(sUpdatePkgList);
            Db.MAIN.saveAll(collection);
            for (AppInfo appInfo : collection) {
                LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName, true);
                if (localAppInfo != null) {
                    // A system app or one not installed by the market is skipped when its
                    // signature is inconsistent; other apps pass regardless of that flag.
                    if ((localAppInfo.isSystem || !localAppInfo.isInstalledByMarket()) && appInfo.isSignatureInconsistent()) {
                        Log.e("UpdateAppList", "inconsistent signature: " + appInfo.packageName + ", local: " + localAppInfo.getSignatureMD5() + ", server: " + appInfo.signature);
                    } else {
                        createFromAppInfo = PendingUpdateInfo.createFromAppInfo(appInfo);
                        if (createFromAppInfo != null) {
                            if (!mUpdateApps.containsKey(appInfo.packageName)) {
                                arrayList.add(appInfo.packageName);
                            }
                            mUpdateApps.put(appInfo.packageName, createFromAppInfo);
                        }
                    }
                }
            }
            sUpdatePkgList.clear();
            sUpdatePkgList.addAll(arrayList);
            notifyUpdateCountChanged();
            notifyUpdateListContentChanged();
        }
    }

    /**
     * The monitor is reentrant, so the nested add in this thread takes it again, and callers that
     * lock on mUpdateApps never see the emptied state.
     */
    public void clearAndAdd(Collection<AppInfo> collection) {
        synchronized (mUpdateApps) {
            mUpdateApps.clear();
            sUpdatePkgList.clear();
            Db.MAIN.deleteAll(PendingUpdateInfo.class);
            add(collection);
        }
    }

    public boolean contains(String packageName) {
        return mUpdateApps.containsKey(packageName);
    }

    public void dump(PrintWriter printWriter) {
        printWriter.println();
        printWriter.println("PendingUpdateInfo: ");
        synchronized (mUpdateApps) {
            for (String packageName : sUpdatePkgList) {
                mUpdateApps.get(packageName).dump(printWriter);
            }
        }
    }

    /**
     * Filters a copy from getUpdatePkgList, so iterator removal leaves the shared list alone;
     * keeps packages whose AppInfo exists and asks for forced auto update.
     */
    public List<String> getForceUpdatePkgList() {
        List<String> updatePkgList = getUpdatePkgList();
        Iterator<String> it = updatePkgList.iterator();
        while (it.hasNext()) {
            AppInfo byPackageName = AppInfo.getByPackageName(it.next());
            if (byPackageName == null || !byPackageName.shouldForceAutoUpdate()) {
                it.remove();
            }
        }
        return updatePkgList;
    }

    /**
     * Same filtering as getForceUpdatePkgList, keeping packages whose current version is marked
     * ignored.
     */
    public List<String> getIgnoredUpdatePkgList() {
        List<String> updatePkgList = getUpdatePkgList();
        Iterator<String> it = updatePkgList.iterator();
        while (it.hasNext()) {
            AppInfo byPackageName = AppInfo.getByPackageName(it.next());
            if (byPackageName == null || !IgnoreUpdateInfo.isIgnoreCurrentVersion(byPackageName)) {
                it.remove();
            }
        }
        return updatePkgList;
    }

    public PendingUpdateInfo getPendingUpdateInfo(String packageName) {
        return mUpdateApps.get(packageName);
    }

    public List<PendingUpdateInfo> getPendingUpdateInfoList() {
        // Snapshot in the map's iteration order, which need not match sUpdatePkgList.
        return new ArrayList(mUpdateApps.values());
    }

    public List<String> getUpdatePkgList() {
        return new ArrayList(sUpdatePkgList);
    }

    /**
     * With a null argument or the cache setting off, the argument is returned as is; otherwise the
     * ad fields are set on the result of AppInfo.copy, not on the argument, and only when
     * parameters exist for the package.
     */
    public AppInfo getUpgradeAppInfo(String packageName, AppInfo appInfo) {
        if (packageName == null || appInfo == null || !ClientConfig.get().getEnableCacheUpgradeAdParams()) {
            return appInfo;
        }
        appInfo = AppInfo.copy(appInfo);
        UpgradeAdParam upgradeAdParam = mUpgradeAdParamMap.get(packageName);
        if (upgradeAdParam != null) {
            appInfo.ext = upgradeAdParam.getExt();
            appInfo.adsTagId = upgradeAdParam.getAdsTagId();
            appInfo.ads = upgradeAdParam.getAds();
        }
        return appInfo;
    }

    public ArrayList<String> getVisiblePkgList() {
        return getVisiblePkgList(false);
    }

    /**
     * Acts only when an entry exists; remove checks again under the lock.
     */
    public void handlePackageUpdate(String packageName) {
        if (((PendingUpdateInfo) mUpdateApps.get(packageName)) != null) {
            remove(packageName);
        }
    }

    /**
     * Re-runs both notifications without changing entries, since visibility depends on
     * IgnoreUpdateInfo state.
     */
    public void ignore() {
        notifyUpdateCountChanged();
        notifyUpdateListContentChanged();
    }

    public boolean isEmpty() {
        return mUpdateApps.isEmpty();
    }

    public void notifyUpdateListContentChanged() {
        SubScriptManager.tryUpdateSubScript(false);
        LocalAppManager.getManager().notifyContentChanged();
    }

    /**
     * Does nothing, not even notify, when the package has no entry.
     */
    public void remove(String pkg) {
        synchronized (mUpdateApps) {
            if (!mUpdateApps.containsKey(pkg)) {
                return;
            }
            mUpdateApps.remove(pkg);
            sUpdatePkgList.remove(pkg);
            Db.MAIN.deleteByPrimaryKey(PendingUpdateInfo.class, pkg);
            notifyUpdateCountChanged();
            notifyUpdateListContentChanged();
        }
    }

    public void setUpgradeAdParamList(Map<String, UpgradeAdParam> map) {
        mUpgradeAdParamMap.clear();
        mUpgradeAdParamMap.putAll(map);
    }

    /**
     * Refreshes existing entries only; since none is added or removed, only the content
     * notification runs.
     */
    public void updateAll(Collection<AppInfo> collection) {
        for (AppInfo appInfo : collection) {
            PendingUpdateInfo pendingUpdateInfo = mUpdateApps.get(appInfo.packageName);
            if (pendingUpdateInfo != null) {
                pendingUpdateInfo.initOrUpdate(appInfo, true);
            }
        }
        notifyUpdateListContentChanged();
    }

    /**
     * Keeps packages, in list order, whose AppInfo exists, is not hidden from auto update and is
     * not ignored; with onlyIntlGame set, only apps with isIntlGame remain, which gives the game
     * count.
     */
    public ArrayList<String> getVisiblePkgList(boolean onlyIntlGame) {
        ArrayList<String> visiblePkgList = new ArrayList();
        synchronized (mUpdateApps) {
            for (String packageName : sUpdatePkgList) {
                AppInfo appInfo = AppInfo.get(mUpdateApps.get(packageName).getAppId());
                if (!(appInfo == null || appInfo.shouldHideAutoUpdate() || IgnoreUpdateInfo.isIgnored(appInfo))) {
                    if (!onlyIntlGame || appInfo.isIntlGame) {
                        visiblePkgList.add(packageName);
                    }
                }
            }
        }
        return visiblePkgList;
    }
}
