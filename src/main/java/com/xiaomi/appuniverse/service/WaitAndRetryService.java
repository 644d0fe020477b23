/*
 * A base foreground service that runs a subclass's tryDoWork off the main thread for each start
 * intent and can retry one intent a limited number of times. onStartCommand stores the startId in
 * the intent. startCheck cancels any pending retry, stops early when either MarketUtils switch is
 * on, and otherwise calls tryDoWork, stopping that start if it returns false. A subclass calls
 * retryLaterIfNeeded from tryDoWork to post mRetryRunnable on the main handler, which runs
 * startCheck again with the saved intent. Retry state tracks one intent at a time.
 */
package com.xiaomi.appuniverse.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

public abstract class WaitAndRetryService extends ForegroundService {
    public static final int RETRY_MAX_COUNT = 3;
    /**
     * Retries are spaced 10 s apart, and no retry is scheduled once 30 s have passed since the
     * first one, measured with elapsedRealtime.
     */
    public static final long RETRY_TIME_INTERVAL = 10 * 1000;
    public static final long RETRY_TIME_MAX_DURATION = 30 * 1000;
    private long mRetryStartTime = 0;
    private int mRetryCount = 0;
    private Intent mRetryIntent = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startCheck(final Intent intent) {
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                // Clears a posted retry so a new start and a pending retry do not both run
                // tryDoWork.
                MarketApp.getMainHandler().removeCallbacks(mRetryRunnable);

                if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
                    Log.i("WaitAndRetryService", "---->>>WaitAndRetryService startCheck DEBUG_SILENCE_SCENE_ENABLE = true");
                    stopSelfWithStartId(intent);
                    return;
                }

                if (MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER) {
                    Log.i("WaitAndRetryService", "WaitAndRetryService startCheck APP_UNIVERSE_ENABLE_START_JOB_SCHEDULER: "
                            + MarketUtils.APP_UNIVERSE_UNABLE_START_JOB_SCHEDULER);
                    stopSelfWithStartId(intent);
                    return;
                }

                // Returning true means the subclass keeps the start alive, for example with a
                // scheduled retry, and must stop it later itself.
                if (!tryDoWork(intent)) {
                    stopSelfWithStartId(intent);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent has nothing to check, so this start is stopped at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Lets stopSelfWithStartId stop only this start; stopSelf(startId) leaves the service
        // running if a newer start has arrived.
        intent.putExtra("serviceStartId", startId);
        startCheck(intent);
        return START_NOT_STICKY;
    }

    protected abstract String getLogTag();

    protected abstract boolean tryDoWork(Intent intent);

    /**
     * The first call adopts intent; while one is tracked, any other Intent object gets false. The
     * count is checked before it is incremented, so calls with counts 0 through 3 schedule
     * retries. At 10 s spacing, though, the fourth call comes at about 30 s, where the time check
     * can end it first.
     */
    protected boolean retryLaterIfNeeded(Intent intent) {
        if (mRetryIntent == null) {
            stopRetry();
            mRetryIntent = intent;
            mRetryCount = 0;
            mRetryStartTime = SystemClock.elapsedRealtime();
        } else {
            if (intent != mRetryIntent) return false;
        }

        if (mRetryCount > RETRY_MAX_COUNT
                || SystemClock.elapsedRealtime() - mRetryStartTime > RETRY_TIME_MAX_DURATION) {
            stopRetry();
            return false;
        }

        mRetryCount++;
        MarketApp.runOnMainThreadDelayed(mRetryRunnable, RETRY_TIME_INTERVAL);
        return true;
    }

    protected void stopRetry() {
        // Only clears the intent; a runnable that is already posted finds null and does nothing.
        mRetryIntent = null;
    }

    protected void stopSelfWithStartId(Intent intent) {
        // Uses -1 if the extra was never set.
        stopSelf(intent.getIntExtra("serviceStartId", -1));
    }

    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the intent when the runnable runs, so a stopRetry in between cancels the
            // retry.
            final Intent retryIntent = mRetryIntent;
            if (retryIntent != null) {
                Log.i(getLogTag(), "[AutoDownload] retry " + mRetryCount);
                MarketApp.getMainHandler().removeCallbacks(mRetryRunnable);
                startCheck(retryIntent);
            }
        }
    };
}
