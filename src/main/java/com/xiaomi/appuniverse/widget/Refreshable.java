/*
 * Defines a refresh contract where a click-triggered refresh defaults to refreshData. It also
 * holds a static registry of objects to refresh when the network returns. Entries are held through
 * weak references, so registering does not keep an activity or fragment reachable.
 * onNetworkAvailable posts each live entry's refresh to the main thread and skips activities that
 * are finishing or destroyed and fragments with no activity.
 */
package com.xiaomi.appuniverse.widget;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.model.CompareableWeakReference;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.Set;

public interface Refreshable {
    default void clickToRefresh() {
        refreshData();
    }

    void refreshData();

    // auto refresh

    class AutoRefresh {
        private static final String TAG = "Refreshable.AutoRefresh";

        /**
         * An entry whose referent has been collected stays in the set and is skipped during
         * iteration.
         */
        private static Set<CompareableWeakReference<Refreshable>> sAutoRefreshRefreshables
                = CollectionUtils.newCopyOnWriteArraySet();

        public static void register(Refreshable refreshable) {
            sAutoRefreshRefreshables.add(
                    new CompareableWeakReference<Refreshable>(refreshable));
        }

        public static void unregister(Refreshable refreshable) {
            Algorithms.removeWeakReference(sAutoRefreshRefreshables, refreshable);
        }

        public static void onNetworkAvailable() {
            for (CompareableWeakReference<Refreshable> item : sAutoRefreshRefreshables) {
                // A null referent means the object was collected after registration.
                final Refreshable refreshable = item.get();
                if (null == refreshable) {
                    continue;
                }

                MarketApp.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        // These checks run on the main thread at execution time, because the
                        // object may have finished between posting and running.
                        if (refreshable instanceof BaseActivity
                                && ((BaseActivity) refreshable).isFinishCalled()) {
                            return;
                        }
                        if (refreshable instanceof Activity) {
                            if (((Activity) refreshable).isFinishing()
                                    || ((Activity) refreshable).isDestroyed()) {
                                return;
                            }
                        }
                        if (refreshable instanceof Fragment) {
                            // A fragment without an activity is not attached, so it is not
                            // refreshed.
                            if (((Fragment) refreshable).getActivity() == null) {
                                return;
                            }
                        }
                        Log.d(TAG, "auto refresh on network available");
                        refreshable.refreshData();
                    }
                });
            }
        }
    }
}
