/*
 * Keeps the process in the foreground while packages install on Android O and later. acquire and
 * release maintain a static map from package name to display name. The first acquire starts the
 * service, and later acquire or release calls start it again so that onStartCommand redraws the
 * notification with the current count. The service stops once the map is empty, or when a
 * five-minute timer on a background thread asks it to stop, which still waits for the map to
 * empty. isAlive and stopCalled handle stop requests that arrive before the service runs or more
 * than once.
 */
package com.xiaomi.appuniverse.data;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NotificationUtils;
import com.xiaomi.appuniverse.util.ServiceUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 维持性服务，安装期间以前台服务方式运行，所有包处理完或超时后停止。
 * */
public class InstallKeepAliveService extends Service {
    private static final String TAG = "InstallKeepAliveService";
    private static final Intent SERVICE_INTENT = new Intent(AppGlobals.getContext(), InstallKeepAliveService.class);
    public static final long INSTALL_TIMEOUT = (long) 5 * 60 * 1000;
    private static final Map<String, String> sPackageMap = new ConcurrentHashMap<>();
    private static volatile Handler sTimingHandler;
    private static volatile boolean isAlive = false;
    private static volatile boolean stopCalled = false;
    private static Runnable sStopCallback = () -> requestStopService();

    private static void ensureInit() {
        if (sTimingHandler == null) {
            HandlerThread handlerThread = new HandlerThread("InstallKeepAliveTimingThread");
            handlerThread.start();
            sTimingHandler = new Handler(handlerThread.getLooper());
        }
    }

    public static void acquire(DownloadInstallInfo info, long timeOutMills) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i(TAG, "Android Version < O, do not need keep Alive");
            return;
        }
        Log.i(TAG, "acquire keepAlive: %s", info.packageName);
        // Tasks with no package name share the key otherApp, so they acquire and release together.
        String packageName = TextUtils.isEmpty(info.packageName) ? "otherApp" : info.packageName;
        String displayName = !TextUtils.isEmpty(info.displayName) ? info.displayName : "otherApp";
        String oldName = sPackageMap.put(packageName, displayName);
        // The service starts only when the package is new to the map; a repeated acquire only
        // updates the display name.
        if (oldName == null) {
            AppGlobals.startService(SERVICE_INTENT);
        }
    }

    public static void release(DownloadInstallInfo info) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i(TAG, "Android Version < O, do not need keep Alive");
            return;
        }
        Log.i(TAG, "release keepAlive: %s in %s", info.packageName, sPackageMap.toString());
        String packageName = TextUtils.isEmpty(info.packageName) ? "otherApp" : info.packageName;
        sPackageMap.remove(packageName);
        if (sPackageMap.isEmpty()) {
            requestStopService();
        } else {
            // Starting the service again while packages remain refreshes the count in the
            // foreground notification.
            AppGlobals.startService(SERVICE_INTENT);
        }
    }

    private static void requestStopService() {
        // Runs on the main thread. If the service has not started yet, the stop is left to
        // stopSelfIfNeeded in onStartCommand.
        ThreadUtils.runOnMainThread(() -> {
            if (sPackageMap.size() > 0) {
                Log.i(TAG, "package processing, don't stop that service");
                return;
            }
            if (!isAlive) {
                Log.i(TAG, "service not started, need to be stopped later");
                return;
            }
            stopServiceSafely();
        });
    }

    private void stopSelfIfNeeded() {
        if (sPackageMap.isEmpty()) {
            stopServiceSafely();
        }
    }

    private static void stopServiceSafely() {
        // stopCalled lets only the first request call stopService until onDestroy resets it.
        if (!stopCalled) {
            Log.i(TAG, "call stopService");
            stopCalled = true;
            AppGlobals.getContext().stopService(SERVICE_INTENT);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        isAlive = false;
        stopCalled = false;
        sTimingHandler.removeCallbacks(sStopCallback);
        ServiceUtils.stopForeground(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        isAlive = true;
        ensureInit();
        // 运行在前台
        String displayName = null;
        // The notification shows the display name of one arbitrary map entry plus the total count,
        // and null when the map is empty.
        Iterator<String> iterator = sPackageMap.values().iterator();
        if (iterator.hasNext()) {
            displayName = iterator.next();
        }
        Notification notification = NotificationUtils.getInstallForegroundServiceNotification(displayName, sPackageMap.size());
        int notifyId = 451;
        startForeground(notifyId, notification);
        // 没有待处理的包时停止服务
        stopSelfIfNeeded();

        // Each start resets the 300000 ms timeout; when it fires, requestStopService stops the
        // service only if no package is pending.
        if (!stopCalled) {
            // 定一个超时关闭时间
            sTimingHandler.removeCallbacks(sStopCallback);
            sTimingHandler.postDelayed(sStopCallback, INSTALL_TIMEOUT);
        }

        return START_NOT_STICKY;
    }
}
