/*
 * Loads a super mini card in two steps. It runs an AppInfoLoader with appInfoLevel set to 1, then
 * reparses that loader's raw response into a SuperMiniCardAppInfo. Load errors are forwarded
 * unchanged, and an exception while reparsing is reported through onLoadError instead of being
 * thrown.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import com.xiaomi.appuniverse.ui.minicard.data.SuperMiniCardAppInfo;

import java.util.HashMap;
import java.util.Map;

public class SuperMiniCardDataLoader implements ILoader<SuperMiniCardAppInfo> {
    @Override public void loadData(Map<String, Object> params, final Callback<SuperMiniCardAppInfo> callback) {
        // A copy, so null or unmodifiable params can be passed and the caller's map stays as it was.
        Map<String, Object> loaderParams = params == null ? new HashMap<>() : new HashMap<>(params);
        // Overwrites any appInfoLevel the caller passed in.
        loaderParams.put("appInfoLevel".intern(), 1);
        ILoader<AppInfoWrapper> loader = new AppInfoLoader();
        loader.loadData(loaderParams, new Callback<AppInfoWrapper>() {
            @Override public void onLoadError(Exception e) {
                callback.onLoadError(e);
            }
            @Override public void onLoadSuccess(AppInfoWrapper data) {
                try {
                    SuperMiniCardAppInfo appInfo = new SuperMiniCardAppInfo().fromResponse(data.getResponse());
                    callback.onLoadSuccess(appInfo);
                } catch (Exception e) {
                    callback.onLoadError(e);
                }
            }
        });
    }
}
