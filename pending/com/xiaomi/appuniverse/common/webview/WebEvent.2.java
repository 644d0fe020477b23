package com.xiaomi.appuniverse.common.webview;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.debug.DebugUtilsKt;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketPackageManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.TrustHostApiConfig;
import com.xiaomi.appuniverse.model.UpdateAppList;
import com.xiaomi.appuniverse.reverse_ad.data.manager.WebReverseAdDataManagerWrapper;
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.HostLevel;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.JumpMarketDpUtil;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.UrlCheckUtilsKt;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebEvent {

    private String emiDeeplink;
    private boolean isEmiStartDownload = false;
    private RefInfo emiRefInfo;

    private ProgressCallback mProgressCallback;
    private AppStatusCallbacks mAppStatusCallback;
    private UIContext<BaseActivity> mUIContext;
    private IWebView mWebView;

    protected String mUrl;
    private boolean isTouched = false;

    /**
     * Prefers the web view's last loaded URL and falls back to mUrl when there is no web view or
     * that URL is empty.
     */
    private String getCurrentUrl() {
        if (mWebView == null || mWebView.asWebView() == null) {
            return mUrl;
        }
        String currentLoading = mWebView.asWebView().getLastUrl();
        if (TextUtils.isEmpty(currentLoading)) {
            currentLoading = mUrl;
        }
        return currentLoading;
    }

    /**
     * Produces e.g. {"id":"cb1","state":2}, or null if building the JSON fails.
     */
    private String generateLoginStateResult(String callBack, int state) {
        JSONObject r = new JSONObject();
        try {
            r.put("id", callBack);
            r.put("state", state);
            return r.toString();
        } catch (JSONException e) {
            Log.e("WebEvent", "login state error", e);
        }
        return null;
    }

    private JSONObject getDeviceInfoObj() throws JSONException {
        JSONObject deviceInfo = new JSONObject();

        Map<String, Object> devicesInfo = Parameter.getBaseParametersForFe();
        for (Map.Entry<String, Object> entry : devicesInfo.entrySet()) {
            deviceInfo.put(entry.getKey(), entry.getValue());
        }

        // Throws NullPointerException when the page has no config, before any further keys are
        // added.
        Objects.requireNonNull(mUIContext.getPageConfig());
        deviceInfo.put("bottomTab", true);
        deviceInfo.put("talkbackMode", MarketUtils.isTalkBackEnabled());
        deviceInfo.put("sourcePackage", mUIContext.getSourcePackage());
        if (SourcePackageUtil.Companion.isSourcePackageChainValid()) {
            deviceInfo.put("sourcePackageChain", SourcePackageUtil.Companion.getSourcePackageChain());
        }

        deviceInfo.put("tmpfsSupport", Client.tmpfsSupport());
        deviceInfo.put("debugMode", DebugUtilsKt.enableAndOpenDebugMode());
        deviceInfo.put("brand", Client.getManufacturer());

        deviceInfo.put("crowd_id", OneTrackParams.Companion_2.getCrowdId());
        deviceInfo.put("client_session_id", OneTrackParams.Companion_2.getSessionIdValue());
        String launchSourceType = OneTrackParams.Companion_2.getLaunchSourceType();
        if (!TextUtils.isEmpty(launchSourceType)) {
            deviceInfo.put("launch_source_type", launchSourceType);
        }

        return deviceInfo;
    }

    private JSONArray getDownloadApps() {
        List<DownloadInstallInfo> taskList = DownloadInstallInfo.getAll();
        JSONArray results = new JSONArray();
        for (DownloadInstallInfo task : taskList) {
            // Only unfinished tasks are listed, and never auto-updates or tasks marked hidden.
            if (!task.isFinished() && !task.isAutoUpdate() && !task.shouldHideDownload()) {
                AppInfo appInfo = AppInfo.get(task.appId);
                JSONObject json = appInfo2JSON(appInfo, false);

                try {
                    // Paused tasks report -6 whatever their stored state. If put fails, the entry
                    // is still added without downloadState.
                    json.put("downloadState", task.isPaused() ? -6 : task.getState());
                } catch (JSONException e) {
                    // ignore
                }

                results.put(json);
            }
        }

        return results;
    }

    /**
     * \u83b7\u53d6\u6240\u6709\u5df2\u5b89\u88c5\u7684\u5e94\u7528\uff0c\u5e76\u83b7\u53d6\u67d0\u4e9b\u503c
     *
     * @param systemApps    \u662f\u5426\u5305\u542b\u7cfb\u7edf\u5e94\u7528
     * @param signatureMD5  \u662f\u5426\u9700\u8981\u81ea\u5e26\u7b7e\u540d\u7684MD5
     * @param updateState   \u662f\u5426\u542f\u52a8\u68c0\u6d4b\u5347\u7ea7\u529f\u80fd
     * @param installerType \u662f\u5426\u83b7\u53d6\u4e0b\u8f7d\u6765\u6e90\u7684\u4fe1\u606f
     */
    private String getInstalledAppsAsJsonString(boolean systemApps, boolean signatureMD5, boolean updateState, boolean installerType) {
        List<LocalAppInfo> localAppsRaw = LocalAppManager.getManager().getInstalledApps();
        List<LocalAppInfo> localApps = new ArrayList<>();

        //\u5bf9\u4e8e\u662f\u5426\u5305\u542b\u7cfb\u7edf\u5e94\u7528\u8fdb\u884c\u7b5b\u9009
        List<String> updateList = UpdateAppList.getInstance().getUpdatePkgList();
        for (LocalAppInfo appInfoRaw : localAppsRaw) {
            if (appInfoRaw.isSystem && !systemApps) {
                continue;
            }
            // These results are discarded. Each call is made only for its effect on appInfoRaw
            // before serialization.
            if (signatureMD5) {
                appInfoRaw.getSignatureMD5();
            }
            if (updateState) {
                appInfoRaw.getUpdateState(updateList);
            }
            if (installerType) {
                appInfoRaw.getInstallerPackageType();
            }
            localApps.add(appInfoRaw);
        }

        return JSONParser.get().objectToJSON(localApps);
    }

    /**
     * Returns 16 hex characters, about 64 bits of randomness, e.g. "3fa09c1e7b2d8e54".
     */
    private String getRandomString() {
        SecureRandom rnd = new SecureRandom();

        String CHARSET = "0123456789abcdef";
        int len = 16;
        char[] text = CHARSET.toCharArray();
        StringBuilder randomStr = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            randomStr.append(text[rnd.nextInt(text.length)]);
        }

        return randomStr.toString();
    }

    private String getReverseAdInfo(String param) {
        BaseActivity activity = mUIContext.context();
        String result = "";
        // Returns "" outside the reverse-ad page, for an empty param, or when no data is
        // available. The end timestamp is recorded even when the manager is null.
        if (activity instanceof WebReverseAdActivity && !TextUtils.isEmpty(param)) {
            WebReverseAdActivity reverseAdActivity = (WebReverseAdActivity) activity;
            reverseAdActivity.getRenderingTrackInfo().setCallNativeData(true);
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentBeginTs();
            WebReverseAdDataManagerWrapper reverseAdDataManager = reverseAdActivity.getReverseAdDataManager();
            if (reverseAdDataManager != null) {
                JSONObject reverseAdInfo = reverseAdDataManager.getConsumeReverseAdDataManager()
                        .getReverseAdInfoSync(mUIContext, param);
                if (reverseAdInfo != null) {
                    result = reverseAdInfo.toString();
                }
            }
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentEndTs();
        }
        return result;
    }

    private String getReverseAdShoppingConfig(JSONObject param) {
        String result = "";
        // The permission check runs before anything else, so a refused page gets "" and no
        // tracking timestamps.
        if (!canTrustApi("getReverseAdShoppingConfigInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        BaseActivity activity = mUIContext.context();
        if (activity instanceof WebReverseAdActivity && param != null) {
            try {
                WebReverseAdActivity reverseAdActivity = (WebReverseAdActivity) activity;
                reverseAdActivity.getRenderingTrackInfo().setCallNativeData(true);
                reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentBeginTs();
                String productId = param.optString("productId");
                String configId = param.optString("configId");
                WebReverseAdDataManagerWrapper reverseAdDataManager = reverseAdActivity.getReverseAdDataManager();
                // Both productId and configId are required; otherwise the result stays "".
                if (reverseAdDataManager != null && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(configId)) {
                    JSONObject productConfigInfo = reverseAdDataManager.getShoppingReverseAdDataManager()
                            .getProductConfigInfo(productId, configId);
                    if (productConfigInfo != null) {
                        result = productConfigInfo.toString();
                    }
                }
                reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdContentEndTs();
            } catch (Exception e) {
                Log.e("WebEvent", "getReverseAdShoppingConfig error = " + e.getMessage());
                e.printStackTrace();
            }
        }
        return result;
    }

    private String getUpdateAppListFromServerAsJsonString(boolean systemApps) {
        try {
            List<LocalAppInfo> localAppsRaw = LocalAppManager.getManager().getInstalledApps();
            List<LocalAppInfo> localApps = new ArrayList<>();
            for (LocalAppInfo appInfoRaw : localAppsRaw) {
                if (appInfoRaw.isSystem && !systemApps) {
                    continue;
                }
                localApps.add(appInfoRaw);
            }
            JSONObject updateInfo = LocalAppManager.getManager().getUpdateInfoFromServer(localApps, false, null);
            if (updateInfo != null) {
                Log.d("WebEvent", updateInfo.toString());
                // The experiment id is recorded before the result is returned. Any failure returns
                // "".
                OneTrackParams.addUseExpId(updateInfo.optString("useExpId"));
                return updateInfo.toString();
            }
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
        return "";
    }

    private boolean isInInstallLocalWhiteSet(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String domain = new URL(url).getHost();
            // Only an exact host match counts; subdomains are not accepted here. A malformed URL
            // gives false.
            for (String whiteDomain : ClientConfig.get().webInstallLocalWhiteSet) {
                if (domain.equals(whiteDomain)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("WebEvent", "isInInstallLocalWhiteSet exception:" + e);
        }
        return false;
    }

    private boolean isPicture(File file) {
        boolean flag = false;
        if (file != null && file.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.toString(), options);

                // inJustDecodeBounds reads only the header without allocating pixels. An outWidth
                // of -1 means the file could not be decoded as an image.
                if (options.outWidth == -1) {
                    return false;
                }
            } catch (Exception e) {
                Log.e("WebEvent", "isPicture exception:" + e);
            }
            flag = true;
        }
        return flag;
    }

    private boolean launchActivity(String packageName, Intent intent) {
        if (intent != null) {
            // The first launch is recorded before the activity starts. A null intent returns false
            // and tracks nothing.
            tryRecordAppFirstLaunch(packageName, null, intent);
            mUIContext.startActivity(intent);
            OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(),"openApp",  true);
            return true;
        }
        return false;
    }

    private boolean isSameEmiAdApp(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            logToFe("packageName is empty!");
            return false;
        }
        try {
            // When no verification is needed, the result is always false.
            if (!isNeedVerifyPName()) {
                return false;
            }
            // Compares the "id" query parameter of the EMI deeplink with pkgName. Any exception
            // gives false.
            String adapple_id = ExtraParser.getStringFromUri(Uri.parse(getEmiDeeplink()), "id");

            return TextUtils.equals(adapple_id, pkgName);
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
            return false;
        }
    }

    private String getEmiDeeplink() {
        return emiDeeplink;
    }

    private TrustHostApiConfig.TrustHostBean hostNeedCheck(String url) {
        String host = UriUtils.getHost(url);
        if (ClientConfig.get().trustHostApiConfig != null) {
            // The first bean in list order that matches the host or a parent of it wins. The
            // result is null when no config exists.
            for (TrustHostApiConfig.TrustHostBean hostBean : ClientConfig.get().trustHostApiConfig.getTrustHosts()) {
                if (TextUtils.equals(hostBean.getHost(), host) || isSubdomainOf(host, hostBean.getHost())) {
                    return hostBean;
                }
            }
        }
        return null;
    }

    private static boolean isSubdomainOf(String host, String parentHost) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(parentHost)) {
            return false;
        }
        // The leading dot forces a label boundary. With parent "example.com" the suffix is
        // ".example.com": "a.example.com" matches, "badexample.com" does not. The bare parent
        // itself fails here and is matched by equals in hostNeedCheck.
        String suffix = parentHost.startsWith(".") ? parentHost : "." + parentHost;
        return host.endsWith(suffix);
    }

    private void installOnWorkerThread(final String param, final String url, WeakReference<BaseActivity> activityRef) {
        boolean promoteActivation = false;
        String appId;
        String pName;
        boolean needArrange;
        String ref;
        int refPosition;
        JSONObject extraParams;
        String callBack;
        String apkPath;
        String senderPackageName;
        String marketType;
        String deeplinkUrl;
        DownloadAuthManager.DownloadAuthInfo downloadAuthInfo = null;
        AppInfo appInfoFinal = null;
        try {
            // The URL gate runs before any parsing. A refused page gets only a front-end log line.
            if (!UrlCheckUtilsKt.isJsInterfaceAllowed(url)) {
                logToFe("you don't have permission to use the api");
                return;
            }
            JSONObject jsonObject = new JSONObject(param);

            // trusted Host \u652f\u6301\u63d0\u4ea4APPINFO
            JSONObject appInfoJson = jsonObject.optJSONObject("appInfo");
            AppInfo appInfo = null;
            // Page-supplied appInfo is accepted only when the current page URL, not the
            // caller-passed url, is PRIVILEGED. Using it builds the auth info locally with grant
            // value 3, so the server lookup below is skipped.
            if (appInfoJson != null && UrlCheckUtilsKt.isUrlMatchLevel(getCurrentUrl(), HostLevel.PRIVILEDGED)) {
                appInfo = parseAppInfo(appInfoJson);
            }
            if (appInfo != null) {
                downloadAuthInfo = new DownloadAuthManager.DownloadAuthInfo(appInfo, 3);
                appInfoFinal = appInfo;
                pName = appInfoFinal.packageName;
                appId = appInfoFinal.appId;
            } else {
                appId = jsonObject.optString("appId");
                // pName and callBack are mandatory. A missing key throws JSONException, which is
                // logged to the page and ends the call; appId may be empty.
                pName = jsonObject.getString("pName");
            }

            callBack = jsonObject.getString("callBack");
            needArrange = jsonObject.optBoolean("needArrange", true);
            ref = jsonObject.optString("ref");
            refPosition = jsonObject.optInt("refPosition");
            extraParams = jsonObject.optJSONObject("extra_params");
            if (extraParams != null && extraParams.has("promoteActivation")) {
                // The key is removed so it is not copied again into refInfo from extraParams at
                // the RefInfo construction below. It is re-added there as a transmit param only
                // when true.
                promoteActivation = (Boolean) extraParams.remove("promoteActivation");
            }

            apkPath = jsonObject.optString("apkPath");
            senderPackageName = jsonObject.optString("senderPackageName");
            marketType = jsonObject.optString("type");
            deeplinkUrl = jsonObject.optString("deeplinkUrl");
        } catch (JSONException e) {
            logExceptionToFe("[install] : get input failed", e, param);
            return;
        }

        // pName may still be null from a page-supplied appInfo, so both values are rechecked.
        if (TextUtils.isEmpty(pName) || TextUtils.isEmpty(callBack)) {
            return;
        }

        // The callback is registered before the needArrange check. This lets a page subscribe to
        // progress for pName without starting a download.
        mProgressCallback.registerCallback(pName, callBack);
        if (!needArrange) {
            return;
        }

        Log.i("WebEvent", "install: " + appId + " / " + pName);

        if (!ConnectivityManagerCompat.isConnected()) {
            mAppStatusCallback.notifyTaskStatus(pName, 5);
            return;
        }

        RefInfo refInfo = new RefInfo(ref, refPosition).addParamsFromJSON(extraParams);

        if (promoteActivation) {
            refInfo.addTransmitParam("promoteActivation", promoteActivation);
        }

        String entrance = "webview";
        // PRIVILEGED is tested before TRUSTED, so a URL at both levels is labelled
        // webview-privileged.
        if (UrlCheckUtilsKt.isUrlMatchLevel(url, HostLevel.PRIVILEDGED)) {
            entrance = "webview-privileged";
        } else if (UrlCheckUtilsKt.isUrlMatchLevel(url, HostLevel.TRUSTED)) {
            entrance = "webview-trusted";
        }
        // Only a digest of the URL goes into the ref params.
        refInfo.addExtraParam("url", UriUtils.getDigest(url));
        refInfo.addExtraParam("entrance", entrance);
        refInfo.addExtraParam("webAuto", !isTouched);
        // An untouched page is not blocked. The install continues, flagged as webAuto=true and
        // reported as a web_auto_download_request.
        if (!isTouched) {
            Log.w("WebEvent", "can not install for not touched, url: " + mUrl + " json:" + param);
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("deeplink", url);
            extras.put("ref", ref);
            extras.put("package_name", pName);
            extras.put("item_id", appId);
            extras.put("request_type", "web_auto_download_request");
            OneTrackRequestUtil.trackRequestEvent(extras);
        }
        refInfo.addExtraParam("callerPackage", mUIContext.getCallingPackage());
        // optString yields "" rather than null for a missing key, so an empty sender is still
        // added.
        if (senderPackageName != null)  {
            refInfo.addExtraParam("senderPackageName", senderPackageName);
        }

        if (!TextUtils.isEmpty(deeplinkUrl)) {
            refInfo.addControlParam("marketClientControlParam_deeplink_after_install", deeplinkUrl);
        }

        // The server lookup runs only when no privileged appInfo was supplied.
        if (downloadAuthInfo == null) {
            AppInfo appInfoRetry = null;
            if (!TextUtils.isEmpty(appId)) {
                appInfoRetry = AppInfo.get(appId);
            } else {
                appInfoRetry = AppInfo.getByPackageName(pName);
            }

            // An existing download or install, including one for a dependency, ends the call with
            // result -1 sent back. No second task is created.
            if (appInfoRetry != null && InstallChecker.isDownloadingOrInstallingWithDepen(appInfoRetry)) {
                Log.e("WebEvent", "install failed : task exists");
                DownloadInstallResult.create(appId, pName, senderPackageName, -1)
                        .setFeedbackParams(refInfo.getFeedbackExtras()).send();
                return;
            }

            // \u8bf7\u6c42\u6570\u636e\u6d41\u91cf
            Map<String, String> trafficParams = CollectionUtils.newHashMap();
            trafficParams.put(DataUsageEvent.PARAM_TAG, "WebEvent");
            trafficParams.put(DataUsageEvent.PARAM_IS_THIRD_PARTY_CALL, DataUsageEvent.VALUE_TRUE);
            // Traffic attribution is set only around the server request and cleared right after.
            DataUsageEvent.setOverallTrafficParams(trafficParams);

            Map<String,String> appDowmloadExpParams = new HashMap<>();
            appDowmloadExpParams.put("marketType",marketType);
            appDowmloadExpParams.putAll(refInfo.getExtraParams());
            downloadAuthInfo = DownloadAuthManager.getManager().getAppDownloadInfoFromServer(appId, pName, appDowmloadExpParams);
            DataUsageEvent.setOverallTrafficParams(null);
            if (downloadAuthInfo == null) {
                // The failure toast appears only when no sender was given or the sender equals
                // getPackageName().
                if (TextUtils.isEmpty(senderPackageName) || TextUtils.equals(senderPackageName, getPackageName())) {
                    MarketApp.showToastWithAppContext(R.string.connect_fail, 0);
                }
            } else {
                appInfoFinal = downloadAuthInfo.appInfo;
            }
        }

        if (downloadAuthInfo != null && appInfoFinal != null) {
            if (!TextUtils.isEmpty(apkPath)) {
                File apkFile = new File(apkPath);
                if (apkFile.exists()) {
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("url", url);
                    extras.put("ref", ref);
                    extras.put("package_name", pName);
                    extras.put("item_name", apkPath);
                    extras.put("request_type", "web_install_local");
                    OneTrackRequestUtil.trackRequestEvent(extras);
                }
            }

            if (!MarketPackageManager.get().canInstallOrUpdate(appInfoFinal)) {
                mAppStatusCallback.notifyTaskStatus(pName, 3);
                return;
            }

            // Without self-download, the install is handed off through the market deeplink and
            // this method stops.
            if (!Client.useSelfDownload()) {
                JumpMarketDpUtil.handleWebOpenMarketDp(appInfoFinal, 3);

                return;
            }

            final  AppInfo appInfo = appInfoFinal;
            final RefInfo refInfo1 = refInfo;
            // The activity may already be gone. In that case the allowed path does nothing further
            // and sends no status.
            BaseActivity context = activityRef.get();

            String domain = "WebView-" + UriUtils.getHost(url);
            if (DownloadAuthManager.getManager().allowDownload(domain, downloadAuthInfo.downloadGrantCode)) {
                Log.i("WebEvent", "WebView install\uff1a allowed");
                if (context != null) {
                    // When an EMI download has started and its RefInfo exists, that attribution
                    // replaces the page's refInfo for the install itself.
                    final  RefInfo refInfo2 = isEmiStartDownload && emiRefInfo != null ? emiRefInfo : refInfo1;
                    if (!InstallChecker.checkAndInstall(appInfo, refInfo2, context)) {
                        mAppStatusCallback.notifyTaskStatus(pName, 3);
                    }
                    // Detail-page checks always use the page's refInfo1, even when the install
                    // used emiRefInfo.
                    ContainerConfigUtils.Companion_2.checkJumpDetailPageAfterDownload(context.context(), refInfo1, appInfo);
                }
            } else {
                int grantCode = downloadAuthInfo.downloadGrantCode;
                // Grant codes 1 and -6 are rejected outright. Any other non-allowed code opens the
                // detail page with startDownload=false instead of installing.
                if (grantCode != 1 && grantCode != -6) {
                    Log.i("WebEvent", "WebView install\uff1a needs confirm");
                    try {
                        Intent detailIntent = new Intent(Intent.ACTION_VIEW);
                        detailIntent.setData(Uri.parse("mimarket://details/detailmini"));
                        detailIntent.setPackage(AppGlobals.getPkgName());
                        // Extra params are copied first. packageName, appId, ref and startDownload
                        // below therefore overwrite any same-named keys.
                        for (Map.Entry<String, String> entry : refInfo1.getExtraParams().entrySet()) {
                            detailIntent.putExtra(entry.getKey(), entry.getValue());
                        }
                        detailIntent.putExtra("packageName", pName);
                        detailIntent.putExtra("appId", appId);
                        detailIntent.putExtra("ref", ref);
                        detailIntent.putExtra("startDownload", false);
                        if (context != null) {
                            context.startActivity(detailIntent);
                        } else {
                            // Starting an activity from the application context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppGlobals.getContext().startActivity(detailIntent);
                        }

                        OneTrackRequestUtil.trackJsInterfaceMethodRequest(detailIntent, getCurrentUrl(),"install",  false);
                    } catch (Exception e) {
                        Log.e("WebEvent", e);
                    }
                } else {
                    Log.i("WebEvent", "WebView install\uff1a rejected");
                    mAppStatusCallback.notifyTaskStatus(pName, 3);
                }
            }
        } else {
            // Reached when the server returned no auth info, or the auth info carried no appInfo.
            Log.e("WebEvent", "WebView install\uff1a appInfo is null");
            mAppStatusCallback.notifyTaskStatus(pName, 3);
        }
    }
}
