/*
 * Listens for screen-on, screen-off and unlock broadcasts and passes them to a ScreenListener on
 * the main thread. The constructor creates the receiver, but only startMonitor registers it.
 * stopMonitor unregisters it and drops both the receiver and the listener, so events still queued
 * afterwards are ignored.
 */
package com.belralin.playersdk.videoplayer.core;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.appuniverse.util.Log;

/**
 * 屏幕监听，监听屏幕 亮/灭
 *
 */
public class ScreenMonitor {
    private final static String TAG = "e";
    /**
     * Every broadcast is posted to the main looper, so listener callbacks always run on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private ScreenListener listener;//屏幕状态监听
    private ScreenReceiver screenReceiver;//广播接收器，接收亮/灭广播

    public ScreenMonitor(Context context, ScreenListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        screenReceiver = new ScreenReceiver();
    }

    /**
     * 注册广播
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);//亮屏广播
        filter.addAction(Intent.ACTION_SCREEN_OFF);//锁屏广播
        filter.addAction(Intent.ACTION_USER_PRESENT);//被解锁
        context.registerReceiver(screenReceiver, filter);
    }

    /**
     * 开始监听
     */
    public void startMonitor() {
        Log.d(TAG, "entry startMonitor");
        registerScreenReceiver();
    }

    /**
     * 结束监听
     */
    public void stopMonitor() {
        // The null check makes a second stopMonitor call do nothing.
        if (screenReceiver != null) {
            Log.d(TAG, "entry stopMonitor,mScreenReceiver != null");
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
            // Clearing the listener makes runnables that are already posted return without a
            // callback.
            listener = null;
        }
    }

    /**
     * 屏幕状态监听器
     */
    public interface ScreenListener {
        void onScreenOff();

        void onScreenOn();

        void onUserPresent();
    }

    /**
     * screen状态广播接收者
     */
    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            //the handler can post runnable to main thread
            mainHandler.post(() -> {
                //if listener is null,so return
                if (listener == null) {
                    return;
                }
                // Screen-on is reported only when the keyguard is not locked. Turning the screen
                // on at a lock screen reports nothing, and onUserPresent follows once the user
                // unlocks.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && !KeyguardHelper.isKeyguardLocked(context)) {
                    listener.onScreenOn();//callback
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    listener.onScreenOff();//callback
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()) && !KeyguardHelper.isKeyguardLocked(context)) {
                    listener.onUserPresent();//callback
                }
            });
        }
    }

    public static class KeyguardHelper {
        public static boolean isKeyguardLocked(Context context) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // True while the keyguard is shown or is restricting input. Because the check runs
            // inside the posted runnable, it reads the state at the time the runnable runs, not
            // when the broadcast arrived.
            return keyguardManager.inKeyguardRestrictedInputMode();
        }
    }
}
