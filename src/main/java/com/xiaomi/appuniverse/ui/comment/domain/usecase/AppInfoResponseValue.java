/*
 * Wraps the AppInfo that GetAppInfoUseCase found locally or from the server, which always builds
 * it with a non-null AppInfo.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

import com.xiaomi.appuniverse.model.AppInfo;

public final class AppInfoResponseValue implements UseCase.ResponseValue {
    private final AppInfo mAppInfo;

    public AppInfoResponseValue(AppInfo appInfo){
        this.mAppInfo = appInfo;
    }

    public AppInfo getAppInfo(){
        return mAppInfo;
    }
}
