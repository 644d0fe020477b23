package com.xiaomi.appuniverse.util;

import android.content.pm.PackageInfo;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The XSpace (dual apps) user of the system, where there is one.
 */
public class XSpaceCompact {
    private static final String TAG = "XSpaceCompact";

    /**
     * The packages set up in the XSpace user; null where the system has no XSpace or won't list
     * that user's packages.
     */
    public static List<String> getXSpaceSupportPackages() {
        int xSpaceUserId = UserHandleCompat.getXSpaceUserId();
        if (xSpaceUserId < 0) {
            return null;
        }
        List<PackageInfo> packages = ReflectUtils.invokeObject(AppGlobals.getPackageManager().getClass(),
                AppGlobals.getPackageManager(), "getInstalledPackagesAsUser", "(II)Ljava/util/List;", 0, xSpaceUserId);
        if (packages == null) {
            Log.w(TAG, "packages of user " + xSpaceUserId + " not readable");
            return null;
        }
        List<String> packageNames = new ArrayList<>(packages.size());
        for (PackageInfo info : packages) {
            packageNames.add(info.packageName);
        }
        return packageNames;
    }
}
