package com.xiaomi.appuniverse.common.webview;
import android.webkit.JavascriptInterface;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackManager;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentInTab;
import com.xiaomi.appuniverse.common.webview.data.SecurityCenterDataFetcher;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.PrefetchedAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.InstallRecord;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.model.RecommendPageController;
import com.xiaomi.appuniverse.reverse_ad.data.manager.WebReverseAdDataManagerWrapper;
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.WebViewLazyLoadFragment;
import com.xiaomi.appuniverse.ui.splash.SplashManager;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.xmsf.account.LoginManager;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import miuix.core.util.SystemProperties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes device, app and page information to embedded web pages through JavaScript
 * bridge calls, either returning values directly or delivering them to a callback.
 */
public class WebEvent {

    private AppInfo emiAppInfo;
    private UIContext<BaseActivity> mUIContext;
    private Map<String, Object> params = new NonNullMap<>(new HashMap<>());

    private DelayInitHandler<WebEventHandler> mWebEventHandler = new DelayInitHandler<WebEventHandler>("WebEventWorkerThread") {
        @Override
        public WebEventHandler init() {
            // The handler is built on the worker thread's own looper, so everything posted to
            // mWebEventHandler runs off the bridge thread, one task at a time.
            return new WebEventHandler(WebEvent.this, getLooper());
        }
    };

    private String mGetDownloadingCountCallback;

