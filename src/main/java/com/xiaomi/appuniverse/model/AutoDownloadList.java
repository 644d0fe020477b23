/*
 * Keeps the apps pending automatic download in two static collections. A map from package name to
 * pending info serves lookups, and a list keeps insertion order for listing. The single instance
 * fills both from the database when the class loads. Each mutation holds the map's lock so the two
 * collections and the stored rows change together.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AutoDownloadList {
    private static List<String> mAutoDownloadPkgList = CollectionUtils.newCopyOnWriteArrayList();
    /**
     * Also the lock that guards every change to both collections.
     */
    private static final Map<String, PendingAutoDownloadAppInfo> mAutoDownloadApps
            = CollectionUtils.newConconrrentHashMap();

    /**
     * Created after the static collections because static initialisers run in source order, and
     * the constructor fills them.
     */
    private static AutoDownloadList sInstance = new AutoDownloadList();

    private AutoDownloadList() {
        loadFromDB();
    }

    public static AutoDownloadList getInstance() {
        return sInstance;
    }

    private void loadFromDB() {
        Collection<PendingAutoDownloadAppInfo> list
                = Db.MAIN.queryAll(PendingAutoDownloadAppInfo.class);
        for (PendingAutoDownloadAppInfo info : list) {
            mAutoDownloadApps.put(info.getPackageName(), info);
            mAutoDownloadPkgList.add(info.getPackageName());
        }
    }

    public void add(Collection<AppInfo> list) {
        synchronized (mAutoDownloadApps) {
            // Builds the new order in a copy and swaps it in at the end. Packages already present
            // keep their position and only get new info, while new packages are appended: [a,b]
            // plus b and c gives [a,b,c].
            List<String> pkgList = new ArrayList<>(mAutoDownloadPkgList);
            List<AppInfo> apps = new ArrayList<>(list);
            // Stores the full AppInfo rows before the pending entries are built from them.
            Db.MAIN.saveAll(apps);
            for (AppInfo app : apps) {
                PendingAutoDownloadAppInfo item
                        = PendingAutoDownloadAppInfo.createFromAppInfo(app);
                if (!mAutoDownloadApps.containsKey(app.packageName)) {
                    pkgList.add(app.packageName);
                }
                mAutoDownloadApps.put(app.packageName, item);
            }
            mAutoDownloadPkgList.clear();
            mAutoDownloadPkgList.addAll(pkgList);
        }
    }

    public void clearAndAdd(Collection<AppInfo> list) {
        // add takes the same monitor again on this thread, so clearing and refilling happen as one
        // step for other writers. contains and isEmpty do not lock and can see the brief empty
        // state.
        synchronized (mAutoDownloadApps) {
            mAutoDownloadApps.clear();
            mAutoDownloadPkgList.clear();
            Db.MAIN.deleteAll(PendingAutoDownloadAppInfo.class);
            add(list);
        }
    }

    public boolean contains(String pkg) {
        return mAutoDownloadApps.containsKey(pkg);
    }

    public List<String> getAutoDownloadPkgList() {
        // Returns a copy, so callers can change it without touching the shared list.
        return new ArrayList<>(mAutoDownloadPkgList);
    }

    public boolean isEmpty() {
        return mAutoDownloadApps.isEmpty();
    }

    public void remove(String pkg) {
        synchronized (mAutoDownloadApps) {
            // An unknown package returns early, so no database delete is issued.
            if (!mAutoDownloadApps.containsKey(pkg)) {
                return;
            }
            mAutoDownloadApps.remove(pkg);
            mAutoDownloadPkgList.remove(pkg);
            Db.MAIN.deleteByPrimaryKey(PendingAutoDownloadAppInfo.class, pkg);
        }
    }
}
