/*
 * Forwards an app push to AppArrangeService. It reads "appId" and "packageName" from the push
 * extras and starts the service with them, a fixed page tag and a fixed subscribe type.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.push.mi_push.base.PushMessageProcessor;
import com.xiaomi.appuniverse.data.AppArrangeService;
import com.xiaomi.appuniverse.util.Log;

import java.util.Map;

public class PushAppMessageProcessor extends PushMessageProcessor {
    public static final String TAG = "PushAppMessageProcessor";
    public static final String GAME_NEW_SUBSCRIBE = "gameNewSubscribe";

    private void startAppPush(Context context, String appId, String packageName) {
        Log.i(TAG, "startAppPush, appId=" + appId + ", packageName=" + packageName);
        Intent intent = new Intent(context, AppArrangeService.class);
        intent.putExtra("appId", appId);
        intent.putExtra("packageName", packageName);
        intent.putExtra("pageTag", TAG);
        intent.putExtra("subscribe_type", GAME_NEW_SUBSCRIBE);
        // Every push extra is copied after the fixed values, so an extra named "pageTag" or
        // "subscribe_type" overwrites them, and "appId" and "packageName" are written again with
        // the same values.
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            Log.i(TAG, "startAppPush, key=" + entry.getKey() + ", value=" + entry.getValue());
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        AppGlobals.startService(intent);
    }

    @Override
    public void processMessage() {
        // Either value is null when its key is absent, and it is passed on as a null extra.
        String appId = extras.get("appId");
        String packageName = extras.get("packageName");
        startAppPush(AppGlobals.getContext(), appId, packageName);
    }

}
