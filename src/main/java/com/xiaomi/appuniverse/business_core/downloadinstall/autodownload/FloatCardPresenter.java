/*
 * Generic float-card presenter. subscribe keeps the view, builds the installer and starts the
 * view's loader with null params, so the result arrives through onLoadSuccess or onLoadError. On
 * success it refreshes the ref info from the loaded app. It installs and tracks the result only
 * when the card's state type equals the download type, then updates the view if one is still
 * subscribed. Errors are tracked as result 1.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.content.Context;

import com.xiaomi.appuniverse.data.AppDownloadService;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.ExceptionUtils;

public class FloatCardPresenter<M extends IModel, V extends IView<M, ? extends Context>>
        implements IPresenter<M, V> {

    private V view;
    private RefInfo refInfo;
    private volatile AutoDownloadInstaller installer;

    public FloatCardPresenter(RefInfo refInfo) {
        this.refInfo = refInfo;
    }

    @Override public void onLoadError(Exception e) {
        installer.addExt("exceptionName".intern(), e.getClass().getSimpleName());
        installer.trackDownloadResult(1);
        // Called last, so if it throws, the error has already been tracked.
        ExceptionUtils.throwExceptionIfDebug(e);
    }

    @Override public void onLoadSuccess(M model) {
        AppInfo appInfo = model.getAppInfo();
        if (appInfo != null) {
            refInfo.refreshRefInfo(appInfo, "float");
        }
        int defType = AppDownloadService.DOWNLOAD;
        // A missing floatCardStateType falls back to the download type, so a card without it is
        // treated as a download card.
        boolean isDownloadStateType = defType == refInfo.getExtraParamAsInt("floatCardStateType", defType);
        if (isDownloadStateType) {
            int authCode = model.authCode();
            // The not-auto-download control flag swaps the model's auth code for 4. What gets
            // tracked afterwards is the install's return value, not the auth code.
            if (refInfo.getControlParamAsBoolean("marketClientControlParam_not_auto_download")) {
                authCode = 4;
            }
            int resultCode = installer.install(refInfo, appInfo, authCode);
            installer.trackDownloadResult(resultCode);
        }
        // unsubscribe only clears the view, so a load that finishes later still installs and
        // tracks but updates nothing.
        if (view != null) {
            view.updateContent(model);
        }
    }

    @Override public void subscribe(V view) {
        this.view = view;
        this.installer = new AutoDownloadInstaller("miniCard", view.getAnalyticsParams());
        this.view.createLoader().loadData(null, this);
    }

    @Override public void trackDownloadResult(int code) {
        installer.trackDownloadResult(code);
    }

    @Override public void unsubscribe() {
        this.view = null;
    }

}
