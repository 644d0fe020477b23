/*
 * Routes ad and event analytics records from static helper calls to a swappable tracker. By
 * default that tracker is a no-op that only logs a warning; setEnable(true) swaps in a working
 * one. The working tracker queues each record on a single-thread executor and adds a device
 * validation token (and in one strategy a uniqueId) to the JSON payload. Then, depending on the
 * tracking strategy read from ExperimentManager, it sends the record through the Analytics SDK,
 * through OneTrack, or through both. The device token is fetched from a system content provider,
 * cached in a static field, and its fetch time is kept in preferences.
 */
package com.xiaomi.appuniverse.common.analytics.ad_analytics;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.appuniverse.util.UriUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";
    /**
     * Method name, result key and JSON key used when asking the analytics content provider for the
     * device token; AD_PARAM_DEVICE_TOKEN is the field name the token is written under in outgoing
     * JSON payloads and Action params.
     */
    public static final String METHOD_GET_DEVICE_VALIDATION_TOKEN = "getDeviceValidationToken";
    public static final String RESULT_DEVICE_VALIDATION_TOKEN_JSON = "device_token_json";
    public static final String KEY_DEVICE_VALIDATION_TOKEN = "token";
    public static final String AD_PARAM_DEVICE_TOKEN = "device_token";

    /**
     * Preference key holding the epoch millis of the last completed provider query. It persists
     * across restarts while sCurrentDeviceToken does not, so after a restart the empty cache
     * forces a fresh query regardless of this time.
     */
    private static final String PREF_LAST_GET_DEVICE_TOKEN_TIME = "last_get_device_token_time";
    private static final String DEFAULT_DEVICE_TOKEN = "";
    /**
     * Cached token, volatile so a value written on the executor thread is seen by callers on other
     * threads. An empty value makes the next lookup query the provider, unless the provider was
     * already found missing.
     */
    private static volatile String sCurrentDeviceToken = DEFAULT_DEVICE_TOKEN;
    // 刷新DeviceToken的最短时间间隔
    private static final long REFRESH_DEVICE_VALIDATION_TOKEN_INTERVAL = 24 * 60 * 60 * 1000 - 2 * 60 * 1000;
    // 防止不断访问ContentProvider,记录是否支持DeviceValidationToken
    private static boolean sIsDeviceTokenAvaliable = true;


    /**
     * Starts as the no-op tracker, so nothing is recorded until setEnable(true) runs; volatile so
     * a swap made by setEnable is seen by every thread that calls the static helpers.
     */
    static volatile AnalyticsUtils.AnalyticTracker tracker = new AnalyticTrackEmptyImpl();

    /**
     * Content provider authority that getDeviceValidationToken acquires a client for.
     */
    private static final Uri uri = Uri.parse("content://com.miui.analytics.server.AnalyticsProvider");

    /**
     * The one-line static methods below only forward to the current tracker, so while tracking is
     * disabled each of them just logs a warning.
     */
    public static void track(Action action) {
        tracker.track(action);
    }

    public static void track(String configKey, String appId, Action action) {
        tracker.track(configKey, appId, action);
    }

    public static void trackEvent(String category, String event,AnalyticParams analyticParams) {
        trackEventWithAdMonitor(category, event,analyticParams, null);
    }

    public static void trackEventAction(String adId, String category, String event) {
        tracker.trackEventAction(adId, category, event);
    }

    public static void trackEventAction(String configKey, String event, String parameter, String json) {
        tracker.trackEventAction(configKey, event, parameter, json);
    }

    /**
     * Passes a null category, so the SDK fallback path later uses the adId/event/json form of
     * trackAdAction without a category.
     */
    public static void trackAdActionWithAdMonitor(String adId, String event, String json, String adMonitorUrl) {
        tracker.trackAdActionWithAdMonitor(adId, null, event, json, adMonitorUrl);
    }

    public static void trackAdActionWithAdMonitor(String configKey, String category, String event, String json,
                                                  String adMonitorUrl) {
        tracker.trackAdActionWithAdMonitor(configKey, category, event, json, adMonitorUrl);
    }

    public static void trackAdAction(String adId, String event, String json) {
        tracker.trackAdAction(adId, event, json);
    }

    public static void trackAdAction(String configKey, String category, String event, String json) {
        tracker.trackAdAction(configKey, category, event, json);
    }

    public static void trackCustomAction(String adId, String json) {
        tracker.trackCustomAction(adId, json);
    }

    /**
     * Builds a "single" format payload. The category is sent as the action type and the event name
     * travels inside the JSON as "ref". A null params object is replaced with
     * AnalyticParams.commonParams().
     */
    public static void trackEventWithAdMonitor(String category, String event, AnalyticParams analyticParams, String adMonitorUrl) {
        if (analyticParams == null) {
            analyticParams = AnalyticParams.commonParams();
        }
        // An existing "ref" that differs from the event is overwritten below; debug builds show a
        // toast so the lost value is noticed.
        String contextRef = analyticParams.get("ref");
        if (contextRef != null && !contextRef.equals(event)) {
            ExceptionUtils.showToastIfDebug("analytics event: ref " + contextRef + " in params will be replaced");
        }
        // A null event only warns; the record is still sent with a null "ref".
        if (event == null) {
            ExceptionUtils.showToastIfDebug("analytics event: null event name is not allowed");
        }
        // Example: params {a:1}, category "VIEW", event "home" gives
        // {"a":1,"ref":"home","e":"VIEW","format":"single"}, tracked with action type "VIEW" under
        // the default config key.
        Map<String, Object> parentMap = analyticParams.asMap();
        parentMap.put("ref", event);
        parentMap.put("e", category);
        parentMap.put("format", "single");
        JSONObject jsonObject = new JSONObject(parentMap);
        // An empty or null monitor URL takes the plain path; otherwise the URL string, expected to
        // be a JSON array, is parsed later on the executor thread.
        if (TextUtils.isEmpty(adMonitorUrl)) {
            trackAdAction(ConfigKey.getDeaultKey(), category, jsonObject.toString());
        } else {
            trackAdActionWithAdMonitor(ConfigKey.getDeaultKey(), category, jsonObject.toString(), adMonitorUrl);
        }
    }

    public static void trackMultiEvent(String parentCategory, String parentEvent, AnalyticParams ctxParams, List<AnalyticParams> itemParams) {
        trackMultiEventWithAdMonitor(parentCategory, parentEvent, ctxParams, itemParams, null);
    }

    /**
     * Produces
     * {"context":{...ctx,"ref":parentEvent,"e":parentCategory},"items":[...],"format":"multiple"}
     * and tracks it with parentCategory as the action type. Only JSONException is caught here; any
     * other exception reaches the caller.
     */
    public static void trackMultiEventWithAdMonitor(String parentCategory, String parentEvent,
                                                    AnalyticParams ctxParams, List<AnalyticParams> itemParams,
                                                    String adMonitorUrl) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (ctxParams == null) {
                ctxParams = AnalyticParams.commonParams();
            }
            String contextRef = ctxParams.get("ref");
            if (contextRef != null && !contextRef.equals(parentEvent)) {
                ExceptionUtils.showToastIfDebug("analytics event: ref " + contextRef + " in ctxParams will be replaced");
            }
            if (parentEvent == null) {
                ExceptionUtils.showToastIfDebug("analytics event: null event name is not allowed");
            }

            Map<String, Object> map = ctxParams.asMap();
            map.put("ref", parentEvent);
            map.put("e", parentCategory);
            jsonObject.put("context", new JSONObject(map));
            JSONArray jsonArray = new JSONArray();
            // Each item's map becomes one array element, in list order; an empty list yields an
            // empty "items" array.
            for (AnalyticParams analyticParams : itemParams) {
                JSONObject jsonItemObj = new JSONObject(analyticParams.asMap());
                jsonArray.put(jsonItemObj);
            }
            jsonObject.put("items", jsonArray);
            jsonObject.put("format", "multiple");
            if (TextUtils.isEmpty(adMonitorUrl)) {
                trackAdAction(ConfigKey.getDeaultKey(), parentCategory, jsonObject.toString());
            } else {
                trackAdActionWithAdMonitor(ConfigKey.getDeaultKey(), parentCategory, jsonObject.toString(), adMonitorUrl);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }
    /**
     * Working tracker. Every public method posts a Runnable to the executor, so callers never
     * block on SDK calls or on the provider query made while appending the device token.
     */
    private static class AnalyticTrackImpl implements AnalyticsUtils.AnalyticTracker {

        /**
         * One thread means records are sent one at a time in submission order.
         */
        private static ThreadPoolExecutor sExecutor = ThreadExecutors.newFixedThreadPool(1, "MarketAdRecordExecutor");

        @Override
        public void track(final Action action) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // Always uses the default config key's tracker, whatever the caller intended.
                    getAnalytics().getTracker(ConfigKey.getDeaultKey()).track(appendParams(action));
                }
            });
        }

        @Override
        public void trackEventAction(final String adId, final String event, final String json) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (MarketUtils.DEBUG) {
                        Log.v(TAG, "trackEventAction, configKey: " + adId + ", eventName: " + event + "\n" + json);
                    }
                    // The strategy is read inside each Runnable, so a change made by the
                    // experiment applies from the next queued record on. Only "checkdata" adds a
                    // uniqueId, and both channels receive the same string, so their copies carry
                    // the same uniqueId.
                    String trackingStrategy = getAnalyticStrategy();
                    String jsonStr = appendParams(json, null, trackingStrategy.equals("checkdata"));
                    Log.i(TAG, "trackAdAction2 trackingStrategy=" + trackingStrategy + ",event=" + event);
                    if (trackingStrategy.equals("checkdata")) {
                        trackEventActionInner(adId, event, null, jsonStr);
                        // getEventName lower-cases CLICK and VIEW for OneTrack; no monitor URLs
                        // are sent on this path.
                        trackAdWithOneTrack(getEventName(event), jsonStr, adId, null);
                    } else if (trackingStrategy.equals("useonetrack")) {
                        trackAdWithOneTrack(getEventName(event), jsonStr, adId, null);
                    } else {
                        trackEventActionInner(adId, event, null, jsonStr);
                    }



                }
            });
        }

        @Override
        public void trackAdActionWithAdMonitor(final String adId, final String adCategory, final String event, final String json, final String adMonitorUrl) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (MarketUtils.DEBUG) {
                        Log.v(TAG, "trackAdActionWithThirdPartyMonitor, configKey: " + adId + (TextUtils.isEmpty(adCategory) ? "" : (", adCategory: " + adCategory))
                                + ", actionType: " + event + "\n" + json + "\nmonitorUrls: " + adMonitorUrl);
                    }


                    try {
                        String trackingStrategy = getAnalyticStrategy();
                        // One requestId is used both as the payload's uniqueId and in the
                        // rewritten monitor URLs, linking them together.
                        String requestId = UUID.randomUUID().toString();
                        String newJson = appendParams(json, requestId, trackingStrategy.equals("checkdata"));
                        Log.i(TAG, "trackAdActionWithAdMonitor strategy=" + trackingStrategy + ",event=" + event);
                        if (trackingStrategy.equals("checkdata")) {
                            // If adMonitorUrl is empty the map has neither key, so both get calls
                            // yield null lists.
                            HashMap<String, List<String>> adMonitorUrlMap = convertMonitorUrlToMap(requestId, adMonitorUrl);
                            trackAdWithAnalyticSDK(event, newJson, adMonitorUrlMap.get("sdkMonitorUrl"), adCategory, adId);
                            trackAdWithOneTrack(getEventName(event), newJson, adId, adMonitorUrlMap.get("onetrackMonitorUrl"));
                        } else if (trackingStrategy.equals("useonetrack")) {
                            List<String> adMonitorList = convertMonitorUrlToList(adMonitorUrl);
                            trackAdWithOneTrack(getEventName(event), newJson, adId, adMonitorList);
                        } else {
                            List<String> adMonitorList = convertMonitorUrlToList(adMonitorUrl);
                            trackAdWithAnalyticSDK(event, newJson, adMonitorList, adCategory, adId);
                        }
                    } catch (Exception e) {
                        // Any failure, such as a monitor string that is not a JSON array, falls
                        // back to a plain SDK ad action without monitors or uniqueId, then reports
                        // "exception" through trackRequest.
                        trackAdActionInner(adId, null, event, appendParams(json, null, false));
                        trackRequest("exception", event, json);
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void trackAdAction(final String adId, final String event, final String json) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (MarketUtils.DEBUG) {
                        Log.v(TAG, "trackAdAction, configKey: " + adId + ", actionType: " + event + "\n" + json);
                    }
                    String trackingStrategy = getAnalyticStrategy();
                    String jsonStr = appendParams(json, null, trackingStrategy.equals("checkdata"));
                    Log.i(TAG, "trackAdAction1 trackingStrategy=" + trackingStrategy + ",event=" + event);
                    if (trackingStrategy.equals("checkdata")) {
                        trackAdActionInner(adId, null, event, jsonStr);
                        trackAdWithOneTrack(getEventName(event), jsonStr, adId, null);
                    } else if (trackingStrategy.equals("useonetrack")) {
                        trackAdWithOneTrack(getEventName(event), jsonStr, adId, null);
                    } else {
                        trackAdActionInner(adId, null, event, jsonStr);
                    }
                }
            });
        }

        @Override
        public void trackCustomAction(final String adId, final String json) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (MarketUtils.DEBUG) {
                        Log.v(TAG, "trackCustomAction, configKey: " + adId + "\n" + json);
                    }
                    Log.i(TAG, "trackCustomAction trackingStrategy=" + getAnalyticStrategy());
                    // Custom actions skip the strategy switch and always go to the SDK.
                    // trackRequest receives the original json, without the token.
                    getAnalytics().trackCustomAction(adId, appendParams(json, null, false));
                    trackRequest("track_custom", null, json);
                }
            });
        }

        @Override
        public void trackEventAction(final String adId, final String event, final String parameter, final String json) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (MarketUtils.DEBUG) {
                        Log.v(TAG, "trackEventAction, configKey: " + adId + ", eventName: " + event + "\n" + json);
                    }
                    String trackingStrategy = getAnalyticStrategy();
                    String jsonStr = appendParams(json, null, trackingStrategy.equals("checkdata"));
                    Log.i(TAG, "trackAdAction4 trackingStrategy=" + trackingStrategy + ",event=" + event);
                    if (trackingStrategy.equals("checkdata")) {
                        trackEventActionInner(adId, event, parameter, jsonStr);
                        trackAdWithOneTrack(getEventName(event), jsonStr, adId, null);
                    } else if (trackingStrategy.equals("useonetrack")) {
                        trackAdWithOneTrack(getEventName(event), jsonStr, adId, null);
                    } else {
                        trackEventActionInner(adId, event, parameter, jsonStr);
                    }
                }
            });
        }

        @Override
        public void track(final String adId, final String actionTag, final Action action) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    // An empty OAID selects the Android ID as the id type; otherwise GUID is used.
                    // The same rule appears in each SDK call below.
                    getAnalytics().getTracker(adId).track(actionTag, appendParams(action), Client.isOaIdEmpty() ? LogEvent.IdType.TYPE_ANDROID_ID : LogEvent.IdType.TYPE_GUID);
                    Log.i(TAG, "trackOther trackingStrategy=" + getAnalyticStrategy());
                    if (MarketUtils.DEBUG) {
                        Log.i("FocusVideoAdManager " + TAG, "trackAdActionMsa, configKey: " + adId + ", appId: " + actionTag + ", actionType: " + action.toString());
                    }
                    trackRequest("track_other", null, action.toString());
                }
            });
        }

        @Override
        public void trackAdAction(final String configKey, final String category, final String event, final String json) {
            sExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (MarketUtils.DEBUG) {
                        Log.v(TAG, "trackAdAction, configKey: " + configKey + ", actionType: " + event + "\n" + json);
                    }
                    String trackingStrategy = getAnalyticStrategy();
                    String jsonStr = appendParams(json, null, trackingStrategy.equals("checkdata"));
                    Log.i(TAG, "trackAdAction3 trackingStrategy=" + trackingStrategy + ",event=" + event);
                    if (trackingStrategy.equals("checkdata")) {
                        trackAdActionInner(configKey, category, event, jsonStr);
                        trackAdWithOneTrack(getEventName(event), jsonStr, configKey, null);
                    } else if (trackingStrategy.equals("useonetrack")) {
                        trackAdWithOneTrack(getEventName(event), jsonStr, configKey, null);
                    } else {
                        trackAdActionInner(configKey, category, event, jsonStr);
                    }
                }
            });
        }

        /**
         * A null or empty category picks the SDK overload without a category.
         */
        private static void trackAdActionInner(String adId, String category, String event, String json) {
            if (TextUtils.isEmpty(category)) {
                getAnalytics().trackAdAction(adId, event, json, Client.isOaIdEmpty() ? LogEvent.IdType.TYPE_ANDROID_ID : LogEvent.IdType.TYPE_GUID);
            } else {
                getAnalytics().trackAdAction(adId, category, event, json, Client.isOaIdEmpty() ? LogEvent.IdType.TYPE_ANDROID_ID : LogEvent.IdType.TYPE_GUID);
            }
        }

        /**
         * Monitor URLs are attached to a new AdAction. The JSON body is added only when non-empty,
         * and the category only when non-empty. The action is tracked through the tracker for
         * configKey.
         */
        private void trackAdWithAnalyticSDK(String event, String json, List<String> adMonitorUrlList, String category,
                                            String configKey) {
            AdAction adAction = Actions.newAdAction(event);
            adAction.addAdMonitor(adMonitorUrlList);
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adAction.addContent(jsonObject);
            }
            if (!TextUtils.isEmpty(category)) {
                adAction.setCategory(category);
            }
            getAnalytics().getTracker(configKey).track(adAction,
                    Client.isOaIdEmpty() ? LogEvent.IdType.TYPE_ANDROID_ID : LogEvent.IdType.TYPE_GUID);
        }

        /**
         * When JSONUtils.jsonToMap returns null, a small empty map is used so the event is still
         * sent. A non-empty configKey is added as "key".
         */
        private void trackAdWithOneTrack(String event, String json, String configKey, List<String> adMonitorUrlList) {
            NonNullMap<String, Object> dataMap = JSONUtils.jsonToMap(json);
            if (dataMap == null) {
                dataMap = new NonNullMap<String, Object>(new HashMap<String, Object>(4));
            }
            if (!TextUtils.isEmpty(configKey)) {
                dataMap.put("key", configKey);
            }
            OneTrackAnalyticUtils.trackAdEvent(event, dataMap, adMonitorUrlList);
        }

        /**
         * Example: "CLICK" becomes "click" and "VIEW" becomes "view"; "DOWNLOAD" stays as is. The
         * match is case-sensitive.
         */
        private String getEventName(String category) {
            String eventName;
            if (category.equals("CLICK") || category.equals("VIEW")) {
                eventName = category.toLowerCase();
            } else {
                eventName = category;
            }
            return eventName;
        }

        /**
         * Callers pass their extra parameter as category; null or empty selects the SDK overload
         * without it.
         */
        private static void trackEventActionInner(String adId, String event, String category, String json) {
            if (TextUtils.isEmpty(category)) {
                getAnalytics().trackEventAction(adId, event, json, Client.isOaIdEmpty() ? LogEvent.IdType.TYPE_ANDROID_ID : LogEvent.IdType.TYPE_GUID);
            } else {
                getAnalytics().trackEventAction(adId, event, category, json, Client.isOaIdEmpty() ? LogEvent.IdType.TYPE_ANDROID_ID : LogEvent.IdType.TYPE_GUID);
            }
        }

        /**
         * Reports how a record was forwarded as a OneTrack request event. item_type is the current
         * strategy; item_name and message are added only when non-empty.
         */
        private void trackRequest(String type, String actionType, String jsonStr) {
            HashMap<String, Object> paramsMap = new HashMap<String, Object>(6);
            if (!TextUtils.isEmpty(actionType)) {
                paramsMap.put("item_name", actionType);
            }
            paramsMap.put("item_type", getAnalyticStrategy());
            if (!TextUtils.isEmpty(jsonStr)) {
                paramsMap.put("message", jsonStr);
            }
            paramsMap.put("request_result", type);
            paramsMap.put("request_type", "transfer_sdk");
            OneTrackRequestUtil.trackRequestEvent(paramsMap);
        }

        private String getAnalyticStrategy() {
            return ExperimentManager.getTrackingStrategy();
        }

        /**
         * Splits a JSON array of monitor URLs by channel. Example: [A, B] where only B contains
         * the check domain gives sdkMonitorUrl [A, B'] and onetrackMonitorUrl [B'']. B' and B''
         * are B with uniqueId set to requestId and source set to "sdk" and "onetrack"
         * respectively. A non-array string throws JSONException to the caller.
         */
        private HashMap<String, List<String>> convertMonitorUrlToMap(String requestId, String monitorUrl) throws JSONException {
            String onetrackParam = "onetrack";
            String sdkParam = "sdk";
            HashMap<String, List<String>> adMonitorMap = new HashMap<String, List<String>>(8);
            if (TextUtils.isEmpty(monitorUrl)) {
                return adMonitorMap;
            }
            String sdkTrackDomain = "monitor-check.ad.xiaomi.com";
            String monitorUrlParam = "source";
            String requestIdParam = "uniqueId";
            List<String> urlMapList = new ArrayList<String>();
            List<String> sdkUrlMapList = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(monitorUrl);
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getString(i);

                // A plain substring test on the whole URL; URLs without the domain go to the SDK
                // list unchanged and are never sent to OneTrack.
                if (url.contains(sdkTrackDomain)) {
                    String newUrl = UriUtils.updateParameter(url, requestIdParam, requestId);
                    String onetrackUrl = UriUtils.updateParameter(newUrl, monitorUrlParam, onetrackParam);
                    String sdkUrl = UriUtils.updateParameter(newUrl, monitorUrlParam, sdkParam);
                    sdkUrlMapList.add(sdkUrl);
                    urlMapList.add(onetrackUrl);
                } else {
                    sdkUrlMapList.add(url);
                }
            }
            adMonitorMap.put("sdkMonitorUrl", sdkUrlMapList);
            adMonitorMap.put("onetrackMonitorUrl", urlMapList);
            return adMonitorMap;
        }

        /**
         * Same parsing as above without rewriting; an empty input gives an empty list rather than
         * null.
         */
        private List<String> convertMonitorUrlToList(String monitorUrl) throws JSONException {
            List<String> urlMapList = new ArrayList<String>();
            if (TextUtils.isEmpty(monitorUrl)) {
                return urlMapList;
            }
            JSONArray jsonArray = new JSONArray(monitorUrl);
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.getString(i);
                urlMapList.add(url);
            }
            return urlMapList;
        }

        @Override
        public String getDeviceValidationToken() {
            // Once the provider is found missing, the flag stays false for the rest of the
            // process, and every call returns the empty default without querying.
            if (!sIsDeviceTokenAvaliable) {
                return DEFAULT_DEVICE_TOKEN;
            }
            long lastTime = PrefUtils.getLong(PREF_LAST_GET_DEVICE_TOKEN_TIME, 0);
            long nowTime = System.currentTimeMillis();
            // The interval is 86,400,000 - 120,000 = 86,280,000 ms (23h58m). A cached non-empty
            // token younger than that is returned without a provider query.
            if (nowTime - lastTime < REFRESH_DEVICE_VALIDATION_TOKEN_INTERVAL && !TextUtils.isEmpty(sCurrentDeviceToken)) {
                return sCurrentDeviceToken;
            }
            ContentResolver contentResolver = AppGlobals.getContext().getContentResolver();
            ContentProviderClient client = null;
            try {
                // A null client means the provider is not installed, so it is marked unavailable.
                client = contentResolver.acquireContentProviderClient(uri);
                if (client == null) {
                    sIsDeviceTokenAvaliable = false;
                    return DEFAULT_DEVICE_TOKEN;
                } else {
                    // An empty string is passed as the call's arg parameter.
                    String packageName = "";
                    Bundle result = client.call(METHOD_GET_DEVICE_VALIDATION_TOKEN, packageName, new Bundle());
                    String jsonStr = result.getString(RESULT_DEVICE_VALIDATION_TOKEN_JSON);
                    if (!TextUtils.isEmpty(jsonStr)) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        sCurrentDeviceToken = jsonObject.getString(KEY_DEVICE_VALIDATION_TOKEN);
                    } else {
                        sCurrentDeviceToken = DEFAULT_DEVICE_TOKEN;
                    }
                    // The time is stored even when an empty token was cached. The isEmpty check
                    // above still forces a query next time, so the interval only holds back
                    // queries while a non-empty token is cached.
                    PrefUtils.setLong(PREF_LAST_GET_DEVICE_TOKEN_TIME, System.currentTimeMillis());
                    return sCurrentDeviceToken;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            } finally {
                // The client is released on every path after acquisition; release errors are
                // ignored so they cannot replace the method's result.
                if (client != null) {
                    try {
                        client.release();
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    /**
     * Active while tracking is disabled. Each method only logs a warning, and the token lookup
     * returns the empty default, so no provider query happens.
     */
    private static class AnalyticTrackEmptyImpl implements AnalyticsUtils.AnalyticTracker {

        @Override
        public void track(Action action) {
            logWarning();
        }

        @Override
        public void trackEventAction(String appId, String id, String extra) {
            logWarning();
        }

        @Override
        public void trackCustomAction(String token, String tag) {
            logWarning();
        }

        @Override
        public void trackAdActionWithAdMonitor(String configKey, String category, String action, String extra, String adMonitorUrl) {
            logWarning();
        }

        @Override
        public void trackAdAction(String category, String action, String extra) {
            logWarning();
        }

        @Override
        public void track(String adId, String actionTag, Action action) {
            logWarning();
        }

        @Override
        public void trackAdAction(String configKey, String category, String action, String extra) {
            logWarning();
        }

        @Override
        public void trackEventAction(String configKey, String category, String id, String extra) {
            logWarning();
        }

        @Override
        public String getDeviceValidationToken() {
            logWarning();
            return DEFAULT_DEVICE_TOKEN;
        }

        private void logWarning() {
            Log.w(TAG, "打点已关闭 不记录或上传数据");
        }
    }

    /**
     * Looks up the SDK instance on each call with the application context from AppGlobals.
     */
    private static Analytics getAnalytics() {
        return Analytics.getInstance(AppGlobals.getContext());
    }

    public static void enableDebug() {
        getAnalytics().setDebugOn(true);
    }

    /**
     * Replaces the tracker only when the current one is of the other type, so repeated calls with
     * the same flag keep the existing instance and its executor. setUseSystemAnalyticsOnly runs on
     * every call, enabled or not.
     */
    public static final void setEnable(boolean enable) {
        if (enable && (tracker instanceof AnalyticTrackEmptyImpl)) {
            tracker = new AnalyticTrackImpl();
        } else if (!enable && (tracker instanceof AnalyticTrackImpl)) {
            tracker = new AnalyticTrackEmptyImpl();
        }
        Analytics.setUseSystemAnalyticsOnly(AppGlobals.getContext());
    }

    /**
     * Adds the device token as an Action param only when one is available.
     */
    private static Action appendParams(Action action) {
        String deviceTokenStr = getDeviceValidationToken();
        if (!TextUtils.isEmpty(deviceTokenStr)) {
            action.addParam(AD_PARAM_DEVICE_TOKEN, deviceTokenStr);
        }
        return action;
    }

    /**
     * Null or empty json is returned untouched, so no token is added to it. Invalid JSON is logged
     * and returned unchanged. Example: {"a":1} with shouldAddRequestId and a null requestId gives
     * {"a":1,"uniqueId":<new random UUID>,"device_token":<token>}.
     */
    private static String appendParams(String json, String requestId, boolean shouldAddRequestId) {
        if (TextUtils.isEmpty(json)) {
            return json;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (shouldAddRequestId) {
                jsonObject.put("uniqueId", TextUtils.isEmpty(requestId) ? UUID.randomUUID().toString() : requestId);
            }
            String deviceTokenStr = getDeviceValidationToken();
            if (!TextUtils.isEmpty(deviceTokenStr)) {
                jsonObject.put(AD_PARAM_DEVICE_TOKEN, deviceTokenStr);
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json;
    }

    /**
     * Contract shared by the working and no-op trackers.
     */
    public interface AnalyticTracker {

        void track(Action action);

        void track(String adId, String actionTag, Action action);

        void trackAdAction(String configKey, String category, String action, String extra);

        void trackAdActionWithAdMonitor(String configKey, String category, String action, String extra, String adMonitorUrl);

        void trackAdAction(String configKey, String action, String extra);

        void trackEventAction(String configKey, String category, String action, String extra);

        void trackCustomAction(String configKey, String tag);

        void trackEventAction(String configKey, String category, String action);

        String getDeviceValidationToken();
    }

    /**
     * Runs on the caller's thread, so a direct call may perform the provider query there.
     */
    public static String getDeviceValidationToken() {
        return tracker.getDeviceValidationToken();
    }
}
