/*
 * Sends this screen's events to two analytics channels: the COUNT_ONLY_CLICK and COUNT_ONLY_VIEW
 * events under the SPACE_NOT_ENOUGH category, and OneTrack "click" and "expose" events built from
 * the maps NoSpaceFragment passes in. ClickType names the ways the screen is left or acted on and
 * is sent lower-cased.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.nospace;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.model.RefInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoSpaceReporter {
    public static final String PARAM_CLICK_TYPE = "clickType";
    public static final String PARAM_NO_SPACE_TYPE = "noSpaceType";

    public enum ClickType {
        CLICK_CANCEL, CLICK_BACK, CLICK_HOME, SCREEN_OFF, CLICK_EMPTY, CLICK_UNINSTALL;
    }

    /**
     * CLICK_BACK, for example, is sent as "click_back", with the no-space type as a second extra.
     */
    public static void reportClick(ClickType clickType, String noSpaceType) {
        HashMap<String, String> params = new HashMap<>();
        params.put(PARAM_CLICK_TYPE, clickType.name().toLowerCase());
        params.put(PARAM_NO_SPACE_TYPE, noSpaceType);
        reportEvent("COUNT_ONLY_CLICK", params);
    }

    /**
     * Builds one parameter set per uninstalled package, each with the page ref and no-space type,
     * and sends them all in one multi-event call.
     */
    public static void reportUninstall(List<String> pkgNames, String fromRef, String noSpaceType) {
        String category = "SPACE_NOT_ENOUGH";

        List<AnalyticParams> data = new ArrayList<>(pkgNames.size());
        for (String packageName : pkgNames) {
            AnalyticParams params = AnalyticParams.newInstance().add("packageName",
                    packageName);
            params.add("pageRef", fromRef);

            params.addExt(PARAM_NO_SPACE_TYPE, noSpaceType);
            data.add(params);
        }
        AnalyticsUtils.trackMultiEvent("COUNT_ONLY_CLICK", category, null,
                data);
    }

    public static void reportOneTrackClick(RefInfo refInfo, HashMap<String, Object> data) {
        OneTrackAnalyticUtils.trackEvent("click", data, refInfo);
    }

    public static void reportOneTrackShow(RefInfo refInfo, HashMap<String, Object> data) {
        OneTrackAnalyticUtils.trackEvent("expose", data, refInfo);
    }

    /**
     * Starts from the common parameters and adds each entry as an extra; a null or empty map sends
     * only the common set.
     */
    public static void reportEvent(String event, HashMap<String, String> extraParams) {
        AnalyticParams params = AnalyticParams.commonParams();
        if (extraParams != null && !extraParams.isEmpty()) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                params.addExt(entry.getKey(), entry.getValue());
            }
        }
        AnalyticsUtils.trackEvent(event, "SPACE_NOT_ENOUGH", params);
    }

    public static void reportShow(HashMap<String, String> params) {
        reportEvent("COUNT_ONLY_VIEW", params);
    }

    /**
     * Copies params so the caller's map is not changed, then marks the event as the
     * selected-uninstall button with the number of apps removed.
     */
    public static void reportOneTrackUninstall(List<String> uninstalledAppsPkg, RefInfo fromPageRefInfo,
                                               Map<String, Object> params) {
        HashMap<String, Object> data = new HashMap<>(params);
        data.put("item_type", "button");
        data.put("item_name", NoSpaceFragment.PARAM_NO_SPACE_SELECTED);
        data.put("item_num", uninstalledAppsPkg.size());
        data.put("activated_pos",
                NoSpaceFragment.PARAM_NO_SPACE_INSUFFCIENT);
        reportOneTrackClick(fromPageRefInfo, data);
    }
}
