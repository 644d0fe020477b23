/*
 * Wraps a native service reached through JNI. startService reads the version, starts the service
 * with the base parameters plus the current network type and cost, and retries once if no positive
 * port comes back. On success it marks the instance running and sends storage sizes to the
 * service's local HTTP control endpoint on that port. serviceHandle is the state every native call
 * depends on, and a value of 0 or less means there is no service. onNetworkChanged queues
 * restartOnNetworkChange on the handler, and onEvent forwards one event code to that same handler.
 */
package com.ksyun.pp.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import pp.lib.core.http.HttpHelper;
import pp.lib.core.util.LogUtil;
import pp.lib.core.util.NetworkUtil;
import pp.lib.core.util.StorageUtil;

import org.json.JSONObject;

public class KsService {
    private String version;
    private final Context context;
    private final String baseParams;
    private final Handler handler;
    /**
     * Handle returned by the native start call. It stays 0 until startService runs and is reset to
     * 0 by stopService; getPort and stopService skip their native calls unless it is positive.
     */
    private long serviceHandle;
    /**
     * Set only by startService; restartOnNetworkChange does nothing while it is false.
     */
    private boolean running;

    private native long accaStartServiceWithParams(String params);

    private native long accaStopService(long serviceHandle);

    private native long accaGetServicePort(long serviceHandle);

    private native String accaGetVersionString();

    private native boolean accaDisableUpgrade();

    private native void accaSetNetworkType(int type, int costType);

    private native String accaCallDownloadFunction(String command);

    /**
     * 构造器
     *
     * @param context      环境
     * @param baseParams   基础参数
     * @param handler      事件处理器,类型为Handler
     */
    public KsService(final Context context, String baseParams, Handler handler) {
        if (context == null)
            throw new IllegalArgumentException("Illegal Context argument");
        this.handler = handler;
        this.context = context;
        this.baseParams = baseParams;
        LogUtil.debug("KsService", "KsService: " + this.baseParams);
    }

    /**
     * Returns NetworkUtil's type, except that Wi-Fi or Ethernet is always reported as 2, so the
     * native side sees one value for both.
     */
    private int getNetworkType() {
        int networkType = NetworkUtil.getNetworkType();
        if (NetworkUtil.isWifi() || NetworkUtil.isEthernet()) {
            networkType = 2;
        }
        return networkType;
    }

    private int getNetworkCost() {
        return NetworkUtil.getNetworkCost();
    }

    /**
     * Runs on the handler's thread. With a positive port it only updates the native network type
     * and cost. With no port and a network available, it stops and restarts the service and
     * resends control params only if the new port is positive. With no port and no network, it
     * returns without touching native state.
     */
    private void restartOnNetworkChange() {
        if (!running) {
            return;
        }
        long port = getPort();
        if (port <= 0) {
            if (!NetworkUtil.isNetworkAvailable()) return;
            LogUtil.info("KsService", "network changed, try to restart service", port);
            try {
                accaStopService(serviceHandle);
                // For example, baseParams "id=7" with type 2 and cost 1 give
                // "id=7&proxy=&network_type=2&network_cost=1".
                serviceHandle = accaStartServiceWithParams(baseParams + String.format("&proxy=%s&network_type=%s&network_cost=%s", "", getNetworkType(), getNetworkCost()));
                port = getPort();
                LogUtil.info("KsService", "network changed, restart port(%s), fd(%s)", port, serviceHandle);
            } catch (Throwable e) {
                LogUtil.error("KsService", "network changed, restart kcg error:" + e.toString());
            }
            if (port <= 0) {
                return;
            }
            sendControlParams(port);
        }
        accaSetNetworkType(getNetworkType(), getNetworkCost());
    }

    // 停止kcg
    public void stopService() {
        // result stays 0 when there is no handle, so stopping a service that was never started
        // logs success.
        long result = 0;
        try {
            if (serviceHandle > 0)
                result = accaStopService(serviceHandle);
        } catch (Throwable e) {
            LogUtil.error("KsService", "stopService. " + e.toString());
        }
        // Cleared even if the native stop threw, so later getPort calls return 0 instead of
        // querying an old handle.
        serviceHandle = 0;
        LogUtil.info("KsService", "stop kcg service, result(%s)", result == 0 ? "successfully" : "failed");
    }

    // 获取kcg版本
    public String getVersion() {
        return version;
    }

