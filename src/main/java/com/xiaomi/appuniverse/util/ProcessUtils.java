/*
 * Identifies which of the app's processes the code runs in and how the system currently ranks its
 * importance. The process name is read once at class load and compared with names built from the
 * package name plus a Processes tag. The running-process list from ActivityManager is cached for
 * three minutes behind a synchronized getter. Until UserAgreement allows network access, the list
 * is not fetched at all.
 */
package com.xiaomi.appuniverse.util;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.ActivityThreadCompat;

import java.util.List;

public class ProcessUtils {
    /**
     * Shared cache; volatile because the delayed clearing task writes it from another thread.
     */
    private static volatile List<ActivityManager.RunningAppProcessInfo> processList = null;
    public static final int IMPORTANCE_FOREGROUND_SERVICE = 125;
    public static final int IMPORTANCE_GONE = 1000;
    /**
     * Filled during class initialization: Application.getProcessName from API 28, the
     * ActivityThreadCompat helper before that.
     */
    private static volatile String sProcName = getProcName();

    public enum Processes {
        MAIN(null),
        GUARD("guard"),
        NOTIFICATION("notification"),
        LEAN_CANARY("leakcanary"),
        ASSIST("assist"),
        WIDGET("widgetProvider");

        private String tag;

        Processes(String tag) {
            this.tag = tag;
        }

        /**
         * MAIN maps to the bare package name, and every other entry appends a colon and its tag,
         * such as the package name followed by :guard.
         */
        public String getFullName() {
            if (this.tag == null) {
                return AppGlobals.getPkgName();
            }
            return AppGlobals.getPkgName() + ":" + this.tag;
        }

        public String getTag() {
            String tag = this.tag;
            return tag == null ? "main" : tag;
        }
    }

    /**
     * Looks up this pid in the cached list. If the pid is missing, or the list is empty or null,
     * it reports IMPORTANCE_GONE, which is 1000.
     */
    public static int getCurrentProcessImportance() {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = getRunningAppProcesses();
        if (runningAppProcesses != null) {
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
                if (runningAppProcessInfo.pid == myPid) {
                    return runningAppProcessInfo.importance;
                }
            }
        }
        return IMPORTANCE_GONE;
    }

    public static String getCurrentProcessName() {
        return sProcName;
    }

    private static String getProcName() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : ActivityThreadCompat.currentProcessName();
    }

    /**
     * Until the agreement allows network access, a new empty list is returned each time and
     * nothing is cached. Otherwise the first call queries ActivityManager and schedules the cache
     * to be cleared after 180000 ms, which is three minutes. Calls in between get the same list.
     */
    public static synchronized List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        if (!UserAgreement.allowConnectNetwork()) {
            return CollectionUtils.newArrayList(new ActivityManager.RunningAppProcessInfo[0]);
        }
        if (processList != null) {
            return processList;
        }
        processList = ((ActivityManager) AppGlobals.getSystemService("activity")).getRunningAppProcesses();
        ThreadUtils.runInAsyncTaskDelayed(new Runnable() {
            @Override
            public void run() {
                processList = null;
            }
        }, 180000L);
        return processList;
    }

    /**
     * A smaller importance means more important, so 100 (foreground) passes and 200 (visible) does
     * not; the cutoff is 125.
     */
    public static boolean isImportanceForeground(int importance) {
        return importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
    }

    public static boolean isInMainProcess() {
        return isInProcess(Processes.MAIN);
    }

    public static boolean isInProcess(Processes processes) {
        return TextUtils.equals(processes.getFullName(), sProcName);
    }
}
