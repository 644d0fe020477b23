/*
 * Reports one custom analytics event built from a debug intent. Every extra except "event" and
 * every query parameter of the intent's data URI is added to the common parameters. The event is
 * then tracked under the name held in the "event" extra.
 */
package com.xiaomi.appuniverse.testsupport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Set;

/**
 * 上报一条自定义统计<br>
 * 必须传入 包括 event 在内的所有字段<br>
 */
public class AnalyticsProcessor extends Processor {

    @Override
    void process(Intent intent) {
        AnalyticsUtils.enableDebug();
        AnalyticParams params = AnalyticParams.commonParams();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                // The "event" extra is the event name passed to trackEvent, so it is kept out of
                // the parameter set.
                if (!TextUtils.equals("event", key)) {
                    params.add(key, bundle.get(key));
                }
            }
        }

        Uri uri = intent.getData();
        if (uri != null) {
            Set<String> keys = uri.getQueryParameterNames();
            if (keys != null) {
                for (String key : keys) {
                    params.add(key, uri.getQueryParameter(key));
                }
            }
        }
        // With no extras at all, the event name passed is null, although URI query parameters may
        // still be reported.
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", bundle != null ? bundle.getString("event") : null, params);
    }

}
