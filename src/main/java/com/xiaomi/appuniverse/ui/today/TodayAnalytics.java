/*
 * Builds and sends analytics events for the native Today page: a page view, an item exposure and
 * an item click. Each starts from AnalyticParams.commonParams(), adds fields from a TodayDataBean
 * and the UIContext, and hands the set to AnalyticsUtils.trackEvent under the page name
 * nativePageToday. getExtraParams separately returns a JSONObject with an item's ids and position
 * plus the caller's ref and refs. All methods are static and keep no state.
 */
package com.xiaomi.appuniverse.ui.today;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;

import org.json.JSONException;
import org.json.JSONObject;

public class TodayAnalytics {
    private static final String PARAMS_REF_POSITION = "refPosition";
    public static final String PARAMS_RID = "rId";
    public static final String PARAMS_MEDIA_TYPE = "mediaType";
    public static final String PARAMS_ONLINE_TIME = "onlineTime";
    public static final String PARAMS_SUBJECT_ID = "subjectId";
    public static final String PARAMS_ID = "id";

    /**
     * A JSONException from put is only printed, so the returned object may hold just the keys
     * written before the failure; it is never null.
     */
    public static JSONObject getExtraParams (TodayDataBean data, String ref, String refs) {
        JSONObject result = new JSONObject();
        try {
            result.put("rId", data.getRId());
            result.put("ref", ref);
            result.put("refs", refs);
            result.put("pos", data.getDataPos());
            result.put("sid", data.getsId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Exposure without an app id passes -1, which the four-argument overload treats as absent, so
     * appId is left out.
     */
    public static void trackExposureEvent(UIContext context, int refPosition, TodayDataBean data) {
        trackExposureEvent(context, refPosition, data, -1);
    }
    /**
     * Unlike the exposure event, a null data still sends a click, carrying only the common params,
     * refPosition, the context fields and refs.
     */
    public static void trackItemClickEvent(UIContext context, TodayDataBean data, int refPos) {
        AnalyticParams params = AnalyticParams.commonParams();
        params.add(PARAMS_REF_POSITION, refPos);
        if (data != null) {
            params.add("pos", data.getDataPos());
            params.add("rId", data.getRId());
            params.add("sid", data.getsId());
            params.addExt(PARAMS_MEDIA_TYPE, data.getMediaType());
            params.addExt(PARAMS_ID, data.getId());
            params.addExt(PARAMS_SUBJECT_ID, data.getSubjectId());
            params.addExt(PARAMS_ONLINE_TIME, data.getOnlineTime());
        }
        // Context fields are skipped when context is null, so the event then has no pageRef,
        // sourcePackage or callerPackage.
        if (null != context) {
            params.add("pageRef", context.getPageRef());
            params.add("sourcePackage", context.getSourcePackage());
            params.add("callerPackage", context.getCallingPackage());
        }
        params.add("refs", "nativePageToday");
        AnalyticsUtils.trackEvent("CLICK", "nativePageToday", params);
    }
    /**
     * repeatPv is sent as given under repeatPV, so the caller decides whether this view counts as
     * a repeat.
     */
    public static void trackPvEvent(boolean repeatPv, UIContext context) {
        AnalyticParams params = AnalyticParams.commonParams();

        params.add("repeatPV", repeatPv);
        if (null != context) {
            params.add("pageRef", context.getPageRef());
            params.add("sourcePackage", context.getSourcePackage());
            params.add("callerPackage", context.getCallingPackage());
        }
        params.add("refs", "nativePageToday");
        AnalyticsUtils.trackEvent("MARKET_STAT_PV", "nativePageToday", params);
    }

    /**
     * Sends a VIEW event; data is dereferenced without a null check, so callers must pass a
     * non-null item.
     */
    public static void trackExposureEvent(UIContext context, int refPosition, TodayDataBean data, int appId) {
        AnalyticParams params = AnalyticParams.commonParams();
        // -1 is the marker from the three-argument overload; any other value, including 0, is sent
        // as appId.
        if (appId != -1) {
            params.add("appId", appId);
        }
        params.addExt(PARAMS_MEDIA_TYPE, data.getMediaType());
        params.addExt(PARAMS_ID, data.getId());
        params.addExt(PARAMS_SUBJECT_ID, data.getSubjectId());
        params.addExt(PARAMS_ONLINE_TIME, data.getOnlineTime());
        params.add(PARAMS_RID, data.getRId());
        params.add("pos", data.getDataPos());
        params.add(PARAMS_REF_POSITION, refPosition);
        params.add("sid", data.getsId());
        if (null != context) {
            params.add("pageRef", context.getPageRef());
            params.add("sourcePackage", context.getSourcePackage());
            params.add("callerPackage", context.getCallingPackage());
        }
        params.add("refs", "nativePageToday");
        AnalyticsUtils.trackEvent("VIEW", "nativePageToday", params);
    }
}
