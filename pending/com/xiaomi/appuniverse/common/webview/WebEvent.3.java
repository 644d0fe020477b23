package com.xiaomi.appuniverse.common.webview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.Lifecycle;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.BaseDownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState;
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisor;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisorFactory;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PointsData;
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.data.DownloadAuthManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.DownloadInstallResult;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.reverse_ad.data.manager.WebReverseAdDataManagerWrapper;
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.ui.JoinActivity;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebEvent {

    private String mLoginCallbackUrl;
    private String mLoginErrorCallbackUrl;
    private SensorCallback mSensorCallback;

    private Map<String, Object> params = new NonNullMap<>(new HashMap<>());
    private Map<String, Object> mapOfAppInfo = new NonNullMap<>(new HashMap<>());

    private IWebView mWebView;
    private UIContext<BaseActivity> mUIContext;
    private String mLoginStateCallbackUrl = null; // null means web don't use or need listen login state change.

    /**
     * Parses the page's launch request into intent extras and starts the activity. Malformed json
     * is logged and rethrown as an unchecked IllegalArgumentException, so nothing is started.
     */
    private void loadPageInner(Intent intent, String json, String fromUrl) {
        String url;
        String title;
        int ld;
        String ref;
        int refPosition;
        JSONObject extraParamsJo;
        JSONObject cacheItemJo;
        int flags;
        boolean showLoading;
        String statusBarStyle;
        String navigationBarStyle;
        String actionBarStyle;
        String startFrom;
        boolean ignoreDefaultIntentFlag;
        int offsetX;
        int offsetY;
        try {
            JSONObject jo = new JSONObject(json);
            url = jo.optString("url");
            title = jo.optString("title");
            // -1 selects the default branch in startInnerActivity, which starts with no
            // animations.
            ld = jo.optInt("type", -1);
            ref = jo.optString("ref");
            refPosition = jo.optInt("refPosition");
            extraParamsJo = jo.optJSONObject("extra_params");
            cacheItemJo = jo.optJSONObject("cacheItem");
            // -1 keeps whatever flags the intent already has; any other value replaces all of
            // them.
            flags = jo.optInt("launchMode", -1);
            showLoading = jo.optBoolean("showLoading", false);
            offsetX = jo.optInt("offsetX", 0);
            offsetY = jo.optInt("offsetY", 0);
            statusBarStyle = jo.optString("statusBarStyle");
            navigationBarStyle = jo.optString("navigationBarStyle");
            actionBarStyle = jo.optString("actionBarStyle");
            startFrom = jo.optString("startFrom");
            ignoreDefaultIntentFlag = jo.optBoolean("ignoreDefaultIntentFlag");
        } catch (JSONException e) {
            Log.e("WebEvent", "[loadPage] : get input failed : " + e.toString() + "\njson : " + json, e);
            throw new IllegalArgumentException(e);
        }

        // Runs before the other extras so the cacheItem and extra_query_params extras are in place
        // when the intent is amended and started.
        parseOneTrackParamsAndTransmit(intent, cacheItemJo, extraParamsJo);

        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("title", title);
            intent.putExtra(":miui:starting_window_label", title);
        }
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(UriUtils.getStringParameter(url, "tag"))) {
            // indicate current tab operation is triggered by web
            intent.putExtra("tabChangeFromWeb", true);
        }
        // These are always written, even as empty strings when the keys are absent from json.
        intent.putExtra("statusBarStyle", statusBarStyle);
        intent.putExtra("navigationBarStyle", navigationBarStyle);
        intent.putExtra("actionBarStyle", actionBarStyle);
        intent.putExtra("showLoading", showLoading);
        intent.putExtra("offsetX", offsetX);
        intent.putExtra("offsetY", offsetY);
        intent.putExtra("ignoreDefaultIntentFlag", ignoreDefaultIntentFlag);

        if (!TextUtils.isEmpty(ref)) {
            intent.putExtra("ref", ref);
            intent.putExtra("refPosition", refPosition);
        }

        if (!TextUtils.isEmpty(startFrom)) {
            intent.putExtra("startFrom", startFrom);
        }

        if (flags != -1) {
            intent.setFlags(flags);
        }

        // Must run after every extra is set and before the start, so the amended intent is the one
        // launched.
        WebViewUtils.amendIntentToDisableAutoInstallIfNotPriviledged(intent, getCurrentUrl());
        startInnerActivity(intent, ld, json, url, fromUrl);
    }

    private void logExceptionToFe(String info, Exception e, String data) {
        String log = info + " " + e.toString() + "\n" + data;
        Log.e("WebEvent", log, e);
        sendDataToCallback("console.log", log);
    }

    private void logToFe(String data) {
        Log.i("WebEvent", data);
        sendDataToCallback("console.log", data);
    }

    /**
     * Replaces every occurrence of "mimarket" anywhere in the url, not only the scheme.
     */
    private String mockExploreMarketDp(String url) {
        return url.replace("mimarket", "miappuniverse");
    }

    /**
     * True only when every check passes: a WebReverseAdActivity, interception enabled in config, a
     * path ending in "shopping/product", and a match with a pre-request.
     */
    private boolean onInterceptShoppingProductRequest(String url, Map<String, String> reqHeaders) {
        if (!(mUIContext.context() instanceof WebReverseAdActivity)) {
            return false;
        }
        if (!ClientConfig.get().needInterceptReverseAdShoppingRequest) {
            return false;
        }
        if (TextUtils.isEmpty(url) || !url.contains("shopping/product")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // Any presence of this parameter, even with an empty value, leaves the request alone.
        if (uri.getQueryParameter("intercept_shopping_q") != null) {
            return false;
        }
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path) && path.endsWith("shopping/product")) {
            WebReverseAdDataManagerWrapper reverseAdDataManager = ((WebReverseAdActivity) mUIContext.context()).getReverseAdDataManager();
            if (reverseAdDataManager != null) {
                return reverseAdDataManager.getShoppingReverseAdDataManager().isMatchPreRequest(uri, reqHeaders);
            }
        }
        return false;
    }

    /**
     * The iconUrl is always overwritten with "iconStamp", which becomes an empty string when the
     * key is absent. The returned instance comes from cacheOrUpdate, not the freshly parsed one.
     */
    private AppInfo parseAppInfo(JSONObject jo) {
        AppInfo appInfo = DataParser.parseAppInfo(jo, null);
        if (appInfo != null) {
            appInfo.iconUrl = jo.optString("iconStamp");
            return AppInfo.cacheOrUpdate(appInfo);
        }
        return null;
    }

    /**
     * A null or empty input gives an empty object instead of a JSONException.
     */
    private JSONObject parseInputJson(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return CollectionUtils.emptyJSON();
        }
        return new JSONObject(json);
    }

    /**
     * The source's oneTrackParams travel inside extra_query_params under one nested key. Without
     * extra_params, a new object is built that carries only that key.
     */
    private void parseOneTrackParamsAndTransmit(Intent intent, JSONObject cacheItemJo, JSONObject extraParamsJo) {
        try {
            JSONObject sourceOneTrackParams = null;
            if (cacheItemJo != null) {
                intent.putExtra("cacheItem", cacheItemJo.toString());
                sourceOneTrackParams = cacheItemJo.optJSONObject("oneTrackParams");
            }
            if (extraParamsJo != null) {
                if (sourceOneTrackParams != null) {
                    extraParamsJo.put("oneTrackParam_sourceOneTrackParams", sourceOneTrackParams);
                }
                // Must run before the object is serialized, because it removes the from-ref keys
                // so they are not forwarded.
                recordFromRefData(extraParamsJo);
                intent.putExtra("extra_query_params", extraParamsJo.toString());
            } else if (sourceOneTrackParams != null) {
                JSONObject sourceOneTrack = new JSONObject();
                sourceOneTrack.put("oneTrackParam_sourceOneTrackParams", sourceOneTrackParams);
                intent.putExtra("extra_query_params", sourceOneTrack.toString());
            }
        } catch (JSONException e) {
            Log.e("WebEvent", "[loadPage] : get input failed : " + e.toString() + "\ncacheItem : " + cacheItemJo, e);
        }
    }

    private void recordFromRefData(JSONObject extraParamsJo) {
        // remove() returns the old value, so each key is read and dropped from the forwarded
        // params in one step.
        Object fromRef = extraParamsJo.remove("fromRef");
        Object fromSubRef = extraParamsJo.remove("fromSubRef");
        if (fromRef != null && fromSubRef != null) {
            FromDataManager.recordFromData(fromRef.toString(), fromSubRef.toString());
        } else if (fromRef != null) {
            FromDataManager.recordFromRef(fromRef.toString());
        } else if (fromSubRef != null) {
            FromDataManager.recordFromSubRef(fromSubRef.toString());
        }
    }

    private void recordSubscribeInner(JSONObject jsonObject) {
        Log.i("WebEvent", "recordSubscribeInner: " + jsonObject);
        // Dialog params and click state are stored even when the package list below turns out to
        // be empty.
        SubscribeAppManager.getManager().setDialogParamsAndClickState(jsonObject);

        JSONArray packageNameList = jsonObject.optJSONArray("packageNameList");
        if (packageNameList == null || packageNameList.length() == 0) {
            Log.e("WebEvent", "json error: packageNames is null or empty");
            return;
        }
        MineViewState.Companion.recordSubscribe(packageNameList.length());

        for (int i = 0; i != packageNameList.length(); ++i) {
            SubscribeAppManager.getManager().updateSubscribeStatus(packageNameList.optString(i), 1);
        }

        final String subscribeTextStyle = jsonObject.optString("subscribeTextStyle"); // "1": follow text
        // elapsedRealtime restarts at boot, so this value can only be compared within the same
        // boot.
        PrefUtils.setLong("last_subscribe_game_time", // record last subscribe time
                SystemClock.elapsedRealtime());
        // When the key is absent, the success UI is shown.
        final boolean showSuccess = jsonObject.optBoolean("showSuccess", true);
        // The success UI must run on the main thread. It needs the context to be an Activity.
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SubscribeAppManager.getManager().handleSubScribeSuccess(
                        (Activity) mUIContext.context(), isFollowTextType(subscribeTextStyle), null, showSuccess);
            }

            private boolean isFollowTextType(String subscribeTextStyle) {
                return TextUtils.equals(subscribeTextStyle, "1");
            }
        });
    }

    private void removeVisibleDownloadTaskSync() {
        List<DownloadInstallInfo> tasks = DownloadInstallInfo.getAll();
        if (tasks.isEmpty()) {
            return;
        }

        for (BaseDownloadInstallInfo baseInfo : tasks) {
            // Re-reads each task by package name, so it acts on the current record and skips tasks
            // already gone.
            DownloadInstallInfo info = DownloadInstallInfo.get(baseInfo.packageName);
            if (info != null && info.canDelete()) {
                // A task still processing is cancelled through TaskManager. A stopped one is
                // removed synchronously.
                if (TaskManager.get().isProcessing(baseInfo.packageName)) {
                    TaskManager.get().cancel(baseInfo.packageName, 1);
                } else {
                    DownloadInstallManager.getManager().removeFailedTaskSync(info);
                }
            }
        }
    }

    private void requestShoppingProduct(WebEvent webEvent, String url, String data, Map<String, String> reqHeaders) {
        BaseActivity activity = mUIContext.context();
        if (activity instanceof WebReverseAdActivity) {
            WebReverseAdDataManagerWrapper reverseAdDataManager = ((WebReverseAdActivity) activity).getReverseAdDataManager();
            if (reverseAdDataManager != null) {
                reverseAdDataManager.getShoppingReverseAdDataManager().requestProductInfo(webEvent, url, data, reqHeaders);
            }
        }
    }

    /**
     * Drops the old page's sensor callback so a newly loaded page does not receive its events.
     */
    private void resetListenersForLoadingNewPage() {
        mSensorCallback = null;
    }

    private void sendLoginDataToCallback(boolean success, String id, int errorCode) {
        // Cookies are reloaded on both success and failure, before any callback check.
        WebCookieHelper.getInstance().initCookies(); // reload cookies after login
        JSONObject jo = new JSONObject();
        try {
            if (success) {
                // Without a registered callback, nothing is sent and both callback urls stay as
                // they are.
                if (TextUtils.isEmpty(mLoginCallbackUrl)) {
                    return;
                }
                jo.put("id", id);
                sendDataToCallback(mLoginCallbackUrl, jo.toString());
            } else {
                if (TextUtils.isEmpty(mLoginErrorCallbackUrl)) {
                    return;
                }
                jo.put("errorCode", errorCode);
                sendDataToCallback(mLoginErrorCallbackUrl, jo.toString());
            }
        } catch (JSONException e) {
            Log.e("WebEvent", "login failed", e);
            return;
        }

        // Both urls are cleared only after a callback was sent, so each registration fires at most
        // once.
        mLoginCallbackUrl = null;
        mLoginErrorCallbackUrl = null;
    }

    private void sendLoginStateToCallback(String userId, int loginState) {
        Log.d("WebEvent", "login state changed... userId=" + userId + ",state=" + loginState);
        // Null means the page never asked for login state changes.
        if (TextUtils.isEmpty(mLoginStateCallbackUrl)) {
            return; // web has not registered a login state callback
        }
        String newUserDataStr = generateLoginStateResult(userId, loginState);
        if (!TextUtils.isEmpty(newUserDataStr)) {
            sendDataToCallback(mLoginStateCallbackUrl, newUserDataStr);
        }
    }

    /**
     * Case 2 keeps the default enter (appear) and post-exit (disappear) animations and changes
     * only exit and post-enter.
     */
    private void startInnerActivity(Intent intent, int ld, String json, String url, String fromUrl) {
        int type = ld;
        // type selects the set of enter/exit animations, -1 means none
        int enterAnim = R.anim.appear;
        int exitAnim = R.anim.stay;
        int postExitAnim = R.anim.disappear;
        int postEnterAnim = -1;
        switch (type) {
            case 0:
                enterAnim = R.anim.empty;
                exitAnim = R.anim.empty;
                postExitAnim = R.anim.empty;
                postEnterAnim = R.anim.empty;
                break;
            case 1:
                enterAnim = R.anim.push_up_in;
                exitAnim = R.anim.fade_out;
                postExitAnim = R.anim.push_down_out;
                postEnterAnim = R.anim.fade_in;
                break;
            case 2:
                exitAnim = R.anim.disappear;
                postEnterAnim = R.anim.appear;
                break;
            case 3:
                enterAnim = R.anim.activity_open_enter;
                exitAnim = R.anim.activity_open_exit;
                postExitAnim = R.anim.activity_close_exit;
                postEnterAnim = R.anim.activity_close_enter;
                break;
            case 4:
                enterAnim = R.anim.dialog_scale_up;
                postExitAnim = R.anim.dialog_scale_down;
                postEnterAnim = R.anim.stay;
                break;
            default:
                enterAnim = -1;
                exitAnim = -1;
                postExitAnim = -1;
                postEnterAnim = -1;
                break;
        }
        // Post animations go into the intent only when set. For -1 the started activity gets no
        // extra.
        if (postEnterAnim != -1) {
            intent.putExtra("post_enter_anim", postEnterAnim);
        }
        if (postExitAnim != -1) {
            intent.putExtra("post_exit_anim", postExitAnim);
        }
        JoinActivity.tryUpdateIntentForInner(intent);
        // Recorded before the lifecycle check, so a launch is recorded even when the start is
        // skipped.
        tryRecordAppFirstLaunch(json, url, intent);
        BaseActivity activity = mUIContext.context();
        // Starting is skipped unless the host activity is at least STARTED. The skip is logged to
        // the page console.
        if (activity != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            MarketUtils.startActivityWithAnim(activity, intent, enterAnim, exitAnim);
            OneTrackRequestUtil.trackJsInterfaceMethodRequest(intent, getCurrentUrl(), fromUrl, true);
        } else {
            String intentDesc = intent.toString();
            logToFe("loadPageInner: the activity isn't onStart  -> don't startActivity: " + intentDesc);
            Log.i("WebEvent", "loadPageInner: activity isn't onStart  -> don't startActivity: " + intentDesc);
        }
    }

    private void trackLaunchAppEvent(AppInfo appInfo, RefInfo refInfo, Boolean isTopApp, int source) {
        DownloadButtonTrackUtils.onAdClickOpenAnalyticTrack(source, refInfo, appInfo, isTopApp);
    }

    /**
     * Only the first resolved target is used. Launches of this app itself are not recorded.
     */
    private void tryRecordAppFirstLaunch(String json, String url, Intent intent) {
        List<ResolveInfo> infoList = PkgUtils.queryActivities(intent);
        if (infoList.isEmpty()) {
            return;
        }
        if (infoList.size() > 1) {
            Log.e("WebEvent", "app launch has more than 1 target");
        }
        ResolveInfo resolveInfo = infoList.get(0);
        String targetPkg = resolveInfo.activityInfo.packageName;
        if (AppGlobals.getPkgName().equals(targetPkg)) {
            return; // ignore self
        }
        // parse url & json to get refInfo
        String ref = "market_default";
        int refPosition = -1;
        String extraParams = null;
        String jsonExtraParams = null;
        // The url's query values override the defaults. If the url has no "ref", ref becomes null.
        // A non-numeric refPosition leaves the rest of the url unread.
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                ref = uri.getQueryParameter("ref");
                String refPosStr = uri.getQueryParameter("refPosition");
                if (!TextUtils.isEmpty(refPosStr)) {
                    refPosition = Integer.parseInt(refPosStr);
                }
                extraParams = uri.getQueryParameter("extra_params");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // Values in json override those from the url. Each key falls back to the url value
            // when it is absent.
            ref = jsonObject.optString("ref", ref);
            refPosition = jsonObject.optInt("refPosition", refPosition);
            jsonExtraParams = jsonObject.optString("extra_params");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RefInfo refInfo = new RefInfo(ref, refPosition, extraParams);
        refInfo.addParamsFromJSON(jsonExtraParams);
        AppActiveStatService.recordAppLaunch(targetPkg, refInfo);
    }

    public void addAppComplianceInfo(Map<String, Object> info) {
        mapOfAppInfo.putAll(info);
    }

    @JavascriptInterface
    public void addAppPoints(String pointsJson) {
        if (!canTrustApi("addPoints")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        if (mWebView == null) {
            return;
        }
        JSONParser parser = JSONParser.get();
        PointsData info = parser.fromJSON(pointsJson, PointsData.class);
        if (info != null) {
            // Converts the icon position from WebView coordinates to window coordinates. For
            // example, x=10, y=20 in a WebView at (0, 300) gives (10, 320).
            int[] location = new int[2];
            mWebView.asWebView().getLocationInWindow(location);
            info.getIconSpec().setX(info.getIconSpec().getX() + location[0]);
            info.getIconSpec().setY(info.getIconSpec().getY() + location[1]);
            EventBusWrapper.post(info);
        }
    }

    @JavascriptInterface
    public void addDownloadCount(int count) {
        if (!canTrustApi("addDownloadCount")) {
            logToFe("you don't have permission to use the api");
            return;
        }
    }

    public void addPageParam(String key, Object value) {
        params.put(key, value);
    }

    public void addPageParams(Map<String, Object> newParams) {
        params.putAll(newParams);
    }

    @JavascriptInterface
    public boolean addShortcut(String json) {
        if (json == null) {
            return false;
        }
        if (!canTrustApi("addShortcut")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // Only the logged copy has the bitmap data cut. The supervisor still receives the full
        // json.
        String newJson = json.replaceAll("\"iconBitmap\":\"[^\"]*", "\"iconBitmap\":\"...");
        Log.i("WebEvent", "addShortcut " + newJson);

        ShortcutSupervisor supervisor = ShortcutSupervisorFactory.create("default");
        if (supervisor != null) {
            return supervisor.addShortcut(json);
        }
        return false;
    }

    @JavascriptInterface
    public boolean allowDownloadDirectly(String json) {
        if (!canTrustApi("allowDownloadDirectly")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        // A missing clientId throws and is caught, so the call returns false. Returns true only
        // when every check passes, and then no result is sent.
        try {
            JSONObject jo = new JSONObject(json);
            String clientId = jo.getString("clientId");
            String pname = jo.optString("pName");
            String appId = jo.optString("appId");
            // With no version given, an installed app blocks only if its versionCode equals
            // Integer.MAX_VALUE.
            int version = jo.optInt("version", Integer.MAX_VALUE);
            int grantCode = jo.optInt("grantCode", 0);
            boolean allow = DownloadAuthManager.getManager().allowDownload(clientId, grantCode);
            String calling = mUIContext.getCallingPackage();
            if (!allow) {
                // Result codes used here: -4 download not allowed, -1 already downloading or
                // installing, -5 installed version is at least the requested one.
                DownloadInstallResult.create(appId, pname, calling, -4).send();
                return false;
            } else {
                AppInfo appInfo = AppInfo.get(appId);
                if (appInfo != null && InstallChecker.isDownloadingOrInstallingWithDepen(appInfo)) {
                    DownloadInstallResult.create(appId, pname, calling, -1).send();
                    return false;
                }
                LocalAppInfo localAppInfo = LocalAppManager.getManager().getLocalAppInfo(pname, true);
                if (localAppInfo != null && localAppInfo.versionCode >= version) {
                    DownloadInstallResult.create(appId, pname, calling, -5).send();
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("WebEvent", e.getMessage(), e);
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean allowUniversalAccessFromFileURLs() {
        if (!canTrustApi("allowUniversalAccessFromFileURLs")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        // Release builds always return false, whatever the flag says.
        if (!MarketUtils.DEBUG) {
            return false;
        }
        return MarketUtils.DEBUG_ALLOW_UNIVERSAL_ACCESS_FROM_FILE_URLS;
    }

    @JavascriptInterface
    public void back() throws Exception {
        finish();
    }

    @JavascriptInterface
    public String callFunc(String clientId, String data) throws JSONException {
        if (!canTrustApi("callFunc")) {
            logToFe("you don't have permission to use the api");
            // An empty string means refused or no WebView. An empty JSON string means the call was
            // dispatched.
            return "";
        }
        if (mWebView == null) {
            return "";
        }
        WebEventManager.callFunc(mWebView.asWebView(), clientId, data);

        return JSONUtils.EMPTY_JSON_STRING;
    }

    @JavascriptInterface
    public boolean cancelInstall(String data, String callingPackage) {
        if (!canTrustApi("cancelInstall")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        // data is used as the package name of the task.
        DownloadInstallInfo taskInfo = DownloadInstallInfo.get(data);
        if (taskInfo == null) {
            return false;
        }
        // Cancels with reason 9 and reports -8 to the calling package, only when a task exists.
        DownloadInstallManager.getManager().cancel(data, 9);
        DownloadInstallResult.create(taskInfo.appId, data, callingPackage, -8).send();
        return true;
    }
}
