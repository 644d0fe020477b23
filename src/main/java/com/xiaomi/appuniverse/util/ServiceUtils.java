/*
 * Starts services within Android O's background-start limits and moves them into and out of the
 * foreground. tryStartForegroundService chooses a call by process importance: a foreground process
 * gets a plain startService whose intent carries EXTRA_FOREGROUND_NOTIFICATION_NOT_NEEDED, and any
 * other process gets startForegroundService. startForegroundIfNeeded reads that extra to decide
 * whether to post the IForegroundService notification. stopForeground removes the notification and
 * drops the service from serviceRefs, the weak-reference list that stopForegroundAction sweeps.
 */
package com.xiaomi.appuniverse.util;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import com.xiaomi.appuniverse.AppGlobals;

import java.lang.ref.WeakReference;
import java.util.List;

public class ServiceUtils {
  private static final String TAG = "ServiceUtils";
  /**
   * 10 * 60 * 1000 = 600000 ms, ten minutes.
   */
  private static final long STOP_FOREGROUND_DELAY_TIME = 10 * 60 * 1000;

  /**
   * 判断Service是否需要设置为前台服务
   * 进程已经在前台时，启动Service无需设置Notification
   */
  public static final String EXTRA_FOREGROUND_NOTIFICATION_NOT_NEEDED = "foregroundNotificationNotNeeded";

  public interface IForegroundService {
    Notification getNotification();

    int getNotificationId();
  }

  private static List<WeakReference<Service>> serviceRefs = CollectionUtils.newCopyOnWriteArrayList();

  /**
   * Stops the foreground state of each service still reachable through serviceRefs, then clears
   * the whole list, including references already collected.
   */
  private static Runnable stopForegroundAction = new Runnable() {
    @Override
    public void run() {
      for (WeakReference<Service> reference : serviceRefs) {
        if (reference != null && reference.get() != null) {
          Log.w(TAG, "foreground service: " + reference.get().getClass().getSimpleName() + " has timed out ");
          stopForeground(reference.get());
        }
      }
      serviceRefs.clear();
    }
  };

  /**
   * 将service加入前台服务中
   */
  public static void startForegroundIfNeeded(IForegroundService service, Intent intent) {
    // Background-start limits and startForegroundService arrive with O, so older versions never
    // post the notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    String serviceName = service.getClass().getSimpleName();

    // A null intent, or one marked by tryStartForegroundService because the process was already
    // foreground, skips startForeground.
    if (intent == null
        || intent.getBooleanExtra(EXTRA_FOREGROUND_NOTIFICATION_NOT_NEEDED, false)) {
      Log.i(TAG, "start foreground service: " + serviceName + ", notification not needed");
      return;
    }

    Log.i(TAG, "startForeground: " + serviceName);
    // An IForegroundService that isn't a Service fails the cast inside this try and is only
    // logged.
    try {
      ((Service) service).startForeground(service.getNotificationId(), service.getNotification());
    } catch (Exception e) {
      Log.e(TAG, "startForegroundIfNeeded：Service#startForeground failed " + e.toString());
    }
  }

  /**
   * 异步启动Service
   */
  public static void startServiceAsync(Intent intent) {
    ThreadUtils.runInAsyncTask(() -> AppGlobals.startService(intent));
  }

  /**
   * 尝试启动Service
   *
   * @return true success, else false
   */
  public static boolean startServiceSafe(Intent intent) {
    // On O and later a background start can throw IllegalStateException; that and any other
    // exception give false.
    try {
      AppGlobals.getContext().startService(intent);
      return true;
    } catch (Exception e) {
      Log.e(TAG, e.toString());
      return false;
    }
  }

  /**
   * 停止前台服务
   */
  public static void stopForeground(Service service) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    Log.i(TAG, "stop foreground service: " + service.getClass().getSimpleName());
    try {
      // true removes the notification as well; the service then leaves serviceRefs, so the sweep
      // skips it.
      service.stopForeground(true);
      Algorithms.removeWeakReference(serviceRefs, service);
    } catch (Exception e) {
      Log.e(TAG, "stop foreground：Service#stopForeground failed " + e.toString());
    }
  }

  /**
   * 启动前台Service
   * 进程已处于前台时，启动时标记无需Notification
   */
  public static void tryStartForegroundService(Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int currentProcessImportance = ProcessUtils.getCurrentProcessImportance();
      if (ProcessUtils.isImportanceForeground(currentProcessImportance)) {
        Log.i(TAG, "Process is already in foreground state (importance " + currentProcessImportance + "), notification not needed");
        try {
          // The copy leaves the caller's intent without the extra.
          Intent noNotificationIntent = new Intent(intent);
          noNotificationIntent.putExtra(EXTRA_FOREGROUND_NOTIFICATION_NOT_NEEDED, true);
          AppGlobals.getContext().startService(noNotificationIntent);
        } catch (IllegalStateException e) {
          Log.e(TAG, "start background service failed, will start foreground service instead" + e.toString());
        }
      } else {
        try {
          // A service started this way must call startForeground soon after, and
          // startForegroundIfNeeded does so for this intent because it lacks the extra.
          AppGlobals.getContext().startForegroundService(intent);
        } catch (IllegalStateException e) {
          Log.e(TAG, "startForegroundService failed " + e.toString());
        }
      }
    } else {
      // This pre-O path has no try, so exceptions reach the caller.
      AppGlobals.getContext().startService(intent);
    }
  }

}
