/*
 * Reports whether the system sleep mode is active by querying a powerkeeper content provider once
 * and then following its change broadcasts. The eagerly created singleton runs a FutureTask on
 * ThreadExecutors.EXECUTOR_ASYNC_TASK that first registers the broadcast receiver and then runs
 * the provider query. mSleepFuture holds that task until a broadcast replaces it with an already
 * completed BooleanFuture. inSleepMode waits at most 100 ms on whichever future is current and
 * reports false on timeout or failure.
 */
package com.xiaomi.appuniverse.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.compat.ContextCompat;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadExecutors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Provides the ability to know the current system sleep mode, from powerkeeper.
 */
public class SleepModeMonitor {
    private static final String TAG = "SleepModeMonitor";
    private static final String URI_SLEEP_MODE = "content://com.miui.powerkeeper.configure/GlobalFeatureTable";
    private static final String METHOD_GET_SLEEP_MODE_STATE = "getSleepModeState";
    private static final String KEY_IS_IN_SLEEP = "isInSleep";
    private static final String RECEIVE_SLEEP_MODE_CHANGED = "com.miui.powerkeeper_sleep_changed";
    private static final String EXTRA_STATE = "state";
    private static final String KEY_USER_ID = "userId";
    /**
     * Only this state counts as sleeping; any other value, including the -1 used when the extra is
     * missing, means awake.
     */
    private static final int STATE_ENTER_SLEEP = 1;
    /**
     * Volatile so that readers see the BooleanFuture swapped in by the broadcast receiver.
     */
    private volatile Future<Boolean> mSleepFuture;
    private static final SleepModeMonitor sInstance = new SleepModeMonitor();

    /**
     * The receiver is registered before the query runs, so a change broadcast during the query is
     * still handled.
     */
    SleepModeMonitor() {
        FutureTask<Boolean> future = new FutureTask<>(() -> {
            Application app = AppGlobals.getContext();
            registerBroadcast(app);
            return querySleepMode(app);
        });
        ThreadExecutors.EXECUTOR_ASYNC_TASK.execute(future);
        mSleepFuture = future;
    }

    public static SleepModeMonitor get() {
        return sInstance;
    }

    private boolean getSleepMode() {
        try {
            // Before the first query completes this can time out and return false, but the future
            // is kept, so a later call can still get the real answer.
            return mSleepFuture.get(100, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean inSleepMode() {
        return get().getSleepMode();
    }

    private void notifySleepModeChanged(int state) {
        Log.i(TAG, "notifySleepModeChanged:" + state);
        final boolean sleep = STATE_ENTER_SLEEP == state;
        // Once replaced, the initial query's future is no longer read, even if it finishes later.
        mSleepFuture = new BooleanFuture(sleep);
        trackSleepModeChanged(sleep);
    }

    private boolean querySleepMode(Context context) {
        try {
            Bundle extras = new Bundle();
            extras.putInt(KEY_USER_ID, ContextCompat.getUserId());
            Bundle bundle = context.getContentResolver()
                    .call(Uri.parse(URI_SLEEP_MODE), METHOD_GET_SLEEP_MODE_STATE, null, extras);
            // A null bundle throws here and, like any provider error, is logged and read as not
            // sleeping.
            return bundle.getBoolean(KEY_IS_IN_SLEEP);
        } catch (Exception e) {
            Log.e(TAG, "querySleepMode error", e);
            return false;
        }
    }

    private void registerBroadcast(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null
                        && RECEIVE_SLEEP_MODE_CHANGED.equals(intent.getAction())) {
                    // A state of 1 marks sleep; a missing extra arrives as -1 and is treated as
                    // awake.
                    notifySleepModeChanged(intent.getIntExtra(EXTRA_STATE, -1));
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(RECEIVE_SLEEP_MODE_CHANGED));
    }

    private void trackSleepModeChanged(boolean sleep) {
        Map<String, Object> props = new HashMap<>();
        props.put("receive_type", "sleep_mode_changed");
        props.put("sleep_mode", sleep);
        OneTrackAnalyticUtils.trackEvent("receive", props);
    }

    /**
     * Already completed Future holding a fixed value: it cannot be cancelled, and both get
     * overloads return at once, ignoring any timeout.
     */
    private static class BooleanFuture implements Future<Boolean> {
        private final Boolean mValue;

        BooleanFuture(boolean value) {
            mValue = value;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Boolean get() throws ExecutionException, InterruptedException {
            return mValue;
        }

        @Override
        public Boolean get(long timeout, TimeUnit unit) throws ExecutionException,
                InterruptedException, TimeoutException {
            return mValue;
        }
    }
}
