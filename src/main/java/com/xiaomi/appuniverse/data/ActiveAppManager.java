/*
 * Decides whether a package is in active use: either its activity is on top of the most recent
 * task, or music is playing while it runs a foreground service. isActiveApp combines those two
 * checks. For this app's own package in the main process, isForegroundApp uses the app's own
 * foreground flag; for any other package it compares against the top task's top activity, and also
 * accepts the related packages listed in a static map. Every method is static and queries system
 * services on each call. The only shared state is that map, filled once when the class loads.
 */
package com.xiaomi.appuniverse.data;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ProcessUtils;

import java.util.List;
import java.util.Map;

public class ActiveAppManager {
    private static final String TAG = "MarketActiveAppManager";
    /**
     * Only the most recent task is requested, so index 0 is the top task.
     */
    private static final int MAX_RECENT_TASK = 1;
    /**
     * Upper bound on how many running services isPlayingMusic scans.
     */
    private static final int MAX_SERVICE = 1000;

    // Packages whose foreground state also counts for the key package
    private static final Map<String, List<String>> sRelateAppMap;

    static {
        sRelateAppMap = CollectionUtils.newHashMap();
        // Example: asking about com.miui.smsextra also returns true when com.android.mms is on
        // top.
        List<String> relateApps = CollectionUtils.newArrayList(new String[0]);
        relateApps.add("com.android.mms");
        sRelateAppMap.put("com.miui.smsextra", relateApps);
    }

    public static ActivityManager.RunningTaskInfo getTopRunningTaskInfo() {
        ActivityManager am = (ActivityManager) AppGlobals.getContext().getSystemService("activity");
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(MAX_RECENT_TASK);
        if (!CollectionUtils.isEmpty(tasks)) {
            return tasks.get(0);
        }
        return null;
    }

    public static boolean isActiveApp(String packageName) {
        return isForegroundApp(packageName) || isPlayingMusic(packageName);
    }

    public static boolean isForegroundApp(String packageName) {
        // For its own package in the main process, the flag decides alone, and a false result
        // skips the task check entirely.
        if (ProcessUtils.isInMainProcess() && AppGlobals.getPkgName().equals(packageName)) {
            return MarketApp.getInstance().getMarketIsForeground();
        }

        if (isForegroundExactly(packageName)) {
            return true;
        }

        List<String> relatedPkgs = sRelateAppMap.get(packageName);
        if (!CollectionUtils.isEmpty(relatedPkgs)) {
            for (String relateApp : relatedPkgs) {
                if (isForegroundExactly(relateApp)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isForegroundExactly(String packageName) {
        // Any throwable, such as a task with no topActivity, yields false instead of propagating
        // to callers.
        try {
            ActivityManager.RunningTaskInfo info = getTopRunningTaskInfo();
            if (info == null) {
                return false;
            }
            String topPkgName = info.topActivity.getPackageName();
            if (TextUtils.equals(packageName, topPkgName)) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    public static boolean isInSelfTask() {
        ActivityManager.RunningTaskInfo appTask = getTopRunningTaskInfo();
        if (appTask == null) {
            return false;
        }
        // Uses the task's base activity, not its top one, so this stays true while another app's
        // activity is stacked on this app's task.
        String basePkgName = appTask.baseActivity.getPackageName();
        String pkgName = AppGlobals.getContext().getPackageName();
        return TextUtils.equals(pkgName, basePkgName);
    }

    public static boolean isPlayingMusic(String packageName) {
        Context context = AppGlobals.getContext();
        AudioManager amanger = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);
        // If no music stream is active, the service list is never queried.
        if (!amanger.isMusicActive()) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService("activity");
        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(MAX_SERVICE);
        for (ActivityManager.RunningServiceInfo info : infos) {
            // Only foreground services count. packageName must be non-null, since equals is called
            // on it.
            if (info.foreground) {
                if (packageName.equals(info.service.getPackageName())) {
                    Log.w(TAG, info.service.getPackageName()
                            + " may playing music, delay install");
                    return true;
                }
            }
        }

        return false;
    }
}
