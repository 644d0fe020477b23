/*
 * Bridge methods that a page script can call through the WebView's JavaScript interface to report
 * ad and analytics events and to read tracking parameters. Most tracking calls hand their work to
 * ThreadUtils.runInAsyncTask so the call returns at once. The ad-monitor, custom and event-action
 * methods instead call AnalyticsUtils directly on the calling thread.
 */
package com.xiaomi.appuniverse.common.webview;

import android.webkit.JavascriptInterface;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketAdInterface {
    @JavascriptInterface
    public String getOneTrackVarParams() {
        // Returns a JSON object string with client_session_id, crowd_id and exp_id. JSONObject.put
        // with a null value removes the key, so a null crowd id leaves only client_session_id and
        // exp_id.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("client_session_id", OneTrackParams.Companion.getSessionIdValue());
            String crowdId = OneTrackParams.Companion.getCrowdId();
            jsonObject.put("crowd_id", crowdId);
            String expId = OneTrackParams.Companion.getExpId();
            jsonObject.put("exp_id", expId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @JavascriptInterface
    public void trackAdAction(final String url, final String eventName, final String params) {
        // The page's call returns before the event is tracked.
        ThreadUtils.runInAsyncTask(() -> AnalyticsUtils.trackAdAction(url, eventName, params));
    }

    @JavascriptInterface
    public void trackAdAction(final String url, final String eventName, final String params, final String extraParams) {
        ThreadUtils.runInAsyncTask(() -> AnalyticsUtils.trackAdAction(url, eventName, params, extraParams));
    }

    @JavascriptInterface
    public void trackAdActionWithAdMonitor(final String url, final String eventName, final String params1, final String params2) {
        trackAdActionWithAdMonitor(url, null, eventName, params1, params2);
    }

    @JavascriptInterface
    public void trackAdActionWithAdMonitor(final String url, final String eventName, final String apiReportUrl, final String params1, final String params2) {
        AnalyticsUtils.trackAdActionWithAdMonitor(url, eventName, apiReportUrl, params1, params2);
    }

    @JavascriptInterface
    public void trackCustomAction(final String impressionId, final String tag) {
        AnalyticsUtils.trackCustomAction(impressionId, tag);

    }

    @JavascriptInterface
    public void trackEventAction(final String category, final String action, final String label) {
        AnalyticsUtils.trackEventAction(category, action, label);

    }

    @JavascriptInterface
    public void trackEventAction(final String category, final String action, final String label, final String value) {
        AnalyticsUtils.trackEventAction(category, action, label, value);
    }

    @JavascriptInterface
    public void addExpId(String expId) {
        // Empty or null ids are dropped rather than recorded.
        if (!TextUtils.isEmpty(expId)) {
            OneTrackParams.Companion.addUseExpId(expId);
        }
    }

    @JavascriptInterface
    public boolean isNeedRemoveRepeatExposure() {
        return ExperimentManager.needRemoveRepeatExposure();
    }

    @JavascriptInterface
    public void trackEventByOneTrack(final String event, final String params) {
        ThreadUtils.runInAsyncTask(() -> {
            // An empty event name tracks nothing; the check runs inside the task, so a task is
            // scheduled either way.
            if (!TextUtils.isEmpty(event)) {
                OneTrackAnalyticUtils.trackEventForH5(event, params);
            }
        });
    }

    @JavascriptInterface
    public void trackMultiEventByOneTrack(final String event, final String params) {
        ThreadUtils.runInAsyncTask(() -> {

            if (!TextUtils.isEmpty(event)) {
                try {
                    // params must be a JSON array of objects; [{"a":1},{"b":2}] tracks the event
                    // twice, once with each element.
                    JSONArray arr = new JSONArray(params);
                    for (int i = 0; i < arr.length(); i++) {
                        OneTrackAnalyticUtils.trackEventForH5(event, arr.getJSONObject(i).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
