/*
 * Glide connectivity monitor that listens for the CONNECTIVITY_ACTION broadcast between onStart
 * and onStop and tells the listener, on the main thread, when the connection state flips. register
 * takes a snapshot of connected. Each broadcast then schedules one shared
 * HandlerConnectionRunnable through ThreadUtils.runInAsyncTask, which reads the state again off
 * the broadcast thread, compares it with the previous value and calls the listener only on a
 * change. onDestroy also cancels that runnable.
 */
package com.xiaomi.appuniverse.common.image.glide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bumptech.glide.manager.ConnectivityMonitor;
import com.bumptech.glide.util.Preconditions;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.ActivityUtil;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.lang.ref.WeakReference;

public class MarketConnectivityMonitor implements ConnectivityMonitor {
    private static final String TAG = "ConnectivityMonitor";

    private final Context context;
    /**
     * Package-private so the static nested runnable can read it; the same applies to connected.
     */
    final ConnectivityMonitor.ConnectivityListener listener;
    private boolean isRegistered;
    boolean connected;
    private HandlerConnectionRunnable mHandlerConRunnable;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One runnable is created lazily and reused for every broadcast.
            if (mHandlerConRunnable == null) {
                mHandlerConRunnable = new HandlerConnectionRunnable(MarketConnectivityMonitor.this);
            }
            ThreadUtils.runInAsyncTask(mHandlerConRunnable);
        }
    };

    public MarketConnectivityMonitor(Context context, ConnectivityMonitor.ConnectivityListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Static, and holds the monitor only weakly, so a queued task does not keep the monitor alive.
     */
    private static class HandlerConnectionRunnable implements Runnable {
        WeakReference<MarketConnectivityMonitor> mMonitorWeakReference;

        public HandlerConnectionRunnable(MarketConnectivityMonitor monitor) {
            mMonitorWeakReference = new WeakReference<>(monitor);
        }

        @Override
        public void run() {
            MarketConnectivityMonitor mConnectivityMonitor = mMonitorWeakReference.get();
            if (mConnectivityMonitor == null) {
                return;
            }
            boolean wasConnected = mConnectivityMonitor.connected;
            mConnectivityMonitor.connected = mConnectivityMonitor.isConnected();
            if (mConnectivityMonitor.context instanceof Activity) {
                if (ActivityUtil.isActivityFinished((Activity) mConnectivityMonitor.context)) {
                    return;
                }
            }
            // Calls back only on a flip: false to true posts onConnectivityChanged(true), while
            // true to true posts nothing.
            if (wasConnected != mConnectivityMonitor.connected) {
                ThreadUtils.runOnMainThread(() -> {
                    mConnectivityMonitor.listener.onConnectivityChanged(mConnectivityMonitor.connected);
                });
            }
        }
    }

    private void register() {
        if(isRegistered) {
            return;
        }
        // The snapshot is taken before registering. The sticky connectivity broadcast delivered on
        // registration then matches it and causes no callback.
        connected = isConnected();
        try {
            context.registerReceiver(connectivityReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            isRegistered = true;
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to register", e);
        }
    }

    private void unregister() {
        // The guard matters because unregisterReceiver throws for a receiver that is not
        // registered.
        if (!isRegistered) {
            return;
        }
        context.unregisterReceiver(connectivityReceiver);
        isRegistered = false;
    }

    @SuppressLint("MissingPermission")
    boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) AppGlobals.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        Preconditions.checkNotNull(connectivityManager);
        NetworkInfo networkInfo;
        try {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to determine connectivity status when connectivity changed", e);
            // When the state cannot be read, the network is assumed to be connected.
            return true;
        }
        // No active network counts as disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        unregister();
        ThreadUtils.cancelAsyncTaskAction(mHandlerConRunnable);
    }

    @Override
    public void onStart() {
        register();
    }

    @Override
    public void onStop() {
        unregister();
    }
}
