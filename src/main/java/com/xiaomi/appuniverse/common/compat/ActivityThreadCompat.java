/*
 * Gives reflective access to hidden ActivityThread statics: the current process name and the
 * system package manager binder, which is then used to query package info for a given user.
 * Failures become an empty string or null rather than exceptions.
 */
package com.xiaomi.appuniverse.common.compat;

import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;

import com.xiaomi.appuniverse.util.ReflectUtils;

public class ActivityThreadCompat {
    /**
     * Resolved once at class load. The class itself is passed as the receiver because the invoked
     * methods are static.
     */
    private static Class<?> sActivityThread = ReflectUtils.getClass("android.app.ActivityThread");

    public static String currentProcessName() {
        String ret = (String) ReflectUtils.invokeObject(sActivityThread, sActivityThread, "currentProcessName", "()Ljava/lang/String;");
        if (ret != null) {
            return ret;
        }
        return "";
    }

    /**
     * Returns null when the package manager is unavailable or the reflective call throws.
     */
    public static PackageInfo getPacakgeInfo(String pkg, int flags, int userId) {
        PackageInfo packageInfo = null;
        Object pm = getPackageManager();
        if (pm == null) {
            return packageInfo;
        }
        try {
            return (PackageInfo) ReflectUtils.invokeObject(pm.getClass(), pm, "getPackageInfo", ReflectUtils.getMethodSignature(PackageInfo.class, String.class, int.class, int.class), pkg, flags, Integer.valueOf(userId));
        } catch (Exception e) {
            return packageInfo;
        }
    }

    public static IPackageManager getPackageManager() {
        try {
            Class<?> packageManagerClazz = ReflectUtils.getClass("android.content.pm.IPackageManager");
            return (IPackageManager) ReflectUtils.invokeObject(sActivityThread, sActivityThread, "getPackageManager", ReflectUtils.getMethodSignature(packageManagerClazz));
        } catch (Exception e) {
            return null;
        }
    }
}
