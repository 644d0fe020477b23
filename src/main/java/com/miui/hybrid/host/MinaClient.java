/*
 * Static entry point that host apps call to show mina windows and start mina or hybrid apps. init
 * must be called first to store the application context. Each request method logs and returns if
 * that context is missing or the package name is empty; otherwise it hands off to the
 * HybridHostClient singleton. The nested main-looper handler receives fetch results posted by
 * HybridHostClient and calls the stored listener on the main thread.
 */
package com.miui.hybrid.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

/**
 * SDK对外接口类
 */
public class MinaClient {
    private static final String TAG = "MinaClient";

    /**
     * APP的应用上下文
     */
    private static Context appContext;

    /**
     * SDK初始化，使用前必须初始化。
     */
    public static void init(Context context) {
        // A null context only logs and leaves any previously stored context in place.
        if (context == null) {
            Log.e(TAG, "context is not nullable");
            return;
        }
        // Only the application context is kept, since it lives as long as the process.
        appContext = context.getApplicationContext();
    }

    static Handler getHandler() {
        return HandlerHolder.INSTANCE;
    }

    /**
     * Returns true and logs when init has not stored a context; callers use it to return early.
     */
    private static boolean isNotInitialized() {
        if (appContext == null) {
            Log.e(TAG, "mina HostSDK need to init");
            return true;
        }
        return false;
    }

    /**
     * 获取当前快应用平台的版本信息
     *
     * @return 版本信息
     */
    @Deprecated
    public static int getPlatformVersion() {
        // Reads the int meta-data "platformVersion" of the hybrid host package through HostUtils,
        // using the stored context.
        return HostUtilsHolder.HostUtils.getMetaData(appContext, "com.miui.hybrid", "platformVersion");
    }

    /**
     * 展示快应用的mina窗口
     *
     * @param packageName 快应用的包名
     * @param pages       要加载的应用的页面
     */
    public static void onMinaWindowShow(String packageName, String... pages) {
        if (isNotInitialized()) {
            return;
        }
        // A null or empty package name is rejected here, before any binding is attempted.
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "onMinaWindowShow: packageName is not nullable");
            return;
        }
        HybridHostClient.getInstance().showMinaWindow(packageName, pages);
    }

    /**
     * 打开Mina快应用
     *
     * @param packageName 包名
     * @param pageName    页面入口
     */
    @Deprecated
    public static void startMina(String packageName, String pageName) {
        // Same as startMinaWithParams with no page parameters.
        startMinaWithParams(packageName, pageName, null);
    }

    /**
     * 打开Mina快应用
     *
     * @param packageName 包名
     * @param pageName    页面入口
     * @param params      页面参数
     */
    @Deprecated
    public static void startMinaWithParams(String packageName, String pageName, String params) {
        if (isNotInitialized()) {
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "startMina: packageName is not nullable");
            return;
        }
        Log.i(TAG, "startMina: packageName=" + packageName + " pageName=" + pageName);
        HybridHostClient.getInstance().startMina(packageName, pageName, params);
    }

    /**
     * 打开Mina快应用
     *
     * @param packageName 包名
     * @param pageName    页面入口
     * @param params      页面参数
     */
    public static void startHybridApp(String packageName, String pageName, String params, Map<String,String> extra) {
        if (isNotInitialized()) {
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "startMina: packageName is not nullable");
            return;
        }
        Log.i(TAG, "startHybridApp packageName=" + packageName + " pageName=" + pageName + " parameters=" + params + " extra=" + extra);

        // The extra map goes to HybridHostClient, which adds the host package name to it.
        HybridHostClient.getInstance().startHybridApp(packageName,pageName,params,extra);

    }

    static Context getContext() {
        return appContext;
    }

    /**
     * Carries one result from the binder thread to the main handler: the request id, the possibly
     * null result and the listener registered for that id.
     */
    static class ResultMessage {
        int requestId;
        MinaResult result;
        AppFetchListener callback;

        ResultMessage(int requestId, MinaResult result, AppFetchListener callback) {
            this.requestId = requestId;
            this.result = result;
            this.callback = callback;
        }
    }

    /**
     * The handler is created on first getHandler call and bound to the main looper, whatever
     * thread makes that call.
     */
    private static class HandlerHolder {
        // ensure on main thread
        static final MainHandler INSTANCE = new MainHandler();
    }

    // 主线程处理Handler
    private static class MainHandler extends Handler {

        MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 1, the code HybridHostClient posts results with, is handled; other
            // messages are ignored.
            if (msg.what == 1) {
                ResultMessage message = (ResultMessage) msg.obj;
                if (message != null) {
                    // Runs on the main thread; the listener receives the same request id and
                    // result that arrived over binder.
                    message.callback.onResult(message.requestId, message.result);
                }
            }
        }
    }
}
