package com.xiaomi.appuniverse.common.webview;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.business_ui.zone.ZoneConfig;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisor;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisorFactory;
import com.xiaomi.appuniverse.data.NotificationRecallController;
import com.xiaomi.appuniverse.data.PrefetchedAppManager;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.PageConfig;
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.ITouchInterceptor;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.ShareController;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DelayInitHandler;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.KeyboardUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.SettingsUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.xmsf.account.LoginManager;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to page JavaScript. Nearly every public method first calls canTrustApi with its
 * own key. On denial it logs to the front end and returns a neutral value (-1, "", false, or
 * nothing) instead of throwing.
 */
public class WebEvent {
    private static List<String> sFeatureList = CollectionUtils.newArrayList();

    /**
     * The handler and its "WebEventWorkerThread" looper are created on first use, so slow work
     * posted from bridge calls runs off both the bridge thread and the main thread.
     */
    private DelayInitHandler<WebEventHandler> mWebEventHandler = new DelayInitHandler<WebEventHandler>("WebEventWorkerThread") {
        @Override
        public WebEventHandler init() {
            return new WebEventHandler(WebEvent.this, getLooper());
        }
    };

    private UIContext<BaseActivity> mUIContext;
    private WeakReference<ITouchInterceptor> mTouchInterceptorReference = null;
    private IWebView mWebView;

    /**
     * This starts as true.
     */
    private boolean needVerifyPName = true;
    //判断是否点击了下载
    private boolean isEmiStartDownload = false;

    @JavascriptInterface
    public void getUnUsedApps(String json) throws Exception {
        if (!canTrustApi("getUnUsedApps")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        JSONObject obj = new JSONObject(json);
        // When "timeInterval" is absent it defaults to the current time in milliseconds.
        long timeInterval = obj.optLong("timeInterval", System.currentTimeMillis());
        // getString throws JSONException when "callBack" is missing. The empty check below
        // therefore only catches an empty string. Both failures propagate to the bridge caller.
        String callBack = obj.getString("callBack");
        if (TextUtils.isEmpty(callBack)) {
            Log.e("WebEvent", "You must supply a callback to receive result");
            throw new IllegalArgumentException("You must supply a callback to receive result");
        }

        ThreadUtils.runInAsyncTask(new GetUnUsedAppsTask(this, timeInterval, callBack));
    }

    @JavascriptInterface
    public void getUpdateAppList(String inputJson) {
        if (!canTrustApi("getUpdateAppList")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            JSONObject jsonObj = parseInputJson(inputJson);
            final boolean needSystemApps = jsonObj.optBoolean("needSystemApps");
            final String callback = jsonObj.optString("callBack");
            // Without a callback the call does nothing, because the result can only be delivered
            // through it.
            if(TextUtils.isEmpty(callback)) {
                return;
            }

            mWebEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the worker thread, so the server fetch never blocks the bridge
                    // thread.
                    String updateList = getUpdateAppListFromServerAsJsonString(needSystemApps);

                    sendDataToCallback(callback, updateList);
                }
            });
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public float getViewHeight(String paramViewId) {
        if (!canTrustApi("getViewHeight")) {
            logToFe("you don't have permission to use the api");
            return -1f;
        }

        // getIdentifier returns 0 when no id resource has this name, and the lookup is skipped in
        // that case.
        int id = mUIContext.getResources().getIdentifier(paramViewId, "id", AppGlobals.getPkgName());
        View view = null;
        if (id != 0 && mWebView != null) {
            view = ViewUtils.findNearestViewById(mWebView.asWebView(), id);
        }
        // Pixels are divided by the display scale factor, e.g. 300 px / 3.0 = 100. The result is
        // -1 when the id name is unknown or no matching view is found near the WebView.
        return view != null ? view.getHeight() / Client.getDisplayScaleFactor() : -1;
    }

    @JavascriptInterface
    public float getViewWidth(String paramViewId) {
        if (!canTrustApi("getViewWidth")) {
            logToFe("you don't have permission to use the api");
            return -1f;
        }

        int id = mUIContext.getResources().getIdentifier(paramViewId, "id", AppGlobals.getPkgName());
        View view = null;
        if (id != 0 && mWebView != null){
            view = ViewUtils.findNearestViewById(mWebView.asWebView(), id);
        }
        return view != null ? view.getWidth() / Client.getDisplayScaleFactor() : -1;
    }

