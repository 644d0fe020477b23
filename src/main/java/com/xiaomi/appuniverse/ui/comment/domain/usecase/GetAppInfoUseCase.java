/*
 * Resolves an AppInfo for the comments screen, trying a local lookup first and then the server. A
 * non-empty package name is looked up with AppInfo.getByPackageName; otherwise the app id is
 * looked up in memory. A local hit calls onSuccess directly inside executeUseCase. A miss starts a
 * server request whose answer reaches the use case callback through AppResultCallback.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

import android.text.TextUtils;

import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ResultCallback;

public class GetAppInfoUseCase extends UseCase<AppInfoRequestValues, AppInfoResponseValue> {

    public GetAppInfoUseCase(){}

    @Override
    protected void executeUseCase(AppInfoRequestValues requestValues) {
        String appId = requestValues.getAppId();
        String appPkgName = requestValues.getAppPkgName();

        // A null or empty package name, such as "", falls through to the id branch.
        if (!TextUtils.isEmpty(appPkgName)) {
            AppInfo appInfo = AppInfo.getByPackageName(appPkgName, false);
            if (appInfo != null) {
                getUseCaseCallback().onSuccess(new AppInfoResponseValue(appInfo));
            } else {
                AppInfo.getFromServerByPkgName(appPkgName, null, new AppResultCallback());
            }
        } else {
            AppInfo appInfo = AppInfo.getFromMemory(appId);
            if(appInfo != null) {
                getUseCaseCallback().onSuccess(new AppInfoResponseValue(appInfo));
            } else {
                AppInfo.getFromServerById(appId, null, new AppResultCallback());
            }
        }
    }

    /**
     * Shared by both server lookups, it maps a response whose appInfo is null to onError and any
     * other response to onSuccess.
     */
    private class AppResultCallback implements ResultCallback<AppInfo.GetAppInfoResponse> {

        @Override
        public void onResult(AppInfo.GetAppInfoResponse response) {
            AppInfo appInfo = response.appInfo;
            UseCaseCallback<AppInfoResponseValue> useCaseCallback = GetAppInfoUseCase.this.getUseCaseCallback();

            if (appInfo != null) {
                useCaseCallback.onSuccess(new AppInfoResponseValue(appInfo));
            } else {
                useCaseCallback.onError();
            }
        }
    }
}
