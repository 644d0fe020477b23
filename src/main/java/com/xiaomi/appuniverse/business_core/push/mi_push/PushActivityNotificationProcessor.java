/*
 * Opens the intent built by the parent processor, then reports a push "click" event tagged with
 * the intent's "pageRef" extra.
 */
package com.xiaomi.appuniverse.business_core.push.mi_push;

import android.content.Intent;

import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.util.ActivityUtil;

import java.util.HashMap;

public class PushActivityNotificationProcessor extends PushActivityProcessor {

    @Override
    protected void processIntent(Intent intent) {
        ActivityUtil.tryStartActivityWithCurrActivity(intent);

        // A missing "pageRef" yields null, and that null still goes into the tracking params.
        String oneTrackRef = intent.getStringExtra("pageRef");

        HashMap<String, Object> params = new HashMap<>();
        params.put("oneTrackRef", oneTrackRef);
        UpdateTrackUtil.trackPush("click", params);
    }
}
