/*
 * Tracks connectivity through one shared receiver instance, which registerIfNeeded registers
 * lazily on the first getter call. Each connectivity broadcast clears the cached state and network
 * type, informs DownloadInstallManager and schedules mAction after a short delay; a newer
 * broadcast cancels any pending mAction, so a burst collapses into one run. mAction notifies
 * registered NetworkChangeListener objects and, when a network is up, starts uploads, refreshes
 * and retries. Getters always re-query off the main thread and read the cache on it once it has
 * been filled.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.retry.RetryService;
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateService;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.DownloadInstallResultUploader;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NetworkType;
import com.xiaomi.appuniverse.util.ProcessUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.widget.Refreshable;

import java.util.Set;

/**
 * Handle network change events
 */
public class NetworkMonitor extends BroadcastReceiver {
    private static final String TAG = "NetworkMonitor";
    /**
     * Debounce delay in milliseconds, used while a network is still reported.
     */
    private static final long DELAY_LENGTH = 2 * 1000;

    // state not known yet
    public static final int CONNECTED_STATE_NONE = 0;
    // not connected to any network
    private static final int CONNECTED_STATE_NOT_CONNECTED = 1;
    // connected to free network
    private static final int CONNECTED_STATE_FREE_NETWORK = 2;
    // connected to metered network
    private static final int CONNECTED_STATE_METERED_NETWORK = 3;

    /**
     * Listener states are a separate scale from the CONNECTED_STATE_* values; notifyNetworkChanged
     * derives them from ConnectivityManagerCompat.
     */
    public interface NetworkChangeListener {
        int STATE_NO_NETWORK = 0;
        int STATE_DATA_CONNECTED = 1;
        int STATE_WIFI_CONNECTED = 2;
        void onNetworkChanged(int state);
    }

    /**
     * Cache for getConnectedState; CONNECTED_STATE_NONE means it must be re-read, and onReceive
     * resets it to that on every broadcast.
     */
    private volatile int connectedState;
    private volatile NetworkType networkType;
    private volatile boolean registered;
    private static final NetworkMonitor sInstance = new NetworkMonitor();

    private static final Set<NetworkChangeListener> sNetworkListener = CollectionUtils.newCopyOnWriteArraySet();

    public static NetworkMonitor get() {
        return sInstance;
    }

    private Runnable mAction = new Runnable() {
        @Override
        public void run() {
            // notify network changed
            notifyNetworkChanged();

            // try start self update when connected to wifi again
            if (MarketUtils.isConnected()) {
                if (ConnectivityManagerCompat.isFreeNetworkConnected()) {
                    Log.i(TAG, "Connectivity changed, wifi is connected!");
                    SelfUpdateService.tryStartSelfUpdate("wifi");
                } else {
                    Log.i(TAG, "Connectivity changed, metered network is connected!");
                }

                // These steps run only if a network is connected when mAction fires, which can
                // differ from what the triggering broadcast reported.
                AppActiveStatService.uploadAppActiveData();
                // upload download install result
                DownloadInstallResultUploader.uploadData();
                // trigger auto refresh if needed
                Refreshable.AutoRefresh.onNetworkAvailable();
                WebResourceManager.startCheckAndUpdateWebResource(0, true);
                // try schedule retry service if needed
                RetryService.trySchedule();
            } else {
                Log.i(TAG, "Connectivity changed, no network is connected!");
            }
        }
    };

    private static void notifyNetworkChanged() {
        int state = NetworkChangeListener.STATE_NO_NETWORK;
        if (ConnectivityManagerCompat.isConnected()) {
            if (ConnectivityManagerCompat.isFreeNetworkConnected()) {
                state = NetworkChangeListener.STATE_WIFI_CONNECTED;
            } else {
                state = NetworkChangeListener.STATE_DATA_CONNECTED;
            }
        }

        // Listeners are called on the thread executing mAction, with the state read at that moment
        // rather than taken from the broadcast.
        for (NetworkChangeListener listener : sNetworkListener) {
            listener.onNetworkChanged(state);
        }
    }

