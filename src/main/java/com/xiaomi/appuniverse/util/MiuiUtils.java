/*
 * Checks system-removable apps against a configured list, and queries or restores hidden apps
 * through the launcher's hide-app content provider. Both provider calls first resolve the app's
 * launch activity, then send the package name, activity class name and serial number "0" in a
 * Bundle; without a launch intent, no call is made.
 */
package com.xiaomi.appuniverse.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.ClientConfig;

import java.util.List;

public class MiuiUtils {
    private static final String URI_STRING = "content://com.miui.home.app.hide";
    private static final String PARAMS_PACKAGE_NAME = "packageName";
    private static final String PARAMS_ACTIVITY_NAME = "activityName";
    private static final String PARAMS_SERIAL_NAME = "serialNumber";

    /**
     * Looks for an exact match in ClientConfig's list.
     */
    public static boolean isSystemRemovableApp(String pkgName) {
        List<String> pkgList = ClientConfig.get().systemRemovableAppList;
        return pkgList.contains(pkgName);
    }

    /**
     * Returns the provider's "result" string, or null when there is no launch intent, the provider
     * returns no bundle, or any step throws.
     */
    public static String isAppHidded(Context context, String appPackageName) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        Uri uri = Uri.parse(URI_STRING);
        Bundle bundle = new Bundle();
        bundle.putString(PARAMS_PACKAGE_NAME, appPackageName);
        String packageName = null;
        try {
            Intent intent = LocalAppManager.getManager().getLaunchIntent(appPackageName);
            if (intent != null) {
                // getActivityInfo throws when the component is not found; the catch logs the error
                // and null is returned.
                ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
                bundle.putString(PARAMS_ACTIVITY_NAME, activityInfo.name);
                bundle.putString(PARAMS_SERIAL_NAME, "0");
                Bundle returnBundle = context.getContentResolver().call(uri, "isAppHidded", null, bundle);
                if (returnBundle != null) {
                    packageName = returnBundle.getString("result");
                }
            }
        } catch (Exception e) {
            Log.e("MiuiUtils", "" + e);
        }
        return packageName;
    }

    public static void restoreHiddenApp(Context context, String appPackageName) {
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        Uri uri = Uri.parse(URI_STRING);
        Bundle bundle = new Bundle();
        bundle.putString(PARAMS_PACKAGE_NAME, appPackageName);
        try {
            Intent intent = LocalAppManager.getManager().getLaunchIntent(appPackageName);
            if (intent != null) {
                ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
                bundle.putString(PARAMS_ACTIVITY_NAME, info.name);
                bundle.putString(PARAMS_SERIAL_NAME, "0");
                // The provider's reply is ignored, and failures are only logged.
                context.getContentResolver().call(uri, "restoreHiddenApp", null, bundle);
            }
        } catch (Exception e) {
            Log.e("MiuiUtils", "" + e);
        }
    }
}
