/*
 * Tracks one package's usage as an ORM row in app_usage keyed by package name: last use, launch
 * count, launch days and time in the foreground. Install time comes from the local app list and
 * has no column. The time getters give TIME_INVALID (0) when the last use comes before the
 * install, and hasUnusedOverDay builds on getLastInteractTime to judge staleness.
 */
package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

@Table("app_usage")
public class AppUsageStat implements Cloneable {

    public static final long TIME_INVALID = 0;

    private boolean mHasLauncherIcon = true;
    /** 应用程序包名 */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column(value = "package_name")
    private String mPackageName;

    /** 最近一次使用时间戳 */
    @Column(value = "last_use")
    private long mLastUsedTime;

    /** 应用程序在前台启动的总次数 */
    @Column(value = "app_launch_count")
    private int mAppLaunchCount;

    /** 应用程序在前台运行的总时间 */
    @Column(value = "total_time_foreground")
    private long mTotalTimeInForeground;

    /** 应用程序安装时间 */
    private long mInstallTime;

    /** 应用启动天数 */
    @Column(value = "app_launch_days")
    private int mAppLaunchDays;

    /**
     * Skips init, so install time stays 0 and no local app lookup happens.
     */
    public AppUsageStat() {
        mPackageName = "undefined";
    }

    public AppUsageStat(String packageName, long lastInteractTime) {
        mPackageName = packageName;
        mLastUsedTime = lastInteractTime;
        // init runs after the package name is set because it looks up the local app by that name.
        init();
    }

    public AppUsageStat(String packageName, long lastInteractTime, long totalTimeInForeground) {
        mPackageName = packageName;
        mLastUsedTime = lastInteractTime;
        mTotalTimeInForeground = totalTimeInForeground;
        init();
    }

    /**
     * A stored count of zero or below is reported as 0.
     */
    public int getAppLaunchCount() {
        if (mAppLaunchCount <= 0) {
            return 0;
        }
        return mAppLaunchCount;
    }

    public int getAppLaunchDays() {
        return mAppLaunchDays;
    }

    public long getInstallTime() {
        return mInstallTime;
    }

    /**
     * Falls back in order. It returns last use if that is not before install, else install time if
     * that is not before this client's own install time, else TIME_INVALID. Example: install 1000
     * and last use 500 with client install 800 gives 1000, but with client install 1200 it gives
     * 0.
     */
    public long getLastInteractTime() {
        if (mLastUsedTime >= mInstallTime) {
            return mLastUsedTime;
        } else if (mInstallTime >= Client.getInstallTime()) {
            return mInstallTime;
        } else return TIME_INVALID;
    }

    /**
     * Unlike getLastInteractTime there is no fallback to install time. With install time 0 for an
     * unknown package, any non-negative last use passes.
     */
    public long getLastUsedTime() {
        if (mLastUsedTime >= mInstallTime) {
            return mLastUsedTime;
        } else {
            return TIME_INVALID;
        }
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getTotalTimeInForeground() {
        if (mTotalTimeInForeground <= 0) {
            return 0;
        }
        return mTotalTimeInForeground;
    }

    public boolean hasLauncherIcon() {
        return mHasLauncherIcon;
    }

    /**
     * An unknown interaction time counts as used, so the method returns false. Integer division
     * drops partial days: with days 2, 2.9 days unused gives 2 and false, while 3.1 days gives 3
     * and true.
     */
    public boolean hasUnusedOverDay(int days) {
        if (getLastInteractTime() == TIME_INVALID) {
            return false;
        }
        // 86400000 ms = one day
        int unusedDays =
                (int) ((System.currentTimeMillis() - getLastInteractTime()) / 86400000L);
        return unusedDays > days;
    }

    public void increaseLaunchDays() {
        mAppLaunchDays++;
    }

    /**
     * A package missing from the local app list gets install time 0, so the getters' "not before
     * install" checks pass for any non-negative last-use time.
     */
    public void init() {
        LocalAppInfo localAppInfo =
                LocalAppManager.getManager().getLocalAppInfo(mPackageName);
        if (localAppInfo != null) {
            mInstallTime = localAppInfo.firstInstallTime;
        } else {
            mInstallTime = 0;
        }
    }

    public void setAppLaunchCount(int launchCount) {
        mAppLaunchCount = launchCount;
    }

    public void setHasLauncherIcon(boolean hasLauncherIcon) {
        mHasLauncherIcon = hasLauncherIcon;
    }

    public void setInstallTime(long installTime) {
        mInstallTime = installTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        mLastUsedTime = lastUsedTime;
    }

    @Override
    public String toString() {
        return mPackageName
                + " - install: "
                + TextUtils.getTimeString(mInstallTime)
                + ", lastUse: "
                + TextUtils.getTimeString(mLastUsedTime)
                + ", totalTimeInForeground: "
                + mTotalTimeInForeground
                + "\n";
    }

    /**
     * super.clone copies fields shallowly; the class implements Cloneable, so the AssertionError
     * branch marks a case that cannot occur.
     */
    @Override
    public AppUsageStat clone() {
        try {
            return (AppUsageStat) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
