/*
 * Refreshes the cloud configuration from the server at most once per 24 hours, when started
 * through sync().
 */
package com.xiaomi.appuniverse.service;

import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ServiceUtils;

public class CloudConfigSyncService extends ForegroundIntentService {
    public static final String TAG = "CloudConfigSyncService";

    public CloudConfigSyncService() {
        super(CloudConfigSyncService.class.getCanonicalName());
    }

    /**
     * The explicit intent, limited to the app's own package, starts this service without blocking
     * the caller.
     */
    public static void sync() {
        Intent intent = new Intent(AppGlobals.getContext(), CloudConfigSyncService.class);
        intent.setPackage(MarketApp.getPkgName());
        ServiceUtils.startServiceAsync(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (MarketUtils.DEBUG_SILENCE_SCENE_ENABLE) {
            Log.i(TAG, "onHandleIntent DEBUG_SILENCE_SCENE_ENABLE:" + MarketUtils.DEBUG_SILENCE_SCENE_ENABLE);
            return;
        }
        // 1000 × 60 × 60 × 24 = 86,400,000 ms. CloudConfig decides from its last sync time whether
        // that much has passed.
        if (CloudConfig.shouldSyncConfigByTime(1000L * 60 * 60 * 24)) {
            CloudConfig.get().syncConfigFromServer();
        }
    }
}
