/*
 * Serves auth info that was fetched earlier as a load result, without a request: the params are
 * ignored and the callback runs synchronously on the caller's thread.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.model.AppInfo;

import java.util.Map;

public class FloatCardDataLoader implements ILoader<AppInfoWrapper> {

    private DownloadAuthManager.DownloadAuthInfo currentAuthInfo;

    public FloatCardDataLoader(DownloadAuthManager.DownloadAuthInfo currentAuthInfo) {
        this.currentAuthInfo = currentAuthInfo;
    }

    @Override public void loadData(Map<String, Object> params, Callback<AppInfoWrapper> callback) {
        // Both the auth info and its app info must be present; otherwise the callback gets a new
        // NullPointerException.
        if (currentAuthInfo != null && currentAuthInfo.appInfo != null) {
            callback.onLoadSuccess(new AppInfoWrapper(currentAuthInfo.appInfo, currentAuthInfo.downloadGrantCode));
        } else {
            callback.onLoadError(new NullPointerException());
        }
    }

}