    @JavascriptInterface
    public String getWebPageConfig() {
        if (!canTrustApi("getWebPageConfig")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONObject obj = new JSONObject();
        try {
            // This is true only when both config switches are on and the host activity is
            // WebReverseAdActivity. If building the JSON fails, "{}" is returned.
            obj.put("useReverseAdCache", ClientConfig.get().useReverseAdCache
                    && ClientConfig.get().useNewReverseAdPage
                    && (mUIContext.context() instanceof WebReverseAdActivity));
        } catch (Exception e) {
            Log.i("WebEvent", "getWebPageConfig error=" + e.getMessage());
        }
        return obj.toString();
    }

    //获取webView的稳定高度，不受虚拟键和状态栏隐藏显示的影响
    @JavascriptInterface
    public float getWebViewStableHeight() {
        if (!canTrustApi("getWebViewStableHeight")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }
        // getRootWindowInsets needs API 23, so older devices get -1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //api >= 23才支持
            return -1;
        }
        if (mWebView == null) {
            return -1;
        }
        View webView = mWebView.asWebView();
        // Without root insets, the plain view height is returned.
        WindowInsets insets = mWebView.asWebView().getRootWindowInsets();
        int height = webView.getHeight();
        if (insets != null) {
            // Worked example: a view height of 2000 px with a stable top inset of 80, a system top
            // inset of 0, and stable and system bottom insets of 120 each gives 2000 + (80 - 0) -
            // 120 + 120 = 2080 px. With a scale factor of 2.75 that is about 756.4.
            height += (insets.getStableInsetTop() - insets.getSystemWindowInsetTop())
                    - insets.getStableInsetBottom() + insets.getSystemWindowInsetBottom();
        }
        return height / Client.getDisplayScaleFactor();
    }

    //获取webView的稳定宽度，不受虚拟键和状态栏隐藏显示的影响
    @JavascriptInterface
    public float getWebViewStableWidth() {
        if (!canTrustApi("getWebViewStableWidth")) {
            logToFe("you don't have permission to use the api");
            return -1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //api >= 23才支持
            return -1;
        }
        if (mWebView == null) {
            return -1;
        }
        View webView = mWebView.asWebView();
        // Without root insets, the plain view width is returned.
        WindowInsets insets = mWebView.asWebView().getRootWindowInsets();
        int width = webView.getWidth();
        if (insets != null) {
            width += (insets.getStableInsetLeft() - insets.getSystemWindowInsetLeft())
                    - insets.getStableInsetRight() + insets.getSystemWindowInsetRight();
        }
        return width / Client.getDisplayScaleFactor();
    }

