/*
 * Drives a floating mini-card activity through one load. subscribe gathers loader parameters,
 * creates the analytics installer and builds the overlay service intent, then asks the view's
 * loader for data with itself as the callback. On success it starts the overlay service only if
 * the download auth manager allows the calling package with the loaded auth code; otherwise it
 * tracks result 2. Load errors track result 1. Both callbacks use the installer, and the success
 * path uses the intent, so subscribe must run before either callback.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.service.OverlayService;
import com.xiaomi.appuniverse.ui.floatminicard.FloatMiniCardActivity;

import java.util.HashMap;
import java.util.Map;

public class FloatCardActivityPresenter implements IPresenter<AppInfoWrapper, FloatMiniCardActivity> {

    /**
     * Screen position handed to the overlay service as the overlayPosition extra.
     */
    private int floatPosition;
    private Intent intent;
    /**
     * Replaced on each subscribe. It is volatile, so the new instance is visible to a callback run
     * on any thread.
     */
    private volatile AutoDownloadInstaller installer ;
    private RefInfo refInfo;

    public FloatCardActivityPresenter(RefInfo refInfo, int floatPosition) {
        this.refInfo = refInfo;
        this.floatPosition = floatPosition;
    }

    @Override public void onLoadError(Exception e) {
        // Records the exception's simple class name before tracking, e.g. NullPointerException
        // when FloatCardDataLoader has no app info.
        installer.addExt("exceptionName".intern(), e.getClass().getSimpleName());
        installer.trackDownloadResult(1);
    }

    @Override public void onLoadSuccess(AppInfoWrapper data) {
        String downloadClient = refInfo.getCallingPackage();
        if (DownloadAuthManager.getManager().allowDownload(downloadClient, data.authCode)) {
            AppGlobals.startService(intent);
        } else {
            installer.trackDownloadResult(2);
        }
    }

    @Override public void subscribe(FloatMiniCardActivity view) {
        Map<String, Object> params = new HashMap<>();
        params.put("packageName", refInfo.getExtraParam("packageName"));
        params.putAll(view.getParamsForConnection());
        params.put("ref", refInfo.getRef());
        params.put("refPosition", refInfo.getRefPosition());
        // Later puts win: the ref info's extra params go in last, so they can override
        // packageName, ref or refPosition, just as the view's connection params can override
        // packageName.
        params.putAll(refInfo.getExtraParams());

        installer = new AutoDownloadInstaller("miniCard", view.getAnalyticsParams());

        // Built before loadData too, because onLoadSuccess starts it.
        intent = new Intent(view, OverlayService.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("packageName", refInfo.getExtraParam("packageName"));
        mBundle.putParcelable("refInfo", refInfo);
        mBundle.putString("pageRef", view.getPageRef());
        mBundle.putString("sourcePackage", view.getSourcePackage());
        mBundle.putInt("overlayPosition", floatPosition);

        intent.putExtras(mBundle);
        intent.setData(view.getIntent().getData());

        view.createLoader().loadData(params, this);
    }

    @Override public void trackDownloadResult(int code) {
    }

    @Override public void unsubscribe() {
    }

}
