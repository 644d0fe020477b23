// Stand-in for the hybrid (quick app) host SDK's package helpers (com.miui.hybrid.host): facts about installed
// packages, read from the package manager.
package com.miui.hybrid.host;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

class HostUtilsHolder {

    static class HostUtils {

        /** An int meta-data value of the package's application; -1 when the package or the key is missing. */
        static int getMetaData(Context context, String packageName, String key) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return info.metaData != null ? info.metaData.getInt(key, -1) : -1;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        /** The installed version code of the package; -1 when it is not installed. */
        static long getVersionCode(Context context, String packageName) {
            try {
                return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }
    }
}
