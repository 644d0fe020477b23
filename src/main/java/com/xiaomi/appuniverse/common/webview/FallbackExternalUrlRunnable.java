/*
 * Delayed task that opens a fallback URL outside the WebView unless something cancels it first.
 * start registers an app-wide lifecycle listener and posts this runnable on the main handler after
 * the timeout. cancel removes the posted run, and the pause of any activity triggers cancel. When
 * the task runs, it first tries MarketUtils.tryHandleGooglePlayUrl, then launches the URL as a
 * browsable intent with its explicit targets cleared.
 */
package com.xiaomi.appuniverse.common.webview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.util.BaseActivityLifecycleCallbacks;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;

public class FallbackExternalUrlRunnable implements Runnable {
    private static final String TAG = "FallbackExternalUrl";

    private boolean isStarted;
    /**
     * Set at the very start of run, before any early return, so it is true even when the activity
     * was already finishing.
     */
    private boolean isFinished;

    private Activity context;
    private String url;
    private long timeout;

    /**
     * The pause of any activity in the app, including the host, removes a pending run.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new BaseActivityLifecycleCallbacks() {
        @Override
        public void onActivityPaused(Activity activity) {
            cancel();
        }
    };

    public FallbackExternalUrlRunnable(Context context, String url, long timeout) {
        // Throws ClassCastException unless the context is an Activity.
        this.context = (Activity) context;
        this.url = url;
        this.timeout = timeout;
    }

    public void cancel() {
        MarketApp.getMainHandler().removeCallbacks(this);
    }

    public boolean isFinished() {
        return isFinished;
    }

    @Override
    public void run() {
        isFinished = true;

        if (context.isFinishing()) {
            return;
        }

        if (MarketUtils.tryHandleGooglePlayUrl(context, url)) {
            Log.i(TAG, "start google play from fallback");
            return;
        }

        Intent intent = MarketUtils.parseUrlIntoIntent(url);
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                context.startActivity(intent);
                Log.i(TAG, "start activity from from fallback");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public void start() {
        isStarted = true;
        AppGlobals.getContext().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        MarketApp.runOnMainThreadDelayed(this, timeout);
    }
}