    public long getPort() {
        // 0 is returned both when there is no handle and when the native call fails; callers treat
        // any value of 0 or less as having no port.
        long port = 0;
        try {
            if (serviceHandle > 0)
                port = accaGetServicePort(serviceHandle);
        } catch (Throwable e) {
            LogUtil.error("KsService", "getKcgPort. " + e.toString());
        }
        return port;
    }

    /**
     * Any Throwable from the native call, such as a link error, is logged and turned into false.
     */
    public boolean disableUpgrade() {
        try {
            return accaDisableUpgrade();
        } catch (Throwable e) {
            LogUtil.error("KsService", "accaDisableUpgarade. " + e.toString());
            return false;
        }
    }

    /**
     * 网络变化回调函数
     */
    public void onNetworkChanged() {
        // Without a handler the change is ignored. Otherwise the restart runs on the handler's
        // looper rather than on the caller's thread.
        if (handler != null) {
            LogUtil.info("KsService", "network changed,start:" + Thread.currentThread().getName());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info("KsService", "network changed,thread,start:" + Thread.currentThread().getName());
                    restartOnNetworkChange();
                    LogUtil.info("KsService", "network changed,thread,end:" + Thread.currentThread().getName());
                }
            });
            LogUtil.info("KsService", "network changed,end:" + Thread.currentThread().getName());
        }
    }

    /**
     * onEvent 回调函数
     *
     * @param cbdata event data
     */
    public void onEvent(String cbdata) {
        // Malformed JSON is caught and printed. A missing "code" defaults to 0, which sends
        // nothing.
        try {
            JSONObject object = new JSONObject(cbdata);
            int code = object.optInt("code", 0);
            // Only code 5420 is forwarded: the handler gets a Message with what 255 and the "desc"
            // string, defaulting to "{}", as obj.
            if (code == 5420) {
                Message msg = handler.obtainMessage();
                msg.obj = object.optString("desc", "{}");
                msg.what = 255;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动 kcg
     *
     * @return 是否启动成功
     */
    public boolean startService() {
        //start kcg
        try {
            // A failure here is only logged, and version keeps its previous value, which is null
            // on the first start.
            version = accaGetVersionString();
        } catch (Throwable e) {
            LogUtil.error("KsService", "get kcg version error: " + e.toString());
        }
        try {
            // If this throws, serviceHandle keeps its previous value, and the getPort check below
            // decides whether to retry.
            serviceHandle = accaStartServiceWithParams(baseParams + String.format("&proxy=%s&network_type=%s&network_cost=%s", "", getNetworkType(), getNetworkCost()));
        } catch (Throwable e) {
            LogUtil.error("KsService", "start kcg error:" + e.toString());
        }
        long port = getPort();
        if (port <= 0) {
            try {
                LogUtil.info("KsService", "get port error(%s), try to restart service", port);
                // One retry: stop the current handle, then start again with freshly read network
                // type and cost. If this also yields no port, running becomes false and the method
                // returns false.
                accaStopService(serviceHandle);
                serviceHandle = accaStartServiceWithParams(baseParams + String.format("&proxy=%s&network_type=%s&network_cost=%s", "", getNetworkType(), getNetworkCost()));
                port = getPort();
            } catch (Throwable e) {
                LogUtil.error("KsService", "kcg restart error: " + e.toString());
            }
            if (port <= 0) {
                LogUtil.info("KsService", "kcg start failed... fd(%s), version(%s), port(%s)", serviceHandle, version, port);
                running = false;
                return false;
            }
        }
        LogUtil.info("KsService", "service start ok... fd(%s), version(%s), port(%s)", serviceHandle, version, port);
        // Setting running here is what allows restartOnNetworkChange to act on later network
        // changes.
        running = true;
        sendControlParams(port);
        return true;
    }

    // 调用下载接口
    public String callDownloadFunction(String command) {
        try {
            // Any Throwable is logged, and the method falls through to return "" instead of
            // propagating.
            return accaCallDownloadFunction(command);
        } catch (Throwable e) {
            LogUtil.error("KsService", "callDownloadFunction. " + e.toString());
        }
        return "";
    }


    // 通过本地控制接口下发存储空间参数
    private void sendControlParams(long port) {
        // Internal and external storage sizes from StorageUtil become query values. The request
        // goes to the loopback address on the service's port, under its /control/ path.
        String params = String.format("params?enviroment.enableControlParams=0&envoriment.internalStorageSize=%s&envoriment.externalStorageSize=%s"
                , StorageUtil.getInternalStorageSize(context)
                , StorageUtil.getExternalStorageSize(context));
        new HttpHelper().sendRequest(String.format("http://127.0.0.1:%s/control/%s", port, params));
    }
}
