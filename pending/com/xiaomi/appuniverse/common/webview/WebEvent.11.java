package com.xiaomi.appuniverse.common.webview;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import androidx.viewpager.widget.OriginalViewPager;
import com.xiaomi.appuniverse.business_core.downloadinstall.Progress;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.connection.UserAgent;
import com.xiaomi.appuniverse.common.network.proxy.ConnectionWithProxy;
import com.xiaomi.appuniverse.common.network.retrofit.NetworkManager;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.networkstats.DataUsageEvent;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.ResultCallback;
import com.xiaomi.appuniverse.receiver.NetworkMonitor;
import com.xiaomi.appuniverse.ui.IWebView;
import com.xiaomi.appuniverse.ui.InstallChecker;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.xmsf.account.LoginManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebEvent {

    protected String mUrl;

    private IWebView mWebView;

    private Map<String, Object> params = new NonNullMap<>(new HashMap<String, Object>());

    private static class WebEventHandler extends Handler {
        private WeakWebEvent mWebEvent;

        public WebEventHandler(WebEvent event, Looper looper) {
            super(looper);
            mWebEvent = new WeakWebEvent(event);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // checkAppsOnMobile
                case 0: {
                    String inputJson = (String) msg.obj;
                    JSONArray array = null;
                    String callBack = null;
                    try {
                        JSONObject json = new JSONObject(inputJson);
                        array = json.optJSONArray("packageList");
                        callBack = json.optString("callBack");
                    } catch (JSONException e) {
                        Log.e("WebEvent", "[checkAppsOnMobile] : input json error : " + e);
                    }
                    if (TextUtils.isEmpty(callBack) || array == null || array.length() == 0) {
                        Log.e("WebEvent", "[checkAppsOnMobile] : invalid input");
                        return;
                    }
                    // 阻塞等待本地应用和下载安装数据加载完成
                    LocalAppManager.getManager().waitForLocalInstallLoaded();
                    DownloadInstallManager.getManager().waitForReloadDownloadInstall();

                    JSONArray outArray = new JSONArray();
                    JSONObject pkgInfo = null;
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            pkgInfo = array.optJSONObject(i);
                            if (pkgInfo == null) {
                                Log.e("WebEvent", "[checkAppsOnMobile] : json at index " + i + " is null");
                                continue;
                            }
                            String pName = pkgInfo.optString("pName");
                            int version = pkgInfo.optInt("version");
                            // 状态值：0 可打开，1 可更新，2 未安装，3 下载中，4 已暂停，5 无启动入口
                            int status = 2;
                            if (LocalAppManager.getManager().isInstalled(pName)) {
                                if (LocalAppManager.getManager().isUpdateable(pName, version)) {
                                    status = 1;
                                } else if (PkgUtils.getLaunchIntent(pName) != null) {
                                    status = 0;
                                } else {
                                    status = 5;
                                }
                            }
                            // 正在下载或安装的应用
                            if (InstallChecker.isDownloadingOrInstallingByPackageName(pName)) {
                                if (DownloadInstallInfo.isPaused(pName)) {
                                    status = 4;
                                } else {
                                    status = 3;
                                }
                            }
                            pkgInfo.put("status", status);
                            outArray.put(pkgInfo);
                        } catch (JSONException e) {
                            Log.e("WebEvent", "[checkAppsOnMobile] : update package info failed : " + pkgInfo, e);
                        }
                    }
                    mWebEvent.sendDataToCallback(callBack, outArray.toString());
                    break;
                }
                // getProcessingAppList
                case 1: {
                    String inputJson = (String) msg.obj;
                    Log.d("WebEvent", "[getProcessingAppList] : start\n input json = " + inputJson);
                    String callBack = null;
                    try {
                        JSONObject json = new JSONObject(inputJson);
                        callBack = json.optString("callBack");
                    } catch (JSONException e) {
                        return;
                    }
                    if (TextUtils.isEmpty(callBack)) {
                        return;
                    }
                    JSONArray processingList = new JSONArray();
                    ArrayList<DownloadInstallInfo> downloadInstallInfos =
                        DownloadInstallInfo.getAll();

                    for (DownloadInstallInfo downloadInstallInfo : downloadInstallInfos) {
                        if (downloadInstallInfo == null || downloadInstallInfo.isFinished()) {
                            continue;
                        }
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("pName", downloadInstallInfo.packageName);
                            obj.put("status", downloadInstallInfo.getState());
                            processingList.put(obj);
                        } catch (JSONException e) {
                            Log.e("WebEvent", "[getProcessingAppList]", e);
                        }
                    }
                    mWebEvent.sendDataToCallback(callBack, processingList.toString());
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 在给定 Looper 所在线程回调 js
    private static class UIThreadHandler extends Handler {
        private WeakWebEvent mWeakWebEvent;

        UIThreadHandler(WebEvent webEvent, Looper looper) {
            super(looper);
            mWeakWebEvent = new WeakWebEvent(webEvent);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentValues values = (ContentValues) msg.obj;
            String callBack = values.getAsString("callBack");
            if (TextUtils.isEmpty(callBack)) {
                return;
            }
            String data = values.getAsString("data");

            mWeakWebEvent.callJsFunc(callBack, data);
        }
    }

    private static class RequestRunable implements Runnable {

        String mCallBack, mUrl;
        boolean mUseGet;
        boolean mIsRetry;
        Map<String, String> mParams;
        private long mRequestCostTime;
        private long mCurrRequestTime;
        private WeakWebEvent mWeakWebEvent;
        private LinkedHashMap<String, String> digestParams = null;

        public RequestRunable(WebEvent webEvent, String url, String callBack, boolean useGet,
            boolean isRetry, Map<String, String> params) {
            mWeakWebEvent = new WeakWebEvent(webEvent);
            mUrl = url;
            mCallBack = callBack;
            mUseGet = useGet;
            mIsRetry = isRetry;
            mParams = params;
        }

        /**
         * 从 json 字符串中获取用于摘要的参数列表
         */
        private LinkedHashMap<String, String> getDigestParams(String digestJson) {
            LinkedHashMap<String, String> digestParams = null;
            if (!TextUtils.isEmpty(digestJson)) {
                try {
                    JSONObject json = new JSONObject(digestJson);
                    //迭代json
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (digestParams == null) {
                            digestParams = new LinkedHashMap<>();
                        }
                        digestParams.put(key, json.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return digestParams;
        }

        /**
         * 记录代理请求
         * @param fromLruCache             是否命中缓存
         * @param lastRequestTime          上次请求的时间
         */
        private void recordProxyRequest(boolean fromLruCache, long lastRequestTime) {
            if (digestParams != null) {
                AnalyticParams analyticParams = AnalyticParams.commonParams();
                analyticParams.addExt("digestParams", digestParams);
                analyticParams.addExt("fromLruCache", Boolean.valueOf(fromLruCache));
                if (fromLruCache) {
                    analyticParams.addExt("lastRequestTime", Long.valueOf(lastRequestTime));
                    analyticParams.addExt("currRequestTime", Long.valueOf(mCurrRequestTime));
                }
                AnalyticsUtils.trackEvent("REQUEST", "proxyRequest", analyticParams);
            }
        }

        @Override
        public void run() {
            Trace.beginSection("ProxiedRequest " + TextUtils.lengthLimitedString(mUrl, 100));

            int connectTimeout = (int) NetworkManager.getConnectionTimeout();

            int randomDigit_0_999 = new Random().nextInt(1000);
            boolean needReport = randomDigit_0_999 <= ClientConfig.get().proxyReportSampleRatio;
            boolean shouldNativeInterceptRequest = false;
            try {
                shouldNativeInterceptRequest =
                        Boolean.parseBoolean(mParams.get("shouldNativeInterceptRequest"));
            } catch (Exception e) {
                // do nothing
            }
            // 由 native 拦截时走代理流程，否则由客户端直接请求
            if (shouldNativeInterceptRequest) {
                int proxyTimeout = 0;
                boolean needLruCache = true;
                try {
                    proxyTimeout = Integer.parseInt(mParams.get("proxyTimeout"));
                    connectTimeout = Integer.parseInt(mParams.get("connectTimeout"));
                    needLruCache = Boolean.parseBoolean(mParams.get("needLruCache"));
                } catch (Exception e) {
                    // do nothing
                }

                // 记录用于摘要的参数
                if (needLruCache) {
                    digestParams = getDigestParams(mParams.get("digestParams"));
                }

                // proxy转发流程
                ConnectionBuilder.ProxyRequest request = new ConnectionBuilder.ProxyRequest()
                        .setIsRetry(mIsRetry)
                        .setRequestParams(new HashMap<>(mParams))
                        .setProxyTimeout(proxyTimeout)
                        .setNeedLruCache(needLruCache)
                        .setDigestParams(digestParams);
                ConnectionWithProxy proxyConnection =
                        (ConnectionWithProxy) ConnectionBuilder.newSimpleBuilder(mUrl)
                                .setUseGet(mUseGet)
                                .setConnectTimeout(connectTimeout)
                                .newProxyConnection(request);
                proxyConnection.setSkipOriginalHost(mIsRetry);
                proxyConnection.setDataUsageParam(DataUsageEvent.PARAM_IS_FROUNT_END_PROXIED,
                    DataUsageEvent.VALUE_TRUE);
                proxyConnection
                    .setDataUsageParam(DataUsageEvent.PARAM_TAG, "ProxiedRequest");
                proxyConnection
                        .addRequestHeader("Cookie", "cUserId=" + LoginManager.getManager().getCUserId()
                                + "; serviceToken=" + LoginManager.getManager().getServiceToken());
                proxyConnection.addRequestHeader("User-Agent", UserAgent.getWithDefaultInfo());
                if (!CollectionUtils.isEmpty(mParams)) {
                    Parameter parameter = proxyConnection.getParameter();
                    for (String key : mParams.keySet()) {
                        parameter.add(key, mParams.get(key));
                    }
                }
                proxyConnection.setResultCallback(
                        new ResultCallback<ConnectionWithProxy.ProxyResponse>() {
                            @Override
                            public void onResult(ConnectionWithProxy.ProxyResponse response) {
                                if (response == null) {
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = null;
                                    try {
                                        // 仅在没有网络错误时解析响应
                                        if (response.errorCode == null
                                                || response.errorCode == Connection.NetworkError.OK) {
                                            jsonObject = response.getResponseAsJSON();
                                        }
                                        if (jsonObject == null) {
                                            return;
                                        }
                                        String strContent = response.getResponseAsString();
                                        if (strContent != null) {
                                            jsonObject.put("requestSize",
                                                    (float) strContent.length() / ClientConfig.get().gZipCompressionTimes);
                                            jsonObject.put("requestCostTime", SystemClock.elapsedRealtime() - mRequestCostTime);
                                            jsonObject.put("requestIsCache", response.isFromLruCache());
                                            mWeakWebEvent.sendDataToCallback(mCallBack, jsonObject.toString());
                                        }
                                    } catch (Exception e) {
                                        Log.e("WebEvent", e.getMessage(), e);
                                    }
                                } finally {
                                    if (needReport) {
                                        recordProxyRequest(response.isFromLruCache(), response.getLastRequestTime());
                                    }
                                }
                            }
                        });
                proxyConnection.setNeedReport(needReport);
                proxyConnection.scheduleTimerTask();
                mRequestCostTime = SystemClock.elapsedRealtime();
                mCurrRequestTime = System.currentTimeMillis();
                proxyConnection.requestString();
            } else {
                // 客户端发起请求流程
                Connection connection = ConnectionBuilder.newSimpleBuilder(mUrl)
                        .setUseGet(mUseGet)
                        .newConnection();
                connection.setSkipOriginalHost(mIsRetry);
                connection.setDataUsageParam(DataUsageEvent.PARAM_IS_FROUNT_END_PROXIED,
                        DataUsageEvent.VALUE_TRUE);
                connection.setDataUsageParam(DataUsageEvent.PARAM_TAG,
                        "ProxiedRequest");
                connection
                        .addRequestHeader("Cookie", "cUserId=" + LoginManager.getManager().getCUserId()
                                + "; serviceToken=" + LoginManager.getManager().getServiceToken());
                connection.addRequestHeader("User-Agent", UserAgent.getWithDefaultInfo());
                if (!CollectionUtils.isEmpty(mParams)) {
                    Parameter parameter = connection.getParameter();
                    for (String key : mParams.keySet()) {
                        parameter.add(key, mParams.get(key));
                    }
                }
                Connection.NetworkError result = connection.requestJSON();
                JSONObject jsonObject = null;
                if (result == Connection.NetworkError.OK) {
                    jsonObject = connection.getResponse();
                }
                mWeakWebEvent.sendDataToCallback(mCallBack,
                        jsonObject != null ? jsonObject.toString() : null);
            }

            Trace.endSection();
        }
    }

    static class GetUnUsedAppsTask implements Runnable {
        final long timeInterval;
        final String callback;
        final WeakReference<WebEvent> webEventRef;

        GetUnUsedAppsTask(WebEvent webEvent, long timeInterval, String callback) {
            this.timeInterval = timeInterval;
            this.callback = callback;
            this.webEventRef = new WeakReference<>(webEvent);
        }

        @Override
        public void run() {
            if (this.webEventRef.get() == null) {
                return;
            }
            Map<String, AppUsageStat> appUsages = AppUsageManager.getAllAppUsagesWithAdjustSync();
            JSONArray jsonArray = new JSONArray();
            try {
                for (Map.Entry<String, AppUsageStat> entry : appUsages.entrySet()) {
                    String pkgName = entry.getKey();
                    AppUsageStat appUsage = entry.getValue();
                    LocalAppInfo appInfo = LocalAppManager.getManager().getLocalAppInfo(pkgName, true);
                    if (appInfo == null || appInfo.isSystem) {
                        // 只统计非系统应用
                        continue;
                    }
                    if (appUsage.getLastUsedTime() != 0
                            && System.currentTimeMillis() - appUsage.getInstallTime() >= timeInterval
                            && System.currentTimeMillis() - appUsage.getLastUsedTime() >= timeInterval) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("pName", pkgName);
                        jsonObject.put("displayName", appInfo.getDisplayName());
                        jsonObject.put("apkSize", appInfo.getApkSize());
                        jsonArray.put(jsonObject);
                    }
                }
                WebEvent webEvent = this.webEventRef.get();
                if (webEvent != null) {
                    webEvent.sendDataToCallback(callback, jsonArray.toString());
                }
            } catch (Exception e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
        }
    }

    private class ProgressCallback {
        private Map<Pair<String, String>, ProgressManager.ProgressListener> listeners
            = CollectionUtils.newConconrrentHashMap();

        // 根据 mStarted 添加或移除进度监听
        public void handleAttachStateChanged() {
            if (mStarted) {
                attach();
            } else {
                detach();
            }
        }

        public void notifyProgressUpdate(String packageName, int state, float percent) {
            for (Pair<String, String> pair : listeners.keySet()) {
                if (TextUtils.equals(pair.first, packageName)) {
                    updateProgressMap(pair.first, pair.second, state, percent);
                }
            }
        }

        public void registerCallback(String packageName, final String callback) {
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(callback)) {
                return;
            }

            Pair<String, String> key = new Pair<>(packageName, callback);
            ProgressManager.ProgressListener old = listeners.remove(key);
            if (old != null) {
                ProgressManager.getManager().removeProgressListener(packageName, old);
            }

            final String pkgName = packageName;
            final String cb = callback;
            ProgressManager.ProgressListener listener =
                    new ProgressManager.ProgressListener() {
                        @Override
                        public void onStateUpdate(String packageName, int state, int forceBy) {
                        }

                        @Override
                        public void onProgressUpdate(String packageName, Progress progress) {
                            updateProgressMap(pkgName, cb,
                                    progress.getStatus(), progress.getPercentage());
                        }
                    };
            listeners.put(key, listener);

            if (mStarted) {
                ProgressManager.getManager().addProgressListener(packageName, listener);
            }
        }

        private void attach() {
            for (Pair<String, String> key : listeners.keySet()) {
                ProgressManager.getManager().addProgressListener(key.first, listeners.get(key));
            }
        }

        private void detach() {
            for (Pair<String, String> key : listeners.keySet()) {
                ProgressManager.getManager().removeProgressListener(key.first, listeners.get(key));
            }
        }

        private void updateProgressMap(String packageName, String callback, int state,
                                       float percentage) {
            JSONObject packageInfo;
            try {
                packageInfo = new JSONObject();
                if (TextUtils.isEmpty(callback)) {
                    return;
                }
                packageInfo.put("pName", packageName);
                packageInfo.put("status", state);
                packageInfo.put("progress",
                    Float.toString(percentage).equals("100.0")
                    ? "100"
                    : Float.toString(percentage));

                JSONArray packageInfoArray = new JSONArray();
                packageInfoArray.put(packageInfo);

                JSONObject packageInfoList = new JSONObject();
                packageInfoList.put("packageInfo", packageInfoArray);
                sendDataToCallback(callback, packageInfoList.toString());
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
        }
    }

    public static class WeakWebEvent extends WeakReference<WebEvent> {
        public WeakWebEvent(WebEvent webEvent) {
            super(webEvent);
        }

        void callJsFunc(String callback, String result) {
            WebEvent webEvent = get();
            if (webEvent != null && webEvent.mWebView != null) {
                webEvent.mWebView.callJsFunc(callback, result, null);
            }
        }

        public void sendDataToCallback(String callback, String result) {
            WebEvent webEvent = get();
            if (webEvent != null) {
                webEvent.sendDataToCallback(callback, result);
            }
        }
    }

    private static class InnerNetworkChangeListener
            implements NetworkMonitor.NetworkChangeListener {

        private final WeakReference<WebEvent> reference;

        public InnerNetworkChangeListener(WebEvent webEvent) {
            reference = new WeakReference<>(webEvent);
        }

        @Override
        public void onNetworkChanged(int currentState) {
            WebEvent event = reference.get();
            if (event == null || TextUtils.isEmpty(event.mNetworkChangeCallback)) {
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("state", currentState);
            } catch (JSONException e) {
                return;
            }
            event.sendDataToCallback(event.mNetworkChangeCallback, json.toString());
        }
    }

    private String mNetworkChangeCallback;

    public volatile boolean mStarted = false;

    private class ViewPagerListener implements OriginalViewPager.i_2 {

        private String onPageScrollCallback;
        private String onPageSelectedCallback;
        private String onPageScrollStateChangeCallback;

        private ViewPagerListener(String args) throws JSONException {
            JSONObject json = new JSONObject(args);
            onPageScrollCallback = json.optString("onPageScroll");
            onPageSelectedCallback = json.optString("onPageSelected");
            onPageScrollStateChangeCallback = json.optString("onPageScrollStateChanged");
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (TextUtils.isEmpty(onPageScrollStateChangeCallback)) {
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("state", state);
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
            sendDataToCallback(onPageScrollStateChangeCallback, json.toString());
        }

        @Override
        public void onPageScrolled(int position, float pageOffset, int pageOffsetPixels) {
            if (TextUtils.isEmpty(onPageScrollCallback)) {
                return;
            }
            JSONObject result = new JSONObject();
            try {
                result.put("pageOffset", pageOffset);
                result.put("position", position);
                result.put("pageOffsetPixles", pageOffsetPixels);
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
            sendDataToCallback(onPageScrollCallback, result.toString());
        }

        @Override
        public void onPageSelected(int position) {
            if (TextUtils.isEmpty(onPageSelectedCallback)) {
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("position", position);
            } catch (JSONException e) {
                Log.e("WebEvent", e.getMessage(), e);
            }
            sendDataToCallback(onPageSelectedCallback, json.toString());
        }
    }
}
