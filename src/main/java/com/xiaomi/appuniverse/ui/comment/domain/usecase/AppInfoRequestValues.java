/*
 * Request for GetAppInfoUseCase, where a non-empty package name takes priority and the app id is
 * used only when the package name is null or empty.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

public final class AppInfoRequestValues implements UseCase.RequestValues {
    private final String mAppId;
    private final String mAppPkgName;

    public AppInfoRequestValues(String appId, String appPkgName){
        this.mAppId = appId;
        this.mAppPkgName = appPkgName;
    }

    public String getAppId(){
        return mAppId;
    }

    public String getAppPkgName(){
        return mAppPkgName;
    }
}
