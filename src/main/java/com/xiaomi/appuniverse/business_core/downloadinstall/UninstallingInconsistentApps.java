/*
 * Keeps a process-wide map from package name to a snapshot of that app's local info for apps
 * recorded as being uninstalled. The single instance is built when the class loads, and its
 * constructor registers the install/remove listener once. An entry leaves the map when remove is
 * called or when the same package is reported installed again.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall;

import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UninstallingInconsistentApps {
    private static UninstallingInconsistentApps sInstance = new UninstallingInconsistentApps();
    private ConcurrentHashMap<String, LocalAppInfo> uninstallingApps = CollectionUtils.newConconrrentHashMap();

    private LocalAppManager.AppInstallRemoveListener installRemoveListener = new LocalAppManager.AppInstallRemoveListener() {
        @Override
        public void onAppInstalled(String packageName) {
            // A reinstall means the package is no longer being uninstalled, so its entry is
            // dropped without a call to remove.
            uninstallingApps.remove(packageName);
        }

        @Override
        public void onAppRemoved(String packageName) {

        }
    };

    private UninstallingInconsistentApps() {
        LocalAppManager.getManager().addInstallRemoveListener(installRemoveListener);
    }

    public static UninstallingInconsistentApps get() {
        return sInstance;
    }

    public void add(String packageName) {
        // Packages with no local info are ignored, so only apps the local manager knows about
        // enter the map.
        LocalAppInfo app = LocalAppManager.getManager().getLocalAppInfo(packageName, true);
        if (app == null) {
            return;
        }

        uninstallingApps.put(packageName, app);
    }

    public List<LocalAppInfo> getAllLocalInfo() {
        // Returns a copy of the values, so callers can iterate over it while the listener or other
        // threads change the map.
        return new ArrayList<LocalAppInfo>(uninstallingApps.values());
    }

    /*
     * 从正在卸载的列表中移除
     */
    public void remove(String packageName) {
        uninstallingApps.remove(packageName);
    }
}