    public static void registerNetworkListener(NetworkChangeListener listener) {
        sNetworkListener.add(listener);
    }

    public static void unregisterNetworkListener(NetworkChangeListener listener) {
        sNetworkListener.remove(listener);
    }

    public int getConnectedState() {
        registerIfNeeded();

        // On the main thread the cache is used once filled; any other thread always re-queries,
        // and the main thread re-queries while the value is CONNECTED_STATE_NONE.
        if (connectedState == CONNECTED_STATE_NONE || !ThreadUtils.isMainThread()) {

            ConnectivityManager mgr = (ConnectivityManager)
                    MarketUtils.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == mgr) {
                // Without a ConnectivityManager the state is reported as unknown and nothing is
                // cached.
                return CONNECTED_STATE_NONE;
            }
            NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
            // A network that is still connecting counts as connected; with no active network
            // CONNECTED_STATE_NOT_CONNECTED is returned without being stored.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                // Metered versus free is decided by isActiveNetworkMetered, not by transport type,
                // so a metered wifi network counts as metered.
                if (mgr.isActiveNetworkMetered()) {
                    connectedState = CONNECTED_STATE_METERED_NETWORK;
                } else {
                    connectedState = CONNECTED_STATE_FREE_NETWORK;
                }
            } else {
                // No active network
                return CONNECTED_STATE_NOT_CONNECTED;
            }
        }

        return connectedState;
    }

    public NetworkType getNetworkType() {
        registerIfNeeded();

        if (networkType == null || !ThreadUtils.isMainThread()) {
            networkType = ConnectivityManagerCompat.getNetworkType();
        }
        return networkType;
    }

    /**
     * A pure check on a value passed in; CONNECTED_STATE_NONE and CONNECTED_STATE_NOT_CONNECTED
     * both give false.
     */
    public boolean isConnected(int connectedState) {
        return connectedState == CONNECTED_STATE_FREE_NETWORK ||
                connectedState == CONNECTED_STATE_METERED_NETWORK;
    }

    public boolean isFreeNetworkConnected(int connectedState) {
        // Mock 4G network
        if (MarketUtils.DEBUG_MOCK_4G_NETWORK) {
            // With the debug mock flag set, every state reads as not free.
            return false;
        }
        return connectedState == CONNECTED_STATE_FREE_NETWORK;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cleared before the early returns below, so even an ignored broadcast forces the next
        // getter call to re-query.
        connectedState = 0;
        networkType = null;

        // The sticky broadcast delivered on registration describes the existing state, not a
        // change.
        if (isInitialStickyBroadcast()) {
            // ignore initial broadcast
            return;
        }

        if (!ProcessUtils.isInProcess(ProcessUtils.Processes.MAIN)) {
            // only process in main process
            return;
        }

        // Example: broadcasts with a network at 0 s, 0.5 s and 1.2 s each cancel the pending
        // action and reschedule it, so it runs once at 3.2 s; a broadcast with
        // EXTRA_NO_CONNECTIVITY true schedules it with no delay.
        final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        // called each time when network changed
        DownloadInstallManager.getManager().handleNetworkChanged();

        // remove the pending action so that repeated triggers run it only once
        ThreadUtils.cancelAsyncTaskAction(mAction);
        // noConnectivity: also treated as network disconnected event
        final boolean disconnected = noConnectivity;

        // Wait a while before executing the action to merge repeated triggers,
        // run it at once when disconnected
        ThreadUtils.runInAsyncTaskDelayed(mAction, disconnected ? 0 : DELAY_LENGTH);
    }

    /**
     * Double-checked on the volatile registered flag so the shared sInstance is registered once,
     * even when several threads call getters first.
     */
    public void registerIfNeeded() {
        if (!registered) {
            synchronized (this) {
                if (!registered) {
                    // register network change receiver
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    AppGlobals.getContext().registerReceiver(sInstance, filter);
                    registered = true;
                }
            }
        }
    }
}
