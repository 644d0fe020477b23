package com.miui.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.appuniverse.AppGlobals;

/**
 * Package lookups for share targets and the hand-off to the system share sheet.
 */
public class ShareUtils {
    private static final String TAG = "ShareUtils";

    /**
     * False for a null activity and for one that is finishing or destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void share(Context context, Intent intent) {
        shareWithSystem(context, intent);
    }

    /**
     * Shows the system chooser for the intent; the context may be the application context, so
     * the chooser starts in a new task.
     */
    public static void shareWithSystem(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(ShareResources.miuishare_title_share));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity to share with", e);
        }
    }

    /**
     * True when the package is installed and enabled; false for an empty name.
     */
    public static boolean isPackageAvailable(String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName);
        return info != null && info.enabled;
    }

    /**
     * The package's label, or null when it is not installed.
     */
    public static CharSequence getAppLabel(String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName);
        return info == null ? null : info.loadLabel(AppGlobals.getPackageManager());
    }

    /**
     * The package's icon, or null when it is not installed.
     */
    public static Drawable getAppIcon(String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName);
        return info == null ? null : info.loadIcon(AppGlobals.getPackageManager());
    }

    private static ApplicationInfo getApplicationInfo(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return AppGlobals.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
