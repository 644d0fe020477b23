/*
 * Wraps one RecommendAppInfo; getAppInfo reads through to it on each call, so this class stores no
 * app data of its own.
 */
package com.xiaomi.appuniverse.ui.minicard.data;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;

public class SuperMiniCardRecApps {
    private final RecommendAppInfo mRecAppInfo;

    public SuperMiniCardRecApps(RecommendAppInfo recAppInfo) {
        this.mRecAppInfo = recAppInfo;
    }

    public AppInfo getAppInfo() {
        return mRecAppInfo.getAppInfo();
    }

    public RecommendAppInfo getRecAppInfo() {
        return mRecAppInfo;
    }
}
