/*
 * Small helpers over the application context from AppGlobals. They load another package's
 * Resources, read the current user id by reflection, and unregister a broadcast receiver, passing
 * any failure to ExceptionUtils.throwExceptionIfDebug instead of letting it propagate directly.
 */
package com.xiaomi.appuniverse.common.compat;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.ReflectUtils;

public class ContextCompat {
    /**
     * Returns null when createPackageContext throws NameNotFoundException, that is, when no such
     * package is installed.
     */
    public static Resources getResourceForPackage(String packageName) {
        Resources resources = null;
        try {
            resources = AppGlobals.getContext().createPackageContext(packageName, 0).getResources();
            return resources;
        } catch (PackageManager.NameNotFoundException e) {
            return resources;
        }
    }

    /**
     * Calls the hidden Context.getUserId by reflection with an int-returning signature. When the
     * call gives null, the result falls back to 0.
     */
    public static int getUserId() {
        boolean isUserIdMissing = true;
        Application context = AppGlobals.getContext();
        Integer num = (Integer) ReflectUtils.invokeObject(context.getClass(), context, "getUserId", ReflectUtils.getMethodSignature(Integer.TYPE));
        if (num != null) {
            isUserIdMissing = false;
        }

        return Integer.valueOf(isUserIdMissing ? 0 : num.intValue()).intValue();
    }

    public static void unregisterReceiverSafely(BroadcastReceiver receiver) {
        try {
            AppGlobals.getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
        }
    }
}
