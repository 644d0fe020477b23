/*
 * Drives a detail view opened by an external request. subscribe collects analytics params, builds
 * the installer, and then starts a cached read and a network load that run at the same time. The
 * cached app is shown only if the caller asked for the cache and the network result has not
 * already arrived. A successful load may start an automatic download, tracks exactly one result
 * code and updates the view. subscribe must run first, because it sets the view, analytics params,
 * installer and loader that the other methods use. unsubscribe clears the view so that late
 * callbacks skip the UI.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.autodownload;

import android.content.Context;
import android.os.SystemClock;

import com.xiaomi.appuniverse.business_ui.detail.DetailTrackUtils;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.Cached;
import com.xiaomi.appuniverse.model.CachedConnection;
import com.xiaomi.appuniverse.model.CachedKey;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CachedPresenter<M extends IModel, V extends ICachedView<M, ? extends Context>>
        implements ICachedPresenter<M, V> {

    private static final String TAG = "CachedPresenter";

    private String pkgName, ref;
    private ILoader<M> loader;
    private boolean hasCache, useCache, startDownload;
    /**
     * Written by the loader callbacks and read by the cache subscriber; once it is true, a late
     * cache result is discarded.
     */
    private volatile boolean loadComplete;
    private V view;
    private Disposable disposable;
    private AnalyticParams analyticParams;
    private RefInfo refInfo;
    private volatile AutoDownloadInstaller installer;
    /**
     * Uptime in milliseconds taken just before the network load starts; it stays 0 until subscribe
     * runs.
     */
    private long fetchDataStartTime = 0;

    public CachedPresenter(RefInfo refInfo, String ref) {
        this.refInfo = refInfo;
        this.ref = ref;
    }

    /**
     * Repeats the installer's permission decision only to record a grant event. Here a null or
     * empty client id falls back to the caller package.
     */
    private void trackAutoDownGrantResult(int authCode) {
        String callerPackage = refInfo.getExtraParam("callerPackage");
        String clientId = refInfo.getExtraParam("appClientId");
        String pkgNameForPermissionCheck = TextUtils.isEmpty(clientId) ? callerPackage : clientId;
        boolean allowed = DownloadAuthManager.getManager().allowDownload(
                pkgNameForPermissionCheck, authCode);
        String eventName = allowed ? "auto_download_grant_success" : "auto_download_grant_error";
        // The activity is passed only when the view's context is a BaseActivity; otherwise the
        // event is tracked without one.
        if (view != null && view.context() instanceof BaseActivity) {

            DetailTrackUtils.Companion.trackOpenDirectDeeplink(((BaseActivity) view.context()), eventName,
                    refInfo, null);
        } else {
            DetailTrackUtils.Companion.trackOpenDirectDeeplink(null, eventName, refInfo, null);
        }
    }

    @Override
    public long getFetchDataStartTime() {
        return fetchDataStartTime;
    }

    @Override
    public void initCache() {
        useCache = refInfo.getExtraParamAsBoolean("ext_useCache");
        if (useCache) {
            refInfo.addLocalOneTrackParams("app_info_use_cache", true);
        }
        // The cache is read on an io thread and the result is delivered on the main thread, where
        // the view is touched.
        disposable = Observable.create((ObservableOnSubscribe<AppInfo>) emitter -> {

            AppInfo appInfo = null;
            try {
                Cached cached = CachedConnection.INSTANCE.getCached(CachedKey.APPINFO, pkgName);
                if (cached != null && !TextUtils.isEmpty(cached.response)) {
                    appInfo = DataParser.parseAppInfo(new JSONObject(cached.response), null);
                }
            } catch (Exception e) {
                Log.e(TAG, "load cached app info failed.", e);
            }

            // A null cannot be emitted through RxJava, so a miss or parse failure emits a
            // placeholder with appId "0".
            emitter.onNext(appInfo == null ? AppInfo.getTemp("0") : appInfo);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<AppInfo>) appInfo -> {
                    Log.i(TAG, "cache load complete." + loadComplete);
                    if (view == null || loadComplete) {
                        return;
                    }
                    // The placeholder's "0" id makes hasCache false. For example, a miss leaves
                    // hasCache false, and the loading indicator is shown even when useCache is
                    // true.
                    hasCache = appInfo != null && !TextUtils.equals(appInfo.appId, "0");
                    if (useCache && hasCache) {
                        refInfo.addLocalOneTrackParams("app_info_used_cache", true);
                        view.updateCachedContent(appInfo);
                    } else {
                        view.setLoadingIndicator(true);
                    }
                    // analyticParams was set in subscribe before initCache was called, so it is
                    // not null here.
                    analyticParams.add("ext_useCache", useCache);
                    analyticParams.add("ext_hasCache", hasCache);
                    Log.i(TAG, "useCache: " + useCache + " hasCache: " + hasCache);
                });
    }

    @Override
    public boolean isLoadComplete() {
        return loadComplete;
    }

    @Override
    public void onLoadError(Exception ex) {
        Log.e(TAG, "load app info failed.", ex);
        // Set before any tracking so that a cache result still in flight does not overwrite the
        // error state.
        loadComplete = true;
        // A failed load is tracked as EMPTY_APP_INFO, with the exception class name attached.
        installer.addExt("exceptionName", ex.getClass().getSimpleName());
        trackDownloadResult(AutoDownloadInstaller.AUTO_DOWNLOAD_EMPTY_APP_INFO);
        V local = view;
        if (local != null) {
            local.showNetworkError(ex);
        }
    }

    @Override
    public void onLoadSuccess(M model) {
        Log.i(TAG, "load app info success.");
        loadComplete = true;
        @AutoDownloadInstaller.Result int result;
        if (startDownload) {
            // If the view is gone and no cached content was shown, the request counts as
            // user-canceled. With useCache and hasCache both true, the install still proceeds
            // after unsubscribe.
            if (view == null && (!useCache || !hasCache)) {
                result = AutoDownloadInstaller.AUTO_DOWNLOAD_USER_CANCELED;
            } else {
                trackAutoDownGrantResult(model.authCode());
                if (view != null && view.context() instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) view.context();
                    DetailTrackUtils.Companion.trackAutoDownloadOrSubscribe(activity.getIntent(), refInfo
                            , activity.isFromExternal(), "handle_auto_download", model.getAppInfo().canInstallOrUpdate());
                }

                result = installer.install(refInfo, model.getAppInfo(), model.authCode());
            }
        } else {
            // Requests that did not ask for startDownload are tracked as NOT_AUTO.
            result = AutoDownloadInstaller.AUTO_DOWNLOAD_NOT_AUTO;
        }
        trackDownloadResult(result);
        // A local copy keeps an unsubscribe on another thread from nulling the view between the
        // check and the call.
        IView local = view;
        if (local != null) {
            local.updateContent(model);
        }
    }

    @Override
    public Map<String, Object> prepareLoaderParams() {
        // Later puts override earlier ones: view params replace packageName, and refInfo extra
        // params replace everything before them, including ref and refPosition.
        Map<String, Object> params = new HashMap<>();
        params.put("packageName", refInfo.getExtraParam("packageName"));
        params.putAll(view.getParamsForConnection());
        params.put("ref", refInfo.getRef());
        params.put("refPosition", refInfo.getRefPosition());
        params.putAll(refInfo.getExtraParams());
        return params;
    }

    @Override
    public void refreshData() {
        // After unsubscribe there is no view to supply connection params, so a refresh does
        // nothing.
        if (view == null) {
            return;
        }
        loader.loadData(prepareLoaderParams(), this);
    }

    @Override
    public void trackDownloadResult(@AutoDownloadInstaller.Result int result) {
        installer.trackDownloadResult(result);
    }

    @Override
    public void unsubscribe() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        // Clearing the view makes pending loader callbacks skip UI updates and lets onLoadSuccess
        // detect cancellation.
        view = null;
    }

    @Override
    public void subscribe(V view) {
        this.view = view;

        pkgName = refInfo.getExtraParam("packageName");

        analyticParams = view.getAnalyticsParams();
        startDownload = refInfo.getExtraParamAsBoolean("startDownload");
        analyticParams.addExt("callerPackage", view.getCallingPackage()).addExt("packageName", pkgName)
                .add("pageRef", refInfo.getExtraParam("pageRef")).add("pageRef", view.getPageRef())
                .add("sourcePackage", view.getSourcePackage());
        // The installer shares analyticParams, so the extras added above and later ones travel
        // with every tracked result.
        installer = new AutoDownloadInstaller(ref, analyticParams);

        // initCache depends on pkgName and analyticParams, which are assigned above.
        initCache();

        loader = view.createLoader();
        fetchDataStartTime = SystemClock.elapsedRealtime();
        // The network load starts right after the cache read is scheduled, and whichever finishes
        // first affects what the view shows.
        loader.loadData(prepareLoaderParams(), this);
    }
}