    @JavascriptInterface
    public String getWebViewVisibleArea() {
        if (!canTrustApi("getWebViewVisibleArea")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        int width = 0;
        int height = 0;
        
        if (mWebView != null && mWebView.asWebView().isShown()) {
            Rect rect = new Rect();
            mWebView.asWebView().getLocalVisibleRect(rect);

            // The left and top edges are clamped at 0, so a negative rect origin does not widen
            // the result. For example, left -20 and right 300 gives a width of 300. A view that is
            // not shown reports 0 x 0.
            width = rect.right - Math.max(rect.left, 0);
            height = rect.bottom - Math.max(rect.top, 0);
        }

        Map<String, Integer> properties = new HashMap<>();
        properties.put("width", width);
        properties.put("height", height);

        JSONParser parser = JSONParser.get();
        String propertyStr = parser.objectToJSON(properties);
        if (MarketUtils.DEBUG) {
            Log.d("WebEvent", "getWebviewVisibleArea  " + propertyStr);
        }
        return propertyStr;
    }

    /**
     * Reports whether a given feature is supported
     *
     * @param featureName feature name in string
     * @return true if the feature is supported
     */
    @JavascriptInterface
    public boolean hasFeature(String featureName) {
        if (!canTrustApi("hasFeature")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // "add_shortcut" is answered from the live shortcut supervisor rather than from the static
        // feature list.
        if ("add_shortcut".equals(featureName)) {
            ShortcutSupervisor shortcutSupervisor = ShortcutSupervisorFactory.create("default");
            return shortcutSupervisor != null && shortcutSupervisor.isShortcutSupported();
        }

        return sFeatureList.contains(featureName);
    }

    /**
     * Reports whether a given feature is supported
     * @param inputJson json params, the feature name is read from "key"
     */
    @JavascriptInterface
    public void hasFeatureAsync(String inputJson) {
        doAsync(inputJson, "hasFeatureAsync",
                input -> {
                    try {
                        // A missing "key" is turned into IllegalArgumentException. The nested
                        // hasFeature call applies its own trust check.
                        String featureName = input.getString("key");
                        return String.valueOf(hasFeature(featureName));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException(e);
                    }
                });
    }

    @JavascriptInterface
    public void hideSoftInput() {
        if (!canTrustApi("hideSoftInput")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        if (mUIContext != null) {
            KeyboardUtils.hideSoftInput(mUIContext.context());
        }
    }

    /**
     * Installs the apk described by the json on the serial install executor.
     */
    @JavascriptInterface
    public void install(final String json) {
        if (!canTrustApi("install")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        startInstall(json);
    }

    private void startInstall(final String json) {
        final String pageUrl = getCurrentUrl();
        // A weak reference is used so a queued install does not keep the activity alive. The page
        // URL is read now, on the calling thread, because the page may change before the serial
        // executor reaches this job.
        final WeakReference<BaseActivity> reference = new WeakReference<BaseActivity>(
                (BaseActivity) mUIContext.context());

        // The serial install executor runs installs one at a time, in the order they were
        // submitted.
        ThreadUtils.runOnExecutor(new Runnable() {
            @Override
            public void run() {
                installOnWorkerThread(json, pageUrl, reference);
            }
        }, ThreadExecutors.EXECUTOR_SERIAL_FOR_INSTALL);
    }

    /* 根据pName安装app */
    @JavascriptInterface
    public void installByPName(final String json) {
        try {
            if (!canTrustApi("installByPName")) {
                logToFe("you don't have permission to use the api");
                return;
            }
            JSONObject paramsObject = new JSONObject(json);
            final String pName = paramsObject.optString("pName");
            // Installing by package name is allowed only for the package of the current ad app.
            if (!isSameEmiAdApp(pName)) {
                logToFe("you must use the ad appName");
                return;
            }
            // This flag is set only after the package name matched the ad app, and before the
            // install is queued.
            isEmiStartDownload = true;
            startInstall(json);
        } catch (Exception e) {
            Log.e("WebEvent", "[installByPName error]: json = " + json + " e =" + e.getMessage());
        }
    }

    @Deprecated
    @JavascriptInterface
    public void installPrefetchedApp(String json){
        if(!canTrustApi("installPrefetchedApp")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Log.i("WebEvent", "installPrefetchedApp");

        try {
            JSONObject j = new JSONObject(json);
            String pkgName = j.getString("pName");

            PrefetchedAppManager.PrefetchedApkInfo info = PrefetchedAppManager.getInstance().getPrefetchedApk(pkgName);
            if(info == null) {
                Log.e("WebEvent", "prefetched apk not found: " + pkgName);
                return;
            }
            // The local path of the prefetched apk is added to the request before it goes through
            // the common install path. An unknown package only logs and returns.
            j.put("apkPath", info.path);

            startInstall(j.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void installThirdPartyApp(String json) {
        try {
            if (!canTrustApi("installThirdPartyApp")) {
                logToFe("you don't have permission to use the api");
                return;
            }
            JSONObject jsonObject = new JSONObject(json);
            // throws when "type" is missing
            jsonObject.getString("type");
            String appId = jsonObject.optString("appId");
            String pkgName = jsonObject.getString("pName");
            // appId falls back to "" when absent, while a missing "pName" already throws. Either
            // case ends in the IllegalArgumentException below.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(pkgName)) {
                throw new IllegalArgumentException("and you must supply appId and package name");
            }
            startInstall(json);

        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
            // Every failure, including a parse error, is logged and then rethrown to the bridge
            // caller wrapped in IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    @JavascriptInterface
    public boolean intentEnable(String intentJson) {
        if (!canTrustApi("intentEnable")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        if (TextUtils.isEmpty(intentJson)) {
            return false;
        }
        Intent intent = null;
        try {
            JSONObject intentObj = new JSONObject(intentJson);
            String action = intentObj.optString("action", "");
            if (!TextUtils.isEmpty(action)) {
                intent = new Intent(action);
            }
            String componentName = intentObj.optString("componentName", "");
            String packageName = intentObj.optString("packageName", "");
            // A component is set only when both package and class names are non-empty. An action
            // alone is enough to build the intent.
            if (!TextUtils.isEmpty(componentName) && !TextUtils.isEmpty(packageName)) {
                if (intent == null) {
                    intent = new Intent();
                }
                intent.setComponent(new ComponentName(packageName, componentName));
            }
            if (intent != null) {
                // Only an activity that both resolves and is exported counts. An intent with no
                // action and no complete package/component pair is never built, so the result is
                // false.
                ActivityInfo activityInfo = intent.resolveActivityInfo(AppGlobals.getPackageManager(), 0);
                if (activityInfo != null && activityInfo.exported) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.i("WebEvent", "intentEnable error intentJson=" + intentJson);
        }
        return false;
    }

    @Deprecated
    @JavascriptInterface
    public void interceptSlideEvent() {
        if (!canTrustApi("interceptSlideEvent")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mTouchInterceptorReference == null) {
                    return;
                }
                ITouchInterceptor touchInterceptor = mTouchInterceptorReference.get();
                if (touchInterceptor != null) {
                    touchInterceptor.startIntercept(3);
                }
            }
        });
    }

    @JavascriptInterface
    public String interceptSlideEventV2(String jsonData) throws JSONException {
        if (!canTrustApi("interceptSlideEventV2")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        final JSONObject input = new JSONObject(jsonData);
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is reported back, not even to the callback, once the WebView reference
                // is null.
                if (mWebView == null) {
                    return;
                }
                boolean isSuspended = false;
                if (mTouchInterceptorReference != null) {
                    ITouchInterceptor touchInterceptor = mTouchInterceptorReference.get();

                    if (touchInterceptor != null) {
                        // When "direction" is absent it defaults to 3, the same value the
                        // deprecated interceptSlideEvent always passes. The result is false if
                        // there is no interceptor.
                        isSuspended = touchInterceptor.startIntercept(input.optInt("direction", 3));
                    }
                }


                String callBack = input.optString("callBack");
                if (!TextUtils.isEmpty(callBack)) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("result", isSuspended);
                        sendDataToCallback(callBack, result.toString());
                    } catch (JSONException e) {
                        Log.e("WebEvent", e.getMessage(), e);
                    }
                }
            }
        });
        // This returns an empty JSON object at once, before the main-thread work has run. The real
        // result reaches the page only through the callback, and only if one was given.
        return new JSONObject().toString();
    }

    @JavascriptInterface
    public void isAsyncSupportShare(String json) {
        if (!canTrustApi("isAsyncSupportShare")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        final WeakReference<BaseActivity> reference = new WeakReference<BaseActivity>((BaseActivity) mUIContext.context());
        ThreadUtils.runInAsyncTask(() -> {
            final BaseActivity activity = reference.get();
            // The activity may be gone by the time the task runs. In that case no callback is
            // sent.
            if (!ActivityMonitor.isActive(activity)) {
                return;
            }

            try {
                JSONObject paramsObject = new JSONObject(json);
                int flag = paramsObject.optInt("flag", -1);
                String callBack = paramsObject.optString("callBack");
                // A missing flag defaults to -1. That, zero, or a missing callback only logs, and
                // the page gets no reply.
                if (flag <= 0 || TextUtils.isEmpty(callBack)) {
                    Log.i("WebEvent", "unsupported flag : " + flag + " , callBack :" + callBack);
                    return;
                }
                sendDataToCallback(callBack, String.valueOf(ShareController.isShareAvailable(activity, flag)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public boolean isBlankPageUseCache() {
        if (!canTrustApi("isBlankPageUseCache")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return ExperimentManager.isBlankPageUseCache();
    }

    @JavascriptInterface
    public boolean isCurrentInZonePage() {
        if (!canTrustApi("isCurrentInZonePage")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        PageConfig pageConfig = mUIContext.getPageConfig();

        return pageConfig != null && pageConfig instanceof ZoneConfig;
    }

    @JavascriptInterface
    public boolean isHideNotchEnabled() {
        if (!canTrustApi("isHideNotchEnabled")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return Client.isNotchScreen() && SettingsCompat.isHideNotchEnabled();
    }

    @JavascriptInterface
    public boolean isLandingActivity() {
        if (!canTrustApi("isLandingActivity")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return mUIContext.context().getLandingPageInfo().isLandingActivity();
    }

    @JavascriptInterface
    public boolean isLogin() {
        if (!canTrustApi("isLogin")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return LoginManager.getManager().isUserLogin();
    }

    @JavascriptInterface
    public boolean isMiuiLite() {
        if (!canTrustApi("isMiuiLite")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return DeviceUtils.isMiuiLite();
    }

    public boolean isNeedVerifyPName() {
        return needVerifyPName;
    }

    @JavascriptInterface
    public boolean isNightMode() {
        return Client.isNightMode();
    }

    @JavascriptInterface
    public boolean isNotificationBlocked() {
        if (!canTrustApi("isNotificationBlocked")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return NotificationRecallController.isNotificationBlocked();
    }

    @JavascriptInterface
    public boolean isNotificationEnabled() {
        if (!canTrustApi("isNotificationEnabled")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        // null is passed as the argument here.
        return NotificationUtils.isNotificationEnabled(null);
    }

    @JavascriptInterface
    public boolean isShortcutExist(String shortcutId) {
        if (!canTrustApi("isShortcutExist")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        ShortcutSupervisor shortcutSupervisor = ShortcutSupervisorFactory.create("default");
        return shortcutSupervisor != null && shortcutSupervisor.isShortcutExist(shortcutId);
    }

    @JavascriptInterface
    public boolean isShowUpdateStatus() {
        if (!canTrustApi("isShowUpdateStatus")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return SettingsUtils.getIsShowUpdateStatus();
    }

    @JavascriptInterface
    public boolean isSoftInputVisible() {
        if (!canTrustApi("isSoftInputVisible")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return mUIContext != null && KeyboardUtils.isSoftInputVisible(mUIContext.context());
    }

    @JavascriptInterface
    public boolean isSupportMarketDownload() {
        if (!canTrustApi("isSupportMarketDownload")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return Client.useSelfDownload();
    }

    @Deprecated
    @JavascriptInterface
    public boolean isSupportShare(int flag) {
        // Trust is checked under the "isShareAvailable" key, not under this method's own name.
        if (!canTrustApi("isShareAvailable")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return ShareController.isShareAvailable(mUIContext.context(), flag);
    }

    @JavascriptInterface
    public boolean isSystemLogin() {
        if (!canTrustApi("isSystemLogin")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return LoginManager.getManager().hasSystemAccount();
    }

    @JavascriptInterface
    public boolean isTabActivity() {
        if (!canTrustApi("isTabActivity")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        return mUIContext.context().isTabActivity();
    }

    // 判断是否可以通过此deeplink唤起App
    @JavascriptInterface
    public boolean isUrlValid(String url, boolean onlyIntent) {
        // Trust is checked under the "getLocalAppInfo" key, not under this method's own name.
        if (!canTrustApi("getLocalAppInfo")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // intent方式跳转时，不进行此校验
        if (!onlyIntent && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))) {
            return true;
        }

        final Intent intent = MarketUtils.parseUrlIntoIntent(url);
        if (intent == null) { // 协议错误
            return false;
        }

        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which are the ones an implicit startActivity can reach.
        return PkgUtils.queryActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
