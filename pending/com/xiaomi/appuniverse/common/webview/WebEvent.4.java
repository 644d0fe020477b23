package com.xiaomi.appuniverse.common.webview;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.PrivacyUpdateHelperKt;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.child.ChildUtils;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper;
import com.xiaomi.appuniverse.common.network.milink.ProtocolTag;
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.data.PrefetchedAppManager;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.FavoriteUpdateListener;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.FavoriteControllerH5;
import com.xiaomi.appuniverse.ui.LoadingWindow;
import com.xiaomi.appuniverse.ui.SearchActivityPhone;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.provision.ProvisionConfig;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PkgUsageStatsUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.market.business_ui.chat.ChatHelper;
import com.xiaomi.xmsf.account.LoginManager;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class WebEvent {

    private DelayInitHandler<WebEventHandler> mWebEventHandler = new DelayInitHandler<WebEventHandler>("WebEventWorkerThread") {
        @Override
        public WebEventHandler init() {
            return new WebEventHandler(WebEvent.this, getLooper());
        }
    };
    private Call<JSONObject> call;
    private UIContext<BaseActivity> mUIContext;
    private Map<String, Object> mapOfAppInfo = new NonNullMap<>(new HashMap<>());
    private LoadingWindow mLoadingWindow;


    /**
     * Returns the device info synchronously as a JSON string.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        if (!canTrustApi("getDeviceInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        try {
            return getDeviceInfoObj().toString();
        } catch (JSONException e) {
            Log.e("WebEvent", "[getDeviceInfo] failed", e);
        }
        return null;
    }

    /**
     * Asynchronous variant of getDeviceInfo that also reports the network type,
     * the network status and the page ref.
     */
    @JavascriptInterface
    public void getDeviceInfoAsync(String args) {
        doAsync(args, "getDeviceInfoAsync", (json) -> {
            try {
                JSONObject object = getDeviceInfoObj();
                object.put("networkType", getNetworkType());
                object.put("networkStatus", getNetworkStatus());
                object.put("ref", getPageRef());
                return object.toString();
            } catch (JSONException e) {
                Log.e("WebEvent", "[getDeviceInfo] failed", e);
            }
            return null;
        });
    }

    @JavascriptInterface
    public int getDeviceLevel() {
        if (!canTrustApi("getDeviceLevel")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }
        int deviceLevel = -1;
        try {
            deviceLevel = Integer.parseInt(Client.getDeviceLevel());
        } catch (Exception e) {
            Log.i("WebEvent", "getDeviceLevel occur err.");
        }
        return deviceLevel;
    }

    @JavascriptInterface
    public String getDeviceValidationToken(final boolean needRefresh) {
        if (!canTrustApi("getDeviceValidationToken")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        return AnalyticsUtils.getDeviceValidationToken();
    }

    @JavascriptInterface
    public void checkVerifyV2(String json) throws JSONException {
        if (!canTrustApi("getAppsForegroundTime")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject object = new JSONObject(json);
        final String callBack = object.optString("callBack");
        final String action = object.optString("action");
        final String behavior = object.optString("behavior");

        if (TextUtils.isEmpty(callBack)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }
        final JSONArray array = new JSONArray();
        final JSONObject item = new JSONObject();
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                String userId = LoginManager.getManager().getUserId();
                TrustZoneSignHelper.TZSignData signData = TrustZoneSignHelper.getTzSignData(5L, userId);
                if (signData == null) {
                    return;
                }
                NonNullMap<String,Object> parameters = Parameter.getBaseParameters();

                parameters.put("tzSignRisk", signData.getTzSign());
                parameters.put("tzParamsRisk", signData.getTzParams());
                parameters.put("tzTimeRisk", signData.getTzTime());
                parameters.put("miid", userId);
                parameters.put("behaviorRisk", behavior);

                String url = Constants.CHECK_IF_NEED_VERIFY_URL;
                call = new DefaultRepository().getCommonServiceApi().getNeedVerify(url, ProtocolTag.OKHTTP, parameters);

                try {
                    Response<JSONObject> response = call.execute();
                    if (!response.isSuccessful()) {
                        item.put("status" , -1);
                        array.put(item);
                        sendDataToCallback(callBack, array.toString());
                        return;
                    }

                    JSONObject result = response.body();
                    if (result == null) {
                        item.put("status" , -1);
                        array.put(item);
                        sendDataToCallback(callBack, array.toString());
                    } else {
                        if (!result.getBoolean("success")) {
                            doVerify(callBack, action, array, item);
                        } else {
                            item.put("status" , 1);
                            String token = result.getString("token");
                            item.put("token" , token);
                            array.put(item);
                            sendDataToCallback(callBack, array.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e("WebEvent", e.getMessage(),e);
                    try {
                        item.put("status" , -1);
                        array.put(item);
                        sendDataToCallback(callBack, array.toString());
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }

            }
        });
    }

    @JavascriptInterface
    public String getAppComplianceInfo() {
        if (!canTrustApi("getAppComplianceInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        return CollectionUtils.map2Json(mapOfAppInfo).toString();
    }

    @JavascriptInterface
    public void getAppsForegroundTime(String args) throws Exception {
        if (!canTrustApi("getAppsForegroundTime")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject json = new JSONObject(args);
        final String callBack = json.getString("callBack");
        if (TextUtils.isEmpty(callBack)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> packageNames = DataParser.parseStringArray(json.optJSONArray("packageNames"), null);
                    final Map<String, AppUsageStat> appsUsageStats = PkgUsageStatsUtils.loadAllPackageUsageStats(SystemClock.elapsedRealtime() - 7 * 24 * 3600 * 1000L);
                    JSONObject jsonObject = new JSONObject();
                    Set<Map.Entry<String, AppUsageStat>> entrys = appsUsageStats.entrySet();
                    for (Map.Entry<String, AppUsageStat> entry : entrys) {
                        AppUsageStat stat = entry.getValue();
                        Log.d("WebEvent", stat.getPackageName() + " : " + stat.getTotalTimeInForeground());
                        if (packageNames == null || packageNames.size() == 0) {
                            jsonObject.put(stat.getPackageName(), stat.getTotalTimeInForeground());
                        } else {
                            if (packageNames.contains(stat.getPackageName())) {
                                jsonObject.put(stat.getPackageName(), stat.getTotalTimeInForeground());
                            }
                        }
                    }
                    if (packageNames != null) {
                        for (String packageName : packageNames) {
                            if (jsonObject.optLong(packageName, -1) == -1) {
                                jsonObject.put(packageName, 0);
                            }
                        }
                    }
                    sendDataToCallback(callBack, jsonObject.toString());
                } catch (Exception e) {
                    Log.e("WebEvent", e.toString(),e);
                }
            }
        });
    }

    @JavascriptInterface
    public String getChildInfo() {
        if (!canTrustApi("getChildInfo")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        return ChildUtils.INSTANCE.getChildInfoJson();
    }

    @JavascriptInterface
    public void getDeeplinkQueryParameter(final String json) {
        if (!canTrustApi("getDeeplinkQueryParameter")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(() -> {
            try {
                JSONObject object = new JSONObject(json);
                String key = object.optString("key");
                String callBack = object.optString("callBack");
                if (TextUtils.isEmpty(key)) {
                    throw new IllegalArgumentException("and you must supply key");
                }
                if (TextUtils.isEmpty(callBack)) {
                    Log.e("WebEvent", "You must supply a callback to receive result");
                    throw new IllegalArgumentException("You must supply a callback to receive result");
                }
                Uri deeplinkUri = Uri.parse(getEmiDeeplink());
                sendDataToCallback(callBack, UriUtils.getQueryParameterSafe(deeplinkUri, key));
            } catch (Exception e) {
                Log.e("WebEvent", "[getDeeplinkQueryParameter error]: json = " + json + " e =" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void getDeeplinkQueryParameters(final String json) {
        if (!canTrustApi("getDeeplinkQueryParameters")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(() -> {
            try {
                JSONObject object = new JSONObject(json);
                String callBack = object.optString("callBack");
                String keys = object.optString("keys");
                if (TextUtils.isEmpty(keys)) {
                    throw new IllegalArgumentException("and you must supply keys");
                }
                if (TextUtils.isEmpty(callBack)) {
                    Log.e("WebEvent", "You must supply a callback to receive result");
                    throw new IllegalArgumentException("You must supply a callback to receive result");
                }
                List<String> keysList = DataParser.parseStringArray(object.optJSONArray("keys"), null);
                JSONObject deeplinkParameters = new JSONObject();

                if (keysList != null && keysList.size() > 0) {
                    Uri deeplinkUri = Uri.parse(getEmiDeeplink());
                    for (String key : keysList) {
                        deeplinkParameters.put(key, UriUtils.getQueryParameterSafe(deeplinkUri, key));
                    }
                }

                sendDataToCallback(callBack, deeplinkParameters.toString());
            } catch (Exception e) {
                Log.e("WebEvent", "[getDeeplinkQueryParameters error]: json = " + json + " e =" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void changeTabNewIndicatorState(boolean dot) {
        logToFe("Deprecated interface: changeTabNewIndicatorState");
    }

    @JavascriptInterface
    @Deprecated
    public void finish() throws Exception {
        finishV2(null);
    }

    @JavascriptInterface
    public void finishAll() throws JSONException, URISyntaxException {
        finishAll(null);
    }

    @JavascriptInterface
    public String finishV2(String args) throws JSONException, URISyntaxException {
        if (!canTrustApi("finishV2")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        String result = null;

        int errorCode = Activity.RESULT_OK;
        int closeEnterAnim = -1;
        int closeExitAnim = -1;

        if (!TextUtils.isEmpty(args)) {
            JSONObject parameters = new JSONObject(args);
            errorCode = parameters.getInt("errorCode");
            result = parameters.optString("data");
            String closeEnterAnimName = parameters.optString("closeEnterAnim");
            String closeExitAnimName = parameters.optString("closeExitAnim");

            if ("none".equals(closeEnterAnimName)) {
                closeEnterAnim = 0;
            } else if (closeEnterAnimName != null) {
                closeEnterAnim = AppGlobals.getResourceId(closeEnterAnimName, "anim", AppGlobals.getPkgName());
                if (closeEnterAnim == 0) {
                    closeEnterAnim = -1;
                }
            }

            if ("none".equals(closeExitAnimName)) {
                closeExitAnim = 0;
            } else if (closeExitAnimName != null) {
                closeExitAnim = AppGlobals.getResourceId(closeExitAnimName, "anim", AppGlobals.getPkgName());
                if (closeExitAnim == 0) {
                    closeExitAnim = -1;
                }
            }
        }

        BaseActivity activity = mUIContext.context();
        if (activity != null) {
            if (!ProvisionConfig.getInstance().provisionAction(activity)) {
                activity.setResult(errorCode, !TextUtils.isEmpty(result) ? Intent.parseUri(result, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME) : null);
                if (!activity.defaultOnBackPressed(closeEnterAnim, closeExitAnim)) {
                    if (closeEnterAnim != -1 && closeExitAnim != -1) {
                        activity.finishWithAnimation(closeEnterAnim, closeExitAnim);
                    } else {
                        activity.finishWithBackAnimation();
                    }
                }
            }
        }
        return new JSONObject().toString();
    }

    @JavascriptInterface
    @Deprecated
    public void finishLoading() {
        stopLoading(null);
    }

    @JavascriptInterface
    public void copy(String text) {
        if (!canTrustApi("copy")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) MarketUtils.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    @JavascriptInterface
    public void closeLoadingDialog() {
        if (!canTrustApi("closeLoadingDialog")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (null != mLoadingWindow) {
            mLoadingWindow.dismiss();
        }
    }

    @JavascriptInterface
    public boolean checkApis(String data) {
        if (!canTrustApi("checkApis")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        JSONArray methodsObj = null;
        Class<WebEvent> cls = WebEvent.class;
        Method[] methods = cls.getMethods();
        try {
            JSONObject jsonObject = new JSONObject(data);
            methodsObj = jsonObject.getJSONArray("apiNames");
            if (null == methodsObj || methodsObj.length() == 0) {
                Log.e("WebEvent", "[checkApis] : check failed : invalid input\njson : " + data);
                return false;
            }
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < methods.length; i++) {
                names.add(methods[i].getName());
            }
            for (int i = 0; i < methodsObj.length(); i++) {
                JSONObject obj = (JSONObject) methodsObj.get(i);
                if (null != obj) {
                    String methodname = obj.getString("name");
                    if (TextUtils.isEmpty(methodname) || !names.contains(methodname)) {
                        Log.e("WebEvent", "[checkApis] : method not exists : " + methodname);
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("WebEvent", "[checkApis] : check failed : " + e.toString() + "\njson : " + data, e);
            return false;
        }
    }

    @JavascriptInterface
    public String getCallingPackage(String argsObj) throws JSONException {
        if (!canTrustApi("getCallingPackage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONUtils.TypeSafeJSON typeSafeJSON = JSONUtils.newTypeSafeJson();
        typeSafeJSON.put("callingPkg", mUIContext.getCallingPackage());
        return typeSafeJSON.toString();
    }

    @JavascriptInterface
    public void checkAppsOnMobile(String args) {
        if (!canTrustApi("checkAppsOnMobile")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (TextUtils.isEmpty(args)) {
            return;
        }
        mWebEventHandler.obtainMessage(0, args).sendToTarget();
    }

    @JavascriptInterface
    public void cancelInstallAsync(String args) {
        doAsync(args, "cancelInstallAsync", (json) -> {
            try {
                return String.valueOf(cancelInstall(json.getString("pName"), json.getString("owner")));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    @JavascriptInterface
    public String getCloseTestExpConfig() {
        if (!canTrustApi("getCloseTestExpConfig")) {
            logToFe("you don't have permission to use the api");
            return null;
        }
        try {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("closeTestSubscribe", ExperimentManager.getCloseTestSubscribe());
            resultMap.put("gameCloseTestSubscribeType", ExperimentManager.getGameBetaTestSubscribeType());
            return JSONParser.get().objectToJSON(resultMap);
        } catch (Exception e) {
            Log.e("WebEvent", e);
            return null;
        }
    }

    @JavascriptInterface
    public void clearExcessCachedData() {
        if (!canTrustApi("clearExcessCachedData")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                ChatHelper.INSTANCE.clearExcessCachedData();
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void deletePrefetchedApp(String args) {
        if (!canTrustApi("deletePrefetchedApp")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "deletePrefetchedApp");
        try {
            JSONObject json = new JSONObject(args);
            String packageName = json.getString("pName");
            PrefetchedAppManager.getInstance().deletePrefetchedApk(packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void clearSearchEditText() {
        if (!canTrustApi("clearSearchEditText")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (null != mUIContext && mUIContext.context() instanceof SearchActivityPhone) {
            SearchActivityPhone c = (SearchActivityPhone) mUIContext.context();
            if (!ActivityMonitor.isActive(c)) {
                return;
            }
            c.clearSearchView();
        }
    }

    @JavascriptInterface
    public boolean clearUserLocalData() {
        if (!canTrustApi("clearUserLocalData")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // Privacy revoked: report it, drop visible download tasks and close all activities
        PrivacyUpdateHelperKt.trackPrivacyRevoke();
        removeVisibleDownloadTaskSync();
        ActivityUtil.killAllActivities();
        // app data is cleared 300ms later
        ThreadUtils.runInAsyncTaskDelayed(PackageManagerCompat::clearData, 300L);

        return true;
    }

    @JavascriptInterface
    public String delStorage(String jsonString) throws Exception {
        if (!canTrustApi("delStorage")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject json = new JSONObject(jsonString);
        String key = json.getString("key");
        boolean success = PrefUtils.removeSync(key, PrefUtils.PrefFile.H5_STORAGE);
        return new JSONObject().put("result", success).toString();
    }

    private static class AppFavoriteCallback extends AbsWeakWebEventCallback implements FavoriteUpdateListener {
        public AppFavoriteCallback(WebEvent webEvent, String callback) {
            super(webEvent, callback);
        }

        @Override
        public void onFavoriteChanged(boolean status) {
            WebEvent webEvent = weakWebEvent;
            String string = callback;
            webEvent.sendDataToCallback(string, String.valueOf(status));
        }
    }

    @JavascriptInterface
    public void favorite(String args) {
        if (!canTrustApi("favorite")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            JSONObject json = new JSONObject(args);
            String appId = json.getString("appId");
            boolean isFavorite = json.getBoolean("favorite");
            String callBackName = json.getString("callBack");
            FavoriteControllerH5 favoriteControllerH5 = new FavoriteControllerH5(AppGlobals.getLocaleContext(mUIContext.context()));
            favoriteControllerH5.setFavoriteUpdateListener(new AppFavoriteCallback(this, callBackName));
            favoriteControllerH5.tryProcessFavorite(mUIContext.context(), appId, isFavorite);
        } catch (Exception ex) {
            Log.e("WebEvent", "Exception when favorite", ex);
        }
    }
}
