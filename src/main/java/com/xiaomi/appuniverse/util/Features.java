/*
 * Answers feature-support questions from boolean resources of the app context, through one shared
 * instance held in IMPL. The static initializer fills IMPL before get() can return it, and reset()
 * swaps in a fresh instance. The only subclass adds no overrides, so every answer comes from the
 * base methods, and two of them are fixed constants rather than resources.
 */
package com.xiaomi.appuniverse.util;

import com.xiaomi.appuniverse.AppGlobals;

public abstract class Features {
    private static Features IMPL;

    private static class MarketPhoneFeatures extends Features {
    }

    static {
        configIMP();
    }

    private static void configIMP() {
        IMPL = new MarketPhoneFeatures();
    }

    public static Features get() {
        return IMPL;
    }

    /**
     * Needs AppGlobals.getContext() to be ready. Resources.getBoolean throws NotFoundException for
     * an id that is not a boolean resource.
     */
    private boolean getBoolean(int resId) {
        return AppGlobals.getContext().getResources().getBoolean(resId);
    }

    public static void reset() {
        configIMP();
    }

    public boolean isAppDependencySupported() {
        return getBoolean(com.xiaomi.appuniverse.R.bool.app_dependcy);
    }

    public boolean isAppInstallNotifySupported() {
        return getBoolean(com.xiaomi.appuniverse.R.bool.app_install_notify);
    }

    public boolean isDefaultCheckUpdateSupported() {
        return true;
    }

    public boolean isDefaultFirstRecommendSupported() {
        return getBoolean(com.xiaomi.appuniverse.R.bool.first_recommend);
    }

    public boolean isDownloadTaskQueueSupported() {
        return getBoolean(com.xiaomi.appuniverse.R.bool.download_task_queue);
    }

    public boolean isMeteredAutoUpdateSupported() {
        return false;
    }

    public boolean isNotificationRecallSupported() {
        return getBoolean(com.xiaomi.appuniverse.R.bool.notification_recall);
    }

    public boolean isUpdateRecommendSwitcherSupported() {
        return getBoolean(com.xiaomi.appuniverse.R.bool.update_recommend_switcher);
    }
}
