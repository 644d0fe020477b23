/*
 * Singleton client that binds to the hybrid host service and relays mina and hybrid app requests
 * to it. Each public request first checks the connection. If the service is not ready, the call is
 * wrapped in a runnable and queued, and a bind starts if none is in flight. Once connected, the
 * queued runnables are replayed on a single-thread executor, each repeating its original call
 * against the bound service. The int state is 1 when unbound, 2 while a bind is pending and 3 once
 * connected, and fetch results from the remote callback are posted to MinaClient's main-thread
 * handler.
 */
package com.miui.hybrid.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 快应用宿主服务的客户端
 */
public class HybridHostClient {

    private static final String TAG = "HostClient";

    // 服务状态
    private int state = 1;
    // 远程服务
    private HostRequest service;
    private final Context context;
    // 执行器
    private Executor executor;
    /**
     * Host package name, host version code and SDK version, computed once at construction and sent
     * with mina show and mina start requests.
     */
    private String[] baseParams;
    // callback map(reqId, callback)
    private ConcurrentHashMap<Integer, AppFetchListener> callbacks;
    // 排队的异步任务队列
    private Vector<Runnable> pendingTasks;
    // 远端回调
    private final AppFetchCallback callback = new AppFetchCallback.AppFetchCallbackStub() {
        // Results are delivered only for request ids still in the callbacks map; the entry is
        // removed after posting, so a repeated result for the same id is dropped.
        @Override
        public void onResult(int requestId, MinaResult result) throws RemoteException {
            // 从map中通过reqId获取callback
            if (callbacks.containsKey(requestId)) {

                // 结果
                MinaClient.ResultMessage message = new MinaClient.ResultMessage(requestId, result, callbacks.get(requestId));
                // Message what 1 is the code MinaClient's main handler acts on, so the listener
                // runs on the main thread rather than the binder thread.
                Handler handler = MinaClient.getHandler();
                // 消息
                Message msg = handler.obtainMessage(1, message);
                msg.sendToTarget();
                // 获取结果后删除key
                callbacks.remove(requestId);
            }
        }
    };


    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "onServiceConnected");
            // State 3 and the service proxy are both set before the queue is drained, so each
            // replayed task passes isServiceBound and submits its remote call instead of queuing
            // again.
            state = 3;
            service = HostRequest.HostRequestStub.asInterface(binder);

            // Replays run on the executor in queue order; clearing afterwards keeps them from
            // running again on a later connect.
            for (Runnable runnable : pendingTasks) {
                executor.execute(runnable);
            }
            pendingTasks.clear();
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected");
            // Back to state 1, so the next request's isServiceBound call starts a new bind.
            state = 1;
            service = null;
        }
    };


    /**
     * Returns true only when a proxy exists and state is 3. In state 1 it starts a bind and
     * returns false; in state 2 it returns false without binding again, so calls made during a
     * pending bind just queue their tasks.
     */
    private boolean isServiceBound() {
        if (service != null && state == 3) {
            return true;
        }

        if (state == 1) {
            Log.i(TAG, "service is disconnected, need to rebind");
            bindService();
        }
        return false;
    }

    /**
     * packageName=xxx
     * packageVersionCode=xxx
     * sdkVersionCode=xxx
     *
     * @return 参数列表
     */
    private String[] buildParams() {

        // Fixed layout: index 0 is the host package name, 1 its version code from HostUtils, 2 the
        // SDK version constant.
        String[] params = new String[3];
        // 宿主包名
        params[0] = context.getPackageName();
        // 宿主包版本
        params[1] = String.valueOf(HostUtilsHolder.HostUtils.getVersionCode(context, params[0]));
        // SDK版本
        params[2] = String.valueOf(102);
        return params;
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * holds no shorter-lived context; the single-thread executor runs remote calls one at a time
     * in submission order.
     */
    private HybridHostClient(Context context) {
        this.context = context.getApplicationContext();
        this.callbacks = new ConcurrentHashMap<>();
        this.pendingTasks = new Vector<>();
        this.baseParams = buildParams();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The instance is built on first call from the context MinaClient.init stored, so init must
     * run before any request reaches this class.
     */
    public static HybridHostClient getInstance() {
        return InstanceHolder.instance;
    }

    private void bindService() {
        // Prevents a second bind while one is pending (2) or already connected (3).
        if (state == 3 || state == 2) {
            return;
        }
        Log.i(TAG, "bindService");
        // Set to 2 before bindService so requests arriving before the connection callback do not
        // bind again.
        state = 2;
        // The action plus a fixed target package selects the host's service.
        Intent intent = new Intent("com.miui.hybrid.host.BindHybrid");
        intent.setPackage("com.miui.hybrid");
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }


    /**
     * 展示快应用提供的mina窗口
     *
     * @param packageName 应用包名
     * @param pages [page1, page2]
     */
    public void showMinaWindow(final String packageName, final String... pages) {
        // The queued runnable calls this same method with the same arguments, so after connection
        // it takes the bound path.
        if (!isServiceBound()) {
            enqueueTask(new Runnable() {
                @Override
                public void run() {
                    showMinaWindow(packageName, pages);
                }
            });

            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the remote call is logged on the executor thread and does
                    // not reach the caller.
                    service.notifyMinaShow(packageName, pages, baseParams);
                } catch (Exception e) {
                    Log.e(TAG, "Fail to notify mina show", e);
                }
            }
        });
    }

    /**
     * 启动mina快应用
     *
     * @param packageName
     * @param pageName
     */
    @Deprecated
    public void startMina(final String packageName, final String pageName, final String params) {
        // 重新绑定服务
        if (!isServiceBound()) {
            enqueueTask(new Runnable() {
                @Override
                public void run() {
                    startMina(packageName, pageName, params);
                }
            });

            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The caller's params string goes after the three base entries, or is left out
                    // if empty; e.g. base [pkg, ver, sdk] with "a=1" gives four entries.
                    String[] allParams = appendParam(baseParams, params);
                    // 从服务的实现端开启远程服务
                    service.startMina(packageName, pageName, allParams);
                } catch (Exception e) {
                    Log.e(TAG, "Fail to start mina", e);
                }
            }
        });
    }

    /**
     * 启动快应用，可附带extra
     * @param packageName
     * @param pageName
     * @param params
     * @param extra
     */
    public void startHybridApp(final String packageName, final String pageName, final String params, final Map<String,String> extra) {
        // Read from the host service's meta-data, 0 when it cannot be read.
        int hostVersion = getHostVersion();

        // Versions below 1 fall back to startMina, dropping params and extra; e.g. a host without
        // the version meta-data reads 0 and takes this path.
        if (hostVersion < 1) {
            // fallback for old version
            startMina(packageName, pageName, null);
            return;
        }

        if (!isServiceBound()) {
            // 重新绑定服务
            enqueueTask(new Runnable() {
                @Override
                public void run() {
                    startHybridApp(packageName, pageName, params, extra);
                }
            });

            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A null extra is replaced by a new map; a non-null one is used as is, so the host
                // package name is added to the caller's own map.
                Map<String, String> newExtras = extra == null ? new HashMap<String, String>() : extra;
                // 加入Extras
                newExtras.put("hostAppPackageName", context.getPackageName());
                try {
                    // 通过服务开启快应用
                    service.startHybridApp(packageName, pageName, params, newExtras);
                } catch (RemoteException e) {
                    Log.e(TAG, "Fail to start hybrid app", e);
                }
            }
        });
    }

    /**
     * Looks up the host service component with meta-data and reads its int "version"; a missing
     * package, missing meta-data or missing key all give 0, since Bundle.getInt defaults to 0.
     */
    private int getHostVersion() {
        ServiceInfo serviceInfo = null;
        try {
            serviceInfo = context.getPackageManager().getServiceInfo(new ComponentName("com.miui.hybrid", "com.miui.hybrid.host.HostService"), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (serviceInfo != null && serviceInfo.metaData != null) {
            return serviceInfo.metaData.getInt("version");
        }

        return 0;
    }

    /**
     * Returns params unchanged for an empty param and a one-element array when params is null or
     * empty; otherwise it returns a copy one longer with param last, so [a, b, c] plus "x" gives
     * [a, b, c, x].
     */
    private String[] appendParam(String[] params, String param) {
        if (TextUtils.isEmpty(param)) {
            return params;
        }

        if (params == null || params.length == 0) {
            return new String[]{param};
        }

        String[] newParams = new String[params.length + 1];
        for (int i = 0; i < params.length; i++) {
            newParams[i] = params[i];
        }

        newParams[newParams.length - 1] = param;

        return newParams;
    }

    /**
     * Tasks wait here until onServiceConnected replays them.
     */
    private void enqueueTask(Runnable task) {
        pendingTasks.add(task);
    }

    /**
     * Defers construction until getInstance is first called; class initialization makes that
     * creation happen once.
     */
    private static class InstanceHolder {
        static final HybridHostClient instance = new HybridHostClient(MinaClient.getContext());
    }
}
