/*
 * Started service that, on each start request, clears the stored badge count asynchronously and
 * records an analytics event. onBind returns null, so it cannot be bound. onStartCommand returns
 * 2, Android's START_NOT_STICKY, so the system does not recreate the service after killing it.
 */
package com.xiaomi.appuniverse.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.util.Log;

public class SubScriptService extends Service {
    private static final String REF_SERVICE = "SubScriptService";
    private static final String TAG = "SubScriptService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SubScriptManager.clearCount();
        Log.i(TAG, "onStartCommand");
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", REF_SERVICE, AnalyticParams.commonParams());
        return 2;
    }
}