    @JavascriptInterface
    public void getDownloadingApps(String arg) {
        // Every bridge call is gated by canTrustApi. A denied call logs to the front end and
        // returns an empty or sentinel value ("", -1 or null) instead of throwing.
        if (!canTrustApi("getDownloadingApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            String callBack = new JSONObject(arg).optString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            // Only the most recent non-empty callback is kept. An empty callBack returns early and
            // leaves the previous value in place.
            mGetDownloadingCountCallback = callBack;
            sendDataToCallback(callBack, getDownloadApps().toString());
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    public AppInfo getEmiAppInfo() {
        return this.emiAppInfo;
    }

    @JavascriptInterface
    public String getFirstRecommendInfo() {
        if (!canTrustApi("getFirstRecommendInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return RecommendPageController.get().getFirstRecommendInfoV2();
    }

    @JavascriptInterface
    public String getFontScale(String arg) throws JSONException {
        if (!canTrustApi("getFontScale")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        // The argument is accepted but not used.
        return getFontScale();
    }

    @JavascriptInterface
    public void getFontScaleAsync(String arg) {
        doAsync(arg, "getFontScaleAsync", (inputJson -> {
            return getFontScale();
        }));
    }

    @JavascriptInterface
    public String getInstalledAdAppList() {
        if (!canTrustApi("getInstalledAdAppList")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONArray adAppList = new JSONArray();
        List<LocalAppInfo> installedApps = LocalAppManager.getManager().getInstalledApps();
        for (int i = 0; i < installedApps.size(); i++) {
            LocalAppInfo info = installedApps.get(i);
            long durationSinceInstall = System.currentTimeMillis() - info.firstInstallTime;
            // only apps installed more than a day ago
            if (!info.isSystem && durationSinceInstall > 86400000L) {
                AppInfo appInfo = AppInfo.getByPackageName(info.packageName);
                if (appInfo != null && android.text.TextUtils.equals(appInfo.ads, "1")) {
                    adAppList.put(appInfo.appId);
                }
            }
        }
        Log.i("WebEvent", "getInstalledAdAppList " + adAppList.toString());
        return adAppList.toString();
    }

    @JavascriptInterface
    public String getInstalledApps(String arg) throws Exception {
        if (!canTrustApi("getInstalledApps")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject inputJson = parseInputJson(arg);
        boolean needSystemApps = inputJson.optBoolean("needSystemApps");
        boolean needSignature = inputJson.optBoolean("needSignature");
        boolean needUpdateState = inputJson.optBoolean("needUpdateState");
        boolean needInstallerPackage = inputJson.optBoolean("needInstallerPackage");
        String callBack = inputJson.optString("callBack");

        // When a callBack is given, the work runs on the WebEventWorkerThread handler, null is
        // returned, and the result arrives later through the callback. Without one, the same list
        // is built synchronously on the bridge thread and returned directly.
        if (!TextUtils.isEmpty(callBack)) {
            mWebEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    String result = getInstalledAppsAsJsonString(needSystemApps, needSignature, needUpdateState, needInstallerPackage);
                    sendDataToCallback(callBack, result);
                }
            });
            return null;
        }

        return getInstalledAppsAsJsonString(needSystemApps, needSignature, needUpdateState, needInstallerPackage);
    }

    @JavascriptInterface
    public void getLastUsedApps(String arg) throws Exception {
        if (!canTrustApi("getLastUsedApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        JSONObject inputJson = new JSONObject(arg);
        // getString throws a JSONException when callBack is absent, and that exception reaches the
        // bridge caller. An empty callBack is rejected separately, before any async work is
        // started.
        String callback = inputJson.getString("callBack");
        if (TextUtils.isEmpty(callback)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                // The filter options are read inside the task. The parsed JSON object is captured
                // by the runnable and is not re-parsed.
                boolean filterIcon = inputJson.optBoolean("filterIcon", false);
                boolean filterHadUsed = inputJson.optBoolean("filterUsedTime", false);
                boolean filterSysApp = inputJson.optBoolean("filterSysApp", false);
                long timeDelta = inputJson.optLong("deltaTime", 0);

                long currentTime = System.currentTimeMillis();
                Map<String, AppUsageStat> usageStats = AppUsageManager.getAllAppUsagesWithAdjustSync();
                // The map is ordered by last-used time, ascending, so the callback receives the
                // least recently used apps first.
                TreeMap<AppUsageStat, LocalAppInfo> sortedMap = new TreeMap<>(new Comparator<AppUsageStat>() {
                    @Override
                    public int compare(AppUsageStat o1, AppUsageStat o2) {
                        Long x = new Long(o1.getLastUsedTime());
                        Long y = new Long(o2.getLastUsedTime());
                        return x.compareTo(y);
                    }
                });
                JSONArray responseJson = new JSONArray();
                try {
                    for (Map.Entry<String, AppUsageStat> entry : usageStats.entrySet()) {
                        AppUsageStat usage = entry.getValue();
                        LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(usage.getPackageName(), true);
                        if (appInfo == null) {
                            continue;
                        }
                        if (filterIcon && !usage.hasLauncherIcon()) {
                            continue;
                        }
                        if (filterHadUsed && usage.getLastUsedTime() == 0) {
                            continue;
                        }
                        if (filterSysApp && appInfo.isSystem) {
                            continue;
                        }
                        if (timeDelta > 0) {
                            // A last-used time later than now is never filtered out. A last-used
                            // time of 0 is filtered whenever timeDelta is positive, because now
                            // minus 0 exceeds any realistic delta. For example, deltaTime 86400000
                            // keeps only apps used within the last 24 hours.
                            if (currentTime >= usage.getLastUsedTime() &&
                                    (currentTime - usage.getLastUsedTime()) > timeDelta) {
                                continue;
                            }
                        }
                        sortedMap.put(usage, appInfo);
                    }
                    for (Map.Entry entry : sortedMap.entrySet()) {
                        AppUsageStat usage = (AppUsageStat) entry.getKey();
                        LocalAppInfo appInfo = (LocalAppInfo) entry.getValue();
                        JSONObject appUsageJson = new JSONObject();
                        appUsageJson.put("pName", usage.getPackageName());
                        appUsageJson.put("displayName", appInfo.getDisplayName());
                        appUsageJson.put("isSystem", appInfo.isSystem);
                        appUsageJson.put("firstInstallTime", usage.getInstallTime());
                        appUsageJson.put("lastUseTime", usage.getLastUsedTime());
                        appUsageJson.put("hasIcon", usage.hasLauncherIcon());
                        responseJson.put(appUsageJson);
                    }
                    sendDataToCallback(callback, responseJson.toString());
                } catch (Exception ex) {
                    Log.e("WebEvent", ex.getMessage(), ex);
                }
            }
        });
    }

    @JavascriptInterface
    public String getLocalAppInfo(String pkgName) {
        if (!canTrustApi("getLocalAppInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(pkgName, true);
        if (appInfo == null) {
            // A denied call returns "", but an unknown or uninstalled package returns null, so the
            // page can tell the two cases apart.
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("version", appInfo.versionCode);
            json.put("versionName", appInfo.versionName);
            json.put("isSystem", appInfo.isSystem);
            json.put("displayName", appInfo.getDisplayName());
            json.put("firstInstallTime", appInfo.firstInstallTime);
            json.put("lastUpdateTime", appInfo.lastUpdateTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @JavascriptInterface
    public String getLoginUserId() {
        if (!canTrustApi("getLoginUserId")) {
            logToFe("you don't have permission to use the api");
            return null;
        }
        return LoginManager.getManager().getCUserId();
    }

    @JavascriptInterface
    public long getManualDownloadTime() {
        if (!canTrustApi("getManualDownloadTime")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        return DownloadInstallManager.getManager().getManualDownloadTime();
    }

    @JavascriptInterface
    public int getNavigationBarHeight() {
        if (!canTrustApi("getNavigationBarHeight")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        // The reported height is 0 when the navigation bar is not showing, and -1 means the call
        // was denied.
        return DeviceUtils.isNavigationBarShowing(mUIContext.context()) ? DeviceUtils.getNavigationBarHeight() : 0;
    }

    @JavascriptInterface
    public int getNetworkStatus() {
        if (!canTrustApi("getNetworkStatus")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        return MarketUtils.getNetworkStatus();
    }

    @JavascriptInterface
    public String getNetworkType() {
        if (!canTrustApi("getNetworkType")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return MarketUtils.getNetworkType().type;
    }

    @JavascriptInterface
    public String getPackageChannel() {
        return OneTrackManager.getInstance().getChannel();
    }

    @JavascriptInterface
    public String getPackageName() {
        if (!canTrustApi("getPackageName")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return AppGlobals.getContext().getPackageName();
    }

    @JavascriptInterface
    public String getPageConfiguration() {
        if (!canTrustApi("getPageConfiguration")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        PageConfig conf = mUIContext.getPageConfig();
        // The config JSON is returned as it was originally received, or null when the page has no
        // config.
        return conf != null ? conf.originJson : null;
    }

    @JavascriptInterface
    public String getPageParams() {
        if (!canTrustApi("getPageParams")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return CollectionUtils.map2Json(params).toString();
    }

    @JavascriptInterface
    public void getPageParamsAsync(String arg) {
        doAsync(arg, "getPageParamsAsync", (inputJson -> {
            return CollectionUtils.map2Json(params).toString();
        }));
    }

    @JavascriptInterface
    public String getPageRef() {
        if (!canTrustApi("getPageRef")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return mUIContext.getPageRef();
    }

    @JavascriptInterface
    public String getPageTag() {
        if (!canTrustApi("getPageTag")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return mUIContext.getPageTag();
    }

    @JavascriptInterface
    public String getPref(String key) {
        if (!canTrustApi("getPref")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return PrefUtils.getString(key, "");
    }

    @JavascriptInterface
    public void getPrefetchedApps(String inputJson) {
        if (!canTrustApi("getPrefetchedApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        String callback;
        try {
            JSONObject json = new JSONObject(inputJson);
            // Without a callBack the JSONException is printed and nothing is ever delivered, so
            // the page receives no answer.
            callback = json.getString("callBack");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                JSONArray array = new JSONArray();
                for (PrefetchedAppManager.PrefetchedApkInfo apkInfo : PrefetchedAppManager.getInstance().getAllPrefetchedApks()) {
                    AppInfo info = AppInfo.getByPackageName(apkInfo.packageName);
                    if (info == null) {
                        // A package not known locally is looked up with AppInfo.getFromServer,
                        // which is why this loop runs in an async task. Packages still unresolved
                        // are skipped.
                        info = AppInfo.getFromServer(null, apkInfo.packageName);
                    }
                    if (info == null) {
                        continue;
                    }
                    JSONObject item = appInfo2JSON(info, false);

                    try {
                        // These values come from the prefetched APK itself and replace any version
                        // field that appInfo2JSON may have written.
                        item.put("version", apkInfo.versionCode);
                        item.put("apkSize", apkInfo.size);
                        array.put(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                sendDataToCallback(callback, array.toString());
            }
        });
    }

    @JavascriptInterface
    public String getPrimaryPageRef() {
        if (!canTrustApi("getPrimaryPageRef")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        // Only tab-hosted pages carry a parent tab ref. Any other UI context yields "".
        if (mUIContext instanceof WebViewLazyLoadFragment) {
            return ((WebViewLazyLoadFragment) mUIContext).getParentTabRef();
        } else if (mUIContext instanceof INativeFragmentInTab) {
            return ((INativeFragmentInTab) mUIContext).getParentTabRef();
        }
        return "";
    }

    @JavascriptInterface
    public void getProcessingAppList(String inputJson) {
        if (!canTrustApi("getProcessingAppList")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        if (TextUtils.isEmpty(inputJson)) {
            return;
        }
        // The raw input string travels as the message object, and the handler parses it on the
        // worker thread. Empty input posts nothing.
        mWebEventHandler.obtainMessage(1, inputJson).sendToTarget();
    }

    @JavascriptInterface
    public String getRecallRecommendInfo() {
        if (!canTrustApi("getRecallRecommendInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return RecommendPageController.get().getRecallRecommendInfo();
    }

    @JavascriptInterface
    public String getReverseAdExtInfo(String commodity) {
        if (!canTrustApi("getReverseAdExtInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        // The result is "" unless this page is hosted in a WebReverseAdActivity and a commodity is
        // given. The begin and end timestamps bracket the synchronous fetch, so the rendering
        // track info measures how long the fetch took.
        String reverseAdExt = "";
        BaseActivity context = mUIContext.context();
        if (context instanceof WebReverseAdActivity && !TextUtils.isEmpty(commodity)) {
            WebReverseAdActivity reverseAdActivity = (WebReverseAdActivity) context;
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdExtBeginTs();
            WebReverseAdDataManagerWrapper reverseAdDataManagerWrapper = reverseAdActivity.getReverseAdDataManager();
            if (reverseAdDataManagerWrapper != null) {
                JSONObject extJson = reverseAdDataManagerWrapper.getConsumeReverseAdDataManager().getReverseAdExtInfoSync(mUIContext, commodity);
                if (extJson != null) {
                    reverseAdExt = extJson.toString();
                }
            }
            // The end time is recorded even when no data manager is present, so each recorded
            // begin has a matching end.
            reverseAdActivity.getRenderingTrackInfo().recordCallReverseAdExtEndTs();
        }
        return reverseAdExt;
    }

    @JavascriptInterface
    public void getReverseAdInfoAsync(String inputJson) {
        doAsync(inputJson, "getReverseAdInfoAsync", (inputObj) ->{
            try {
                return getReverseAdInfo(inputObj.getString("reverseAdId"));
            } catch (Exception e) {
                Log.e("WebEvent", "getReverseAdInfoAsync error=" + e.getMessage());
            }
            return "";
        });
    }

    @JavascriptInterface
    public void getReverseAdShoppingConfigAsync(String inputJson) {
        doAsync(inputJson, "getReverseAdShoppingConfigAsync", (inputObj) ->{
            try {
                return getReverseAdShoppingConfig(inputObj);
            } catch (Exception e) {
                Log.e("WebEvent", "getReverseAdShoppingConfigAsync error=" + e.getMessage());
            }
            return "";
        });
    }

    @JavascriptInterface
    public String getSecurityCenterData(String arg) throws Exception {
        if (!canTrustApi("getSecurityCenterData")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return JSONParser.get().objectToJSON(SecurityCenterDataFetcher.get().getData());
    }

    @JavascriptInterface
    public void getSecurityCenterDataAsync(String arg) {
        doAsync(arg, "getSecurityCenterDataAsync", (inputJson -> {
            return JSONParser.get().objectToJSON(SecurityCenterDataFetcher.get().getData());
        }));
    }

    @JavascriptInterface
    public String getSplashAdInfo() {
        if (!canTrustApi("getSplashAdInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        return SplashManager.getInstance().getAdInfo();
    }

    @JavascriptInterface
    public float getStatusBarHeight() {
        if (!canTrustApi("getStatusBarHeight")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }

        // The status bar height is converted from px to dp before it is returned. The navigation
        // bar height is returned without that conversion.
        return ResourceUtils.px2dp(MarketUtils.getStatusBarHeight());
    }

    @JavascriptInterface
    public String getStorage(String argument) throws IllegalArgumentException, JSONException {
        if (!canTrustApi("getStorage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject argumentJson = new JSONObject(argument);
        return getStorage(argumentJson.getString("key"), argumentJson.getInt("type"));
    }

    @JavascriptInterface
    public void getStorageAsync(String argument) {
        doAsync(argument, "getStorageAsync", (inputJson -> {
            try {
                return getStorage(inputJson.getString("key"), inputJson.getInt("type"));
            } catch (Exception e) {
                // Here a missing key or type is rethrown as IllegalArgumentException, unlike the
                // reverse-ad async variants, which log the error and yield "".
                throw new IllegalArgumentException(e);
            }
        }));
    }

    @JavascriptInterface
    public String getSystemProperty(String key) {
        if (!canTrustApi("getSystemProperty")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        try {
            // Any failure reading the property is logged, and "" is returned instead.
            return SystemProperties.get(key);
        } catch (Exception e) {
            Log.e("WebEvent", "Exceptio nwhen get system property for: " + key, e);
        }

        return "";
    }

    @JavascriptInterface
    public String getSystemSetting(String argument) throws Exception {
        if (!canTrustApi("getSystemSetting")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject argumentJson = new JSONObject(argument);
        String key = argumentJson.getString("key");
        String defValue = argumentJson.optString("defValue");
        int type = argumentJson.getInt("type");
        // type selects the settings table: 0 is Global, 1 is System, 2 is Secure. Any other value
        // throws. A missing defValue becomes "" through optString.
        switch (type) {
            case 0:
                return SettingsCompat.Global.getString(key, defValue);
            case 1:
                return SettingsCompat.System.getString(key, defValue);
            case 2:
                return SettingsCompat.Secure.getString(key, defValue);
            default:
                throw new IllegalArgumentException("Invalid setting type for: " + key);
        }
    }

    public UIContext<BaseActivity> getUIContext() {
        return this.mUIContext;
    }


    @JavascriptInterface
    public String getUnActiveApps(String arg) throws JSONException {
        if (!canTrustApi("getUnActiveApps")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject argJson = new JSONObject(arg);
        // maxNumber caps the total number of entries returned across both passes.
        long timeInterval = argJson.optLong("timeInterval", System.currentTimeMillis());
        int maxResult = argJson.optInt("maxNumber", 4);
        List<InstallRecord> installRecords = InstallRecord.getSortedInstallList();
        List<InstallRecord> unActiveRecords = InstallRecord.getUnActiveApps();
        JSONArray resultJson = new JSONArray();
        if (CollectionUtils.isEmpty(unActiveRecords)) {
            return resultJson.toString();
        }

        try {
            for (InstallRecord record : unActiveRecords) {
                AppInfo appInfo = AppInfo.get(record.getAppId());
                if (appInfo == null) {
                    continue;
                }
                // The cutoff is now minus timeInterval, so with timeInterval 3600000 only apps
                // installed within the last hour pass. When timeInterval is absent it defaults to
                // the current time, which makes the cutoff 0 and lets every install through.
                if (record.getInstallTime() < (System.currentTimeMillis() - timeInterval)) {
                    continue;
                }
                JSONObject appInfoJson = appInfo2JSON(appInfo, false);
                resultJson.put(appInfoJson);
                // The flag is set after the object is already in the array. This still works
                // because JSONArray holds the same object reference, so the field shows up in the
                // output.
                appInfoJson.put("actived", false);
                if (resultJson.length() >= maxResult) {
                    break;
                }
            }
            // The unactive apps come first and are flagged actived=false. Only the remaining slots
            // are filled from the full install list, flagged actived=true and skipping records
            // already listed. Both passes together never return more than maxNumber entries, which
            // defaults to 4.
            if (resultJson.length() < maxResult) {
                for (InstallRecord record : installRecords) {
                    if (unActiveRecords.contains(record)) {
                        continue;
                    }
                    if (record.getInstallTime() < (System.currentTimeMillis() - timeInterval)) {
                        continue;
                    }
                    JSONObject appInfoJson = appInfo2JSON(AppInfo.get(record.getAppId()), false);
                    resultJson.put(appInfoJson);
                    appInfoJson.put("actived", true);
                    if (resultJson.length() >= maxResult) {
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            Log.e("WebEvent", ex.getMessage(), ex);
        }
        return resultJson.toString();
    }

}
