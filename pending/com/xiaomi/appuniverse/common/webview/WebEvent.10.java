package com.xiaomi.appuniverse.common.webview;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisor;
import com.xiaomi.appuniverse.common.game_controller.shortcut.ShortcutSupervisorFactory;
import com.xiaomi.appuniverse.common.network.connection.TrustZoneSignHelper;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.SignatureUtil;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.FavoriteUpdateListener;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.reverse_ad.page.WebReverseAdActivity;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.ILoading;
import com.xiaomi.appuniverse.ui.IWebLoading;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.LocalAppController;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.permission.PermissionActivity;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.market.business_ui.chat.ChatHelper;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class WebEvent {

    private String mGetDownloadingCountCallback;
    private Set<String> viewStatusCallbacks = new HashSet<>();
    private Set<String> pageVisibleCallbacks = new HashSet<>();

    private RefInfo emiRefInfo;
    private AppInfo emiAppInfo;

    private UIContext<BaseActivity> mUIContext;

    private IWebView mWebView;

    private AppStatusCallbacks mAppStatusCallback;

    private AppUpdateCallbacks mAppUpdateListener;

    public static class WeakWebEvent extends WeakReference<WebEvent> {

        public WeakWebEvent(WebEvent webEvent) {
            super(webEvent);
        }

        void callJsFunc(String function, String data) {
            WebEvent webEvent = get();
            if (webEvent != null && webEvent.mWebView != null) {
                webEvent.mWebView.callJsFunc(function, data, null);
            }
        }
        public void sendDataToCallback(String callback, String data) {
            WebEvent webEvent = get();
            if (webEvent != null) {
                webEvent.sendDataToCallback(callback, data);
            }
        }
    }


    private static class AbsWeakWebEventCallback {
        protected WeakWebEvent weakWebEvent;
        protected String callback;

        public AbsWeakWebEventCallback(WebEvent webEvent, String callback) {
            this.weakWebEvent = new WeakWebEvent(webEvent);
            this.callback = callback;
        }
    }

    private static class AppFavoriteCallback extends AbsWeakWebEventCallback implements FavoriteUpdateListener {
        public AppFavoriteCallback(WebEvent webEvent, String callback) {
            super(webEvent, callback);
        }

        @Override
        public void onFavoriteChanged(boolean isFavorite) {
            weakWebEvent.sendDataToCallback(callback, String.valueOf(isFavorite));
        }
    }

    private static class SensorCallback extends AbsWeakWebEventCallback implements SensorEventListener {

        public SensorCallback(WebEvent webEvent, String callback) {
            super(webEvent, callback);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            final float x = values[0];
            final float y = values[1];
            final float z = values[2];
            if (Math.abs(x) > 10 || Math.abs(y) > 10 || Math.abs(z) > 10) {
                Log.d("WebEvent", "x轴加速度: %f, y轴加速度: %f, z轴加速度: %f", x, y, z);
                JSONObject data = new JSONObject();
                try {
                    data.put("accX", x);
                    data.put("accY", y);
                    data.put("accZ", z);
                    weakWebEvent.sendDataToCallback(callback, data.toString());
                } catch (JSONException e) {
                    Log.e("WebEvent", e.getMessage(), e);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    @Deprecated
    @JavascriptInterface
    public String signature(String url) {
        if (!canTrustApi("signature")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        String signedUrl = SignatureUtil.getSignituredUrl(url);
        return signedUrl != null ? signedUrl : url;
    }

    @JavascriptInterface
    public String signatureV2(String json) throws JSONException {
        if (!canTrustApi("signatureV2")) {
            logToFe("you don't have permission to use the api");
            return "";
        }
        JSONObject jsonObject = new JSONObject(json);
        String url = jsonObject.getString("url");
        boolean tzSign = jsonObject.optBoolean("tzSign");

        int errorCode = 0;
        String signedUrl = SignatureUtil.getSignituredUrl(url);
        if (tzSign) {
            TrustZoneSignHelper.Token token = TrustZoneSignHelper.acquireToken();
            if (token == null) {
                errorCode = -1;
            } else {
                signedUrl = UriUtils.appendParameter2(signedUrl, "tzSign", token.getSign(), false);
                signedUrl = UriUtils.appendParameter2(signedUrl, "tzNonce", Long.valueOf(token.getCreateTime()), false);
            }
        }
        JSONUtils.TypeSafeJSON signatureResult = JSONUtils.newTypeSafeJson();
        signatureResult.put("url", signedUrl);
        signatureResult.put("errorCode", errorCode);

        return signatureResult.toString();
    }

    /**
     * 显示loading组件
     * @param json {timeout}
     */
    @JavascriptInterface
    public void startLoading(final String json) {
        if (!canTrustApi("startLoading")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView instanceof ILoading) {
                    int timeout = 0;
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject object = new JSONObject(json);
                            timeout = object.optInt("timeout");
                        } catch (JSONException e) {
                        }
                    }
                    Log.i("WebEvent", "startLoading");
                    ((ILoading) mWebView).startLoadingView(timeout);
                }
            }
        });
    }

    /**
     * 打开小米账户页面
     */
    @JavascriptInterface
    public void startMiAccountActivity() {
        if (!canTrustApi("startMiAccountActivity")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.xiaomi.account", "com.xiaomi.account.ui.AccountSettingsActivity"));
            mUIContext.startActivity(intent);
        } catch (Exception e) {
            Log.e("WebEvent", "startMiAccountActivity error " + e.getMessage());
        }
    }

    /**
     * 关闭loading；url 为空时用 callBack 拼成 "javascript:callBack()"
     *
     * @param json: {url, errorCode, callBack}
     */
    @JavascriptInterface
    public void stopLoading(final String json) {
        if (!canTrustApi("stopLoading")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        MarketApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView instanceof IWebLoading && ActivityMonitor.isActive(mUIContext.context())) {
                    int errorCode = 0;
                    String url = null;
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            JSONObject object = new JSONObject(json);
                            url = object.optString("url");
                            if (TextUtils.isEmpty(url)) {
                                String callback = object.optString("callBack");
                                if (!TextUtils.isEmpty(callback)) {
                                    url = "javascript:" + callback + "()";
                                }
                            }
                            errorCode = object.optInt("errorCode");
                        } catch (JSONException e) {
                        }
                    }
                    Log.i("WebEvent", "stopLoading: " + errorCode);
                    if (mWebView != null) {
                        ((IWebLoading) mWebView).stopLoading(errorCode, url);
                    }
                }
            }
        });
    }

    /**
     * H5页面直接发送点击埋点事件
     * @param json: {pName}
     */
    @JavascriptInterface
    public boolean trackClickByPName(String json) {
        if (!canTrustApi("trackClickByPName")) {
            logToFe("you don't have permission to use the api");
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String pName = jsonObject.optString("pName");
            if (!isSameEmiAdApp(pName)) {
                logToFe("you must use the ad appName");
                return false;
            }

            if (emiRefInfo != null && emiAppInfo != null) {
                // set button_word for OneTrack
                String buttonWord = OneTrackAnalyticUtils.getButtonWord(emiAppInfo.packageName);
                emiRefInfo.addLocalOneTrackParams("button_word", buttonWord);

                DownloadButtonTrackUtils.DownloadTrack.trackClickByOneTrack(emiRefInfo, null);
                return true;
            }
        } catch (Exception e) {
            Log.e("WebEvent", "[trackClickByPName error]: json = " + json + " e =" + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * 取消订阅注册应用状态监听。应用状态监听用于获取应用是否被安装或者卸载，当安装或者卸载应用后会收到通知。
     * 当注销该监听后，应用状态发生变化将不再收到通知。
     * @param json:{ callBack: registerAppStatus()传入callBack参数 }
     */
    @JavascriptInterface
    public void unregisterAppStatus(String json) throws Exception {
        if (!canTrustApi("unregisterAppStatus")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        String callBack = jsonObject.getString("callBack");
        mAppStatusCallback.unregister(callBack);
    }

    /**
     * 取消订阅应用更新事件，传递registerAppUpdate()传入的callback
     * @param json: {callBack:registerAppUpdate()传入callBack参数}
     */
    @JavascriptInterface
    public void unregisterAppUpdate(String json) throws Exception {
        if (!canTrustApi("unregisterAppUpdate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        JSONObject jsonObject = new JSONObject(json);
        String callBack = jsonObject.getString("callBack");
        mAppUpdateListener.unregister(callBack);
    }

    /**
     * 取消订阅事件，其中registerEventCallback命令与unregisterEventCallback命令需要对应。
     * @param json：{eventName, callBack}
     */
    @JavascriptInterface
    public String unregisterEventCallback(String json) throws Exception {
        if (!canTrustApi("unregisterEventCallback")) {
            logToFe("you don't have permission to use the api");
            return "";
        }

        JSONUtils.TypeSafeJSON jsonObject = JSONUtils.newTypeSafeJson(json);
        String callback = jsonObject.getString("callBack");
        String eventName = jsonObject.getString("eventName");
        if (!TextUtils.isEmpty(callback) && mWebView != null) {
            WebEventManager.unregisterEventCallback(mWebView.asWebView(), eventName, callback);
        }
        return JSONUtils.EMPTY_JSON_STRING;
    }

    /**
     * 取消注册页面可见性回调
     * @param json:{ "callBack": registerPageVisibleV2()传入callBack参数 }
     */
    @JavascriptInterface
    public void unregisterPageVisibleV2(String json) {
        if (!canTrustApi("unregisterPageVisibleV2")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            String callBack = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            pageVisibleCallbacks.remove(callBack);
        } catch (JSONException e) {
            Log.e("WebEvent", "[unregisterPageVisibleV2] : failed : " + e.toString() + "\njson : " + json, e);
        }
    }

    /**
     * 取消注册页面状态回调
     * @param json：{ "callBack": registerViewStatus()传入callBack参数 }
     */
    @JavascriptInterface
    public void unregisterViewStatus(String json) {
        if (!canTrustApi("unregisterViewStatus")) {
            logToFe("you don't have permission to use the api");
            return;
        }


        try {
            JSONObject jsonObject = new JSONObject(json);
            String callBack = jsonObject.getString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            viewStatusCallbacks.remove(callBack);
        } catch (JSONException e) {
            Log.e("WebEvent", "[unregisterViewStatus] : failed : " + e.toString() + "\njson : " + json, e);
        }
    }

    @JavascriptInterface
    public void updateChat(int tabType, String appId, String rule, final String callback) {
        if (!canTrustApi("updateChat")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        ThreadUtils.runInAsyncTask(() -> {
            String data = String.valueOf(ChatHelper.INSTANCE.updateChat(tabType, appId, rule));
            sendDataToCallback(callback, data);
        });
    }

    /**
     * 刷新应用快捷方式
     */
    @JavascriptInterface
    public boolean updateShortcut(String json) {
        if (!canTrustApi("updateShortcut")) {
            logToFe("you don't have permission to use the api");
            return false;
        }

        Log.i("WebEvent", "updateShortcut " + json);

        final ShortcutSupervisor supervisor = ShortcutSupervisorFactory.create("default");
        if (supervisor != null) {
            return supervisor.updateShortcut(json);
        }

        return false;
    }

    /**
     * 震动
     *
     * @param milliseconds 震动的时长，单位是毫秒
     */
    @JavascriptInterface
    public void vibrate(int milliseconds) {
        if (!canTrustApi("vibrate")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Vibrator vibrator = (Vibrator) MarketUtils.getSystemService("vibrator");
        vibrator.vibrate(milliseconds);
    }

    /**
     * 查看权限详情
     */
    @JavascriptInterface
    public void viewPermissionDetailsV2(String appId) {
        if (!canTrustApi("viewPermissionDetailsV2")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Intent intent = new Intent(mUIContext.context(), PermissionActivity.class);
        intent.putExtra("appId", appId);
        mUIContext.startActivity(intent);
    }

    /**
     * 打开网页，展示应用隐私详情
     */
    @JavascriptInterface
    public void viewPrivacyDetail(String url) {
        if (!canTrustApi("viewPrivacyDetail")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("show_sicon", false);
        extras.putBoolean("show_dicon", false);
        MarketUtils.startCommonWebActivity(mUIContext.context(), url, mUIContext.getString(R.string.app_detail_privacy_description), extras);
    }

    /**
     * H5页面渲染成功，端侧进行相应数据采集上报
     */
    @JavascriptInterface
    public void webPageRenderSuccess(String param) {
        if (!canTrustApi("webPageRenderSuccess")) {
            logToFe("you don't have permission to use the api");
            return;
        }
        BaseActivity activity = mUIContext.context();
        if (!(activity instanceof WebReverseAdActivity)) {
            return;
        }

        WebReverseAdActivity webReverseAdActivity = (WebReverseAdActivity) activity;
        webReverseAdActivity.getRenderingTrackInfo().recordH5RenderEndTs();
        webReverseAdActivity.trackRenderingInfo("h5_rendering_success");
    }

    /**
     * 关闭所有页面
     */
    @JavascriptInterface
    public void finishAll(String parameter) throws JSONException, URISyntaxException {

        if (!canTrustApi("finishAll")) {
            logToFe("you don't have permission to use the api");
            return;
        }

        int closeEnterAnim = -1;
        int closeExitAnim = -1;
        if (!TextUtils.isEmpty(parameter)) {
            JSONObject json = new JSONObject(parameter);
            String enterAnim = json.optString("closeEnterAnim");
            String exitAnim = json.optString("closeExitAnim");

            if ("none".equals(enterAnim)) {
                closeEnterAnim = 0;
            } else if (enterAnim != null) {
                closeEnterAnim = AppGlobals.getResourceId(enterAnim, "anim", AppGlobals.getPkgName());
                if (closeEnterAnim == 0) {
                    closeEnterAnim = -1;
                }
            }
            if ("none".equals(exitAnim)) {
                closeExitAnim = 0;
            } else if (exitAnim != null) {
                closeExitAnim = AppGlobals.getResourceId(exitAnim, "anim", AppGlobals.getPkgName());
                if (closeExitAnim == 0) {
                    closeExitAnim = -1;
                }
            }
        }
        ActivityUtil.finishAll(closeEnterAnim, closeExitAnim);
    }

    private String getFontScale() {
        // get font scale
        Configuration config = AppGlobals.getResources().getConfiguration();
        JSONUtils.TypeSafeJSON data = JSONUtils.newTypeSafeJson();
        data.put("fontScale", config.fontScale);
        return data.toString();
    }

    private void showToast(String parameter, boolean isShowByAppContext) {
        try {
            JSONObject object = new JSONObject(parameter);
            String content = object.getString("content");
            int type = object.optInt("type", 1);
            // type 1 maps to duration 0, any other type to duration 1
            int duration = type == 1 ? 0 : 1;
            if (isShowByAppContext) {
                MarketApp.showToastWithAppContext(content, duration);
            } else if (ActivityMonitor.isActive(mUIContext.context())) {
                // activity 不在前台时无须显示toast
                MarketApp.showToast(content, duration);
            }
        } catch (JSONException e) {
            Log.e("WebEvent", "[showToast] : show toast failed, json = " + parameter, e);
        }
    }

    @JavascriptInterface
    public void loadInnerTabPage(String pageTag, String params) {
        if (TextUtils.isEmpty(pageTag)) {
            Log.d("WebEvent", "loadSubTab pageTag is empty");
        }

        if (mUIContext != null) {
            mUIContext.loadInnerTabPage(pageTag, params);
        }
    }

    private String getStorage(String key, int type) throws IllegalArgumentException, JSONException {
        JSONObject jsonObject = new JSONObject();
        if (!PrefUtils.containsKey(key, PrefUtils.PrefFile.H5_STORAGE)) {
            return jsonObject.toString();
        }
        switch (type) {
            case 1:
                jsonObject.put("value", PrefUtils.getBoolean(key, false, PrefUtils.PrefFile.H5_STORAGE));
                break;
            case 2:
                jsonObject.put("value", PrefUtils.getInt(key, PrefUtils.PrefFile.H5_STORAGE));
                break;
            case 3:
                jsonObject.put("value", PrefUtils.getLong(key, PrefUtils.PrefFile.H5_STORAGE));
                break;
            case 4:
                jsonObject.put("value", Float.valueOf(PrefUtils.getFloat(key, 0f, PrefUtils.PrefFile.H5_STORAGE)));
                break;
            case 5:
                jsonObject.put("value", PrefUtils.getString(key, "", PrefUtils.PrefFile.H5_STORAGE));
                break;
            default:
                IllegalArgumentException e = new IllegalArgumentException("invalid type for storage: " + type);
                Log.e("WebEvent", e.getMessage());
                throw e;
        }
        return jsonObject.toString();
    }

    @Deprecated
    @JavascriptInterface
    public boolean getLocation(String json) {
        return false;
    }

    @Deprecated
    @JavascriptInterface
    public void setTabIndicator(String json) {

    }

    @JavascriptInterface
    public boolean isExperiencePlanClosed() {
        return false;
    }

    public abstract class AbsCallbackListeners<T> {
        Map<String, T> listeners = new HashMap<>();

        public synchronized void clear() {
            for (T callback : listeners.values()) {
                doUnregister(callback);
            }
        }

        public synchronized void register(String callback, T listener) {
            if (TextUtils.isEmpty(callback)) {
                return;
            }
            listeners.put(callback, listener);
            doRegister(listener);
        }

        public synchronized void unregister(String callback) {
            if (TextUtils.isEmpty(callback)) {
                return;
            }
            doUnregister(listeners.remove(callback));
        }

        protected void doRegister(T listener) {}
        protected void doUnregister(T listener) {}
    }

    private class AppStatusCallbacks extends AbsCallbackListeners<Object> {

        @Override
        public void doRegister(Object listener) {
            if (listeners.size() == 1) {
                LocalAppController.getInstance().addInstallRemoveListener(mAppInstallRemoveListener);
            }
        }

        @Override
        public void doUnregister(Object listener) {
            if (listeners.size() == 0) {
                LocalAppController.getInstance().removeAppInstallRemoveListener(mAppInstallRemoveListener);
            }
        }

        private LocalAppManager.AppInstallRemoveListener mAppInstallRemoveListener = new LocalAppManager.AppInstallRemoveListener() {
            @Override
            public void onAppInstalled(String pName) {
                notifyAppStatus(pName, 1);
            }

            @Override
            public void onAppRemoved(String pName) {
                notifyAppStatus(pName, 0);
            }
        };

        private void notifyAppStatus(String pName, int status) {
            for (String callback : listeners.keySet()) {
                // send the emi event to js callback
                JSONObject object = new JSONObject();
                try {
                    object.put("pName", pName);
                    object.put("status", status);
                } catch (JSONException e) {
                    return;
                }

                sendDataToCallback(callback, object.toString());
            }
        }

        private void notifyTaskStatus(String pName, int status) {
            if (!TextUtils.isEmpty(mGetDownloadingCountCallback)) {
                sendDataToCallback(mGetDownloadingCountCallback, getDownloadApps().toString());
            }

            notifyAppStatus(pName, status);
        }
    }

    private class AppUpdateCallbacks extends AbsCallbackListeners<LocalAppManager.LocalAppInfoUpdateListener> {
        @Override
        protected void doRegister(LocalAppManager.LocalAppInfoUpdateListener listener) {
            LocalAppController.getInstance().addUpdateListener(listener);
        }

        @Override
        protected void doUnregister(LocalAppManager.LocalAppInfoUpdateListener listener) {
            LocalAppController.getInstance().removeUpdateListener(listener);
        }
    }
}
