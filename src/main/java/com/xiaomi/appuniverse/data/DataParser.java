/*
 * Turns server JSON into the app's model objects: app entries, recommendation groups, categories,
 * search results, launcher recommendations, download and verification data, and pull-down page
 * settings. Most list parsers walk an array, skip null or malformed items after logging them, and
 * pass each app object to parseAppInfo through getApp, which hands the result to
 * AppInfo.cacheOrUpdate. Recommendation groups flow from getRecommendGroupList through
 * getRecommendGroup and getRecommendAppList down to getRecommendApp. Several parsers write shared
 * static state as they go: Image hosts, and the Constants.CheckUpdate values in
 * saveUpdatePageStyle. Failure is reported by returning null or an empty or partly filled object
 * rather than by throwing, so callers must check what they get back.
 */
package com.xiaomi.appuniverse.data;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.market.sdk.AdsBannerInfo;
import com.market.sdk.ApkVerifyInfo;
import com.market.sdk.AppstoreAppInfo;
import com.market.sdk.DesktopRecommendInfo;
import com.squareup.moshi.Moshi;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.ApkDownloadInfo;
import com.xiaomi.appuniverse.business_ui.secondfloor.SfResource;
import com.xiaomi.appuniverse.business_ui.secondfloor.SupriseModel;
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative;
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean;
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppBundleInfo;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.CategoryInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.CommonCached;
import com.xiaomi.appuniverse.model.LinkConfig;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RecommendGroupInfo;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.model.SearchEnhanceInfo;
import com.xiaomi.appuniverse.model.SearchThirdPartInfo;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Features;
import com.xiaomi.appuniverse.util.InetAddressUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.viewmodels.RecommendGridListResult;
import com.xiaomi.appuniverse.viewmodels.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no instance state, so the methods can be called from any caller
 * without setup.
 */
public class DataParser {
    private static final String TAG = "DataParser";

    /**
     * Returns null when the root is null or the named array is missing, but an empty list when the
     * array exists and every item fails. Each parsed item gets the root's recPosition as its
     * parent position, so all apps in one group share it.
     */
    public static ArrayList<RecommendAppInfo> getRecommendAppList(JSONObject appListJson, String listName, RecommendGroupInfo recommendGroupInfo) {
        ArrayList<RecommendAppInfo> apps = null;
        if (appListJson == null) {
            Log.e(TAG, "[RecommendAppList] JSON : root is null");
        } else {
            try {
                String recPosition = appListJson.optString("recPosition");
                JSONArray appArray = appListJson.getJSONArray(listName);
                apps = new ArrayList<>();
                int length = appArray.length();
                for (int i = 0; i < length; i++) {
                    if (!appArray.isNull(i)) {
                        try {
                            // The group is passed down because getRecommendApp picks its parsing
                            // route from the group's type.
                            RecommendAppInfo app = getRecommendApp(appArray.getJSONObject(i), recommendGroupInfo);
                            if (app == null) {
                                Log.e(TAG, "[RecommendAppList] JSON : error in parsing item # " + i);
                            } else {
                                app.setParentRecPosition(recPosition);
                                apps.add(app);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "[RecommendAppList] JSON : error in parsing item # " + i + ": " + e.getMessage());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "[RecommendAppList] JSON : list is null: " + e.getMessage());
                return null;
            }
        }
        return apps;
    }

    /**
     * Uses the default list key and mode -1, the same default the other short overloads pass.
     */
    public static ArrayList<AppInfo> getAppList(JSONObject appListJson) {
        return getAppList(appListJson, "listApp", -1);
    }

    /**
     * Returns null when parseAppInfo rejects the entry; otherwise returns whatever
     * AppInfo.cacheOrUpdate gives back for the parsed object and mode, which may not be the object
     * just parsed.
     */
    public static AppInfo getApp(JSONObject appJson, JSONObject appDependencyJson, int mode) {
        AppInfo appInfo = parseAppInfo(appJson, appDependencyJson);
        if (appInfo != null) {
            return AppInfo.cacheOrUpdate(appInfo, mode);
        }
        return null;
    }

    public static ArrayList<AppInfo> getAppList(JSONObject appListJson, int mode) {
        return getAppList(appListJson, "listApp", mode);
    }

    public static ArrayList<AppInfo> getAppList(JSONObject appListJson, String listName) {
        return getAppList(appListJson, listName, -1);
    }

    /**
     * Builds the app list for one array key and, outside ad positions, swaps already-installed
     * apps for entries from the extras arrays. Returns null only when the root or the named array
     * is missing; unparseable or rejected items are dropped, so the result can be shorter than the
     * source array.
     */
    public static ArrayList<AppInfo> getAppList(JSONObject appListJson, String listName, int mode) {
        if (appListJson == null) {
            Log.e(TAG, "[AppList] JSON : root is null");
            return null;
        }
        JSONArray appArray;
        try {
            appArray = appListJson.getJSONArray(listName);
        } catch (JSONException e) {
            // A missing list under this one key is logged at verbose level; any other missing key
            // is logged as a warning.
            if ("miuiApp".equals(listName)) {
                Log.v(TAG, "[AppList] JSON : list is null\n" + e.getMessage());
            } else {
                Log.w(TAG, "[AppList] JSON : list is null\n" + e.getMessage());
            }
            return null;
        }
        // The dependency object is shared by every item so each app can look up its own
        // dependencies by package name.
        JSONObject dependencyJson = appListJson.optJSONObject("miuiDependency");
        JSONArray extrasAppArray = appListJson.optJSONArray("listExtrasApp");
        JSONArray extrasGameArray = appListJson.optJSONArray("listExtrasGameApp");
        // Positions in this set are indexes into the source array, not into the output list, so
        // they match i below even when earlier items were dropped.
        TreeSet<Integer> adPositionList = getAdPositionList(appListJson);
        ArrayList<AppInfo> apps = new ArrayList<>();
        int length = appArray.length();
        // Both extras indexes persist across the whole loop, so each extras entry is offered at
        // most once per call even when several installed apps need replacing.
        int extrasAppIndex = 0;
        int extrasGameIndex = 0;
        for (int i = 0; i < length; i++) {
            if (!appArray.isNull(i)) {
                AppInfo app;
                try {
                    app = getApp(appArray.getJSONObject(i), dependencyJson, mode);
                    if (app == null) {
                        continue;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[AppList] JSON : error in parsing item # " + i, e);
                    continue;
                }
                // apps outside ad positions that are already installed get replaced by extras candidates
                if (!adPositionList.contains(i)) {
                    // Entries with level1CategoryId 15 draw from the game extras array; every
                    // other entry draws from the app extras array.
                    if (app.level1CategoryId == 15) {
                        if (extrasGameArray != null && extrasGameArray.length() > 0) {
                            // Keeps pulling the next extras entry until the current app is not
                            // installed. Example: item 2 is installed, extras 0 is also installed,
                            // extras 1 is not, so item 2 ends up as extras 1 and the index stands
                            // at 2. When the index passes the end, getJSONObject throws
                            // JSONException, the loop breaks, and the last candidate is kept.
                            while (MarketUtils.isApplicationInstalled(AppGlobals.getContext(), app.packageName)) {
                                try {
                                    AppInfo extrasGame = getApp(extrasGameArray.getJSONObject(extrasGameIndex), mode);
                                    // A null result leaves the previous app in place but the index
                                    // still advances, so that extras entry is skipped.
                                    if (extrasGame != null) {
                                        app = extrasGame;
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "[ExtrasGameList] JSON : error in parsing item # " + extrasGameIndex, e);
                                    break;
                                }
                                extrasGameIndex++;
                                Log.d(TAG, "Replace the installed game " + app.displayName);
                            }
                        }
                    } else if (extrasAppArray != null && extrasAppArray.length() > 0) {
                        while (MarketUtils.isApplicationInstalled(AppGlobals.getContext(), app.packageName)) {
                            try {
                                AppInfo extrasApp = getApp(extrasAppArray.getJSONObject(extrasAppIndex), mode);
                                if (extrasApp != null) {
                                    app = extrasApp;
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "[ExtrasAppList] JSON : error in parsing item # " + extrasAppIndex);
                                break;
                            }
                            extrasAppIndex++;
                            Log.d(TAG, "Replace the installed app " + app.displayName);
                        }
                    }
                }
                apps.add(app);
            }
        }
        return apps;
    }

    /**
     * Reads the same-developer array with the default mode.
     */
    public static ArrayList<AppInfo> getSameDeveloperAppList(JSONObject appListJson) {
        return getAppList(appListJson, "sameDevAppInfoList");
    }

    public static ArrayList<AppInfo> getRelateAppList(JSONObject appListJson) {
        return getAppList(appListJson, "relateAppInfoList");
    }

    public static ArrayList<AppInfo> getMiuiAppList(JSONObject appListJson) {
        return getAppList(appListJson, "miuiApp");
    }

    /**
     * Returns the first item whose type is the link-config marker; later matching items are
     * ignored. An item that throws, for example one missing link or linkTitle, is logged and the
     * scan moves on to the next item, so null means no usable entry was found.
     */
    public static LinkConfig getLinkConfig(JSONObject data, String listName) {
        if (data == null) {
            Log.e(TAG, "[LinkConfig] JSON : root is null");
            return null;
        }
        JSONArray items;
        try {
            items = data.getJSONArray(listName);
        } catch (JSONException e) {
            Log.e(TAG, "[LinkConfig] JSON : list is null: " + e.getMessage());
            return null;
        }
        int length = items.length();
        for (int i = 0; i < length; i++) {
            if (!items.isNull(i)) {
                try {
                    JSONObject item = items.getJSONObject(i);
                    String type = item.optString("type");
                    if (!TextUtils.isEmpty(type) && type.equals("linkConfig")) {
                        JSONObject linkData = item.getJSONObject("data");
                        LinkConfig linkConfig = new LinkConfig();
                        linkConfig.url = linkData.getString("link");
                        linkConfig.title = linkData.getString("linkTitle");
                        JSONObject reportParams = linkData.optJSONObject("reportParams");
                        if (reportParams != null) {
                            // Copies every report parameter with a non-empty string value into
                            // extraParams; empty values are dropped. A non-string value is
                            // converted by getString, and one that cannot be converted makes the
                            // whole item fail through the catch below.
                            Iterator<String> keys = reportParams.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String value = reportParams.getString(key);
                                if (!TextUtils.isEmpty(value)) {
                                    linkConfig.extraParams.put(key, value);
                                }
                            }
                        }
                        return linkConfig;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[LinkConfig] JSON : error in parsing LinkConfig");
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: a null root, a missing key, null entries and empty strings all yield an
     * empty or shorter list. Entries that getString cannot read are skipped silently.
     */
    public static List<String> getInvalidPackageList(JSONObject invalidPackageListJson, String key) {
        JSONArray packageArray;
        List<String> packageNames = new ArrayList<>();
        if (invalidPackageListJson == null) {
            Log.e(TAG, "[InvalidPackageList] JSON : root is null");
            return packageNames;
        }
        try {
            packageArray = invalidPackageListJson.getJSONArray(key);
        } catch (JSONException e) {
            Log.i(TAG, "[InvalidPackageList] JSON : " + key + " list is null");
            return packageNames;
        }
        for (int i = 0; i < packageArray.length(); i++) {
            if (!packageArray.isNull(i)) {
                try {
                    String packageName = packageArray.getString(i);
                    if (!TextUtils.isEmpty(packageName)) {
                        packageNames.add(packageName);
                    }
                } catch (JSONException e) {
                }
            }
        }
        return packageNames;
    }

    /**
     * Returns null when there is no dependency object or no entry for the package, and a list of
     * non-empty names otherwise. Any JSONException while reading the array discards the whole list
     * and returns null instead of a partial one.
     */
    private static ArrayList<String> getDependencyList(JSONObject dependencyJson, String packageName) {
        if (dependencyJson == null) {
            return null;
        }
        try {
            if (!dependencyJson.has(packageName)) {
                return null;
            }
            JSONArray dependencyArray = dependencyJson.getJSONArray(packageName);
            ArrayList<String> dependencies = CollectionUtils.newArrayList(new String[0]);
            for (int i = 0; i < dependencyArray.length(); i++) {
                String dependency = dependencyArray.getString(i);
                if (!TextUtils.isEmpty(dependency)) {
                    dependencies.add(dependency);
                }
            }
            return dependencies;
        } catch (JSONException e) {
            Log.e("get dependency list failed : DataParser", e.toString());
            return null;
        }
    }

    /**
     * Always returns a list, possibly empty, and skips unreadable or empty tags one by one, so one
     * bad element does not drop the rest.
     */
    private static ArrayList<String> getUpdateTags(JSONObject json) {
        ArrayList<String> tags = CollectionUtils.newArrayList(new String[0]);
        if (json == null) {
            return tags;
        }
        JSONArray tagArray = json.optJSONArray("updateTags");
        if (tagArray == null) {
            return tags;
        }
        for (int i = 0; i < tagArray.length(); i++) {
            try {
                String tag = tagArray.getString(i);
                if (!TextUtils.isEmpty(tag)) {
                    tags.add(tag);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    /**
     * Requires a non-blank id and packageName; either missing or empty makes it return null. Every
     * other field is optional and falls back to a default, mostly -1, 0, false or the empty
     * string. The object comes from AppInfo.getTemp(id) and is filled in place. It is also
     * rejected at the end when it lists dependencies and the feature flag says dependencies are
     * not supported.
     */
    public static AppInfo parseAppInfo(JSONObject appJson, JSONObject appDependencyJson) {
        String id;
        try {
            id = appJson.getString("id").trim();
        } catch (JSONException e) {
            Log.e(TAG, "[App] JSON : id is null");
            return null;
        }
        if (TextUtils.isEmpty(id)) {
            Log.e(TAG, "[App] JSON : id is null or empty");
            return null;
        }
        AppInfo temp = AppInfo.getTemp(id);
        try {
            // getString throws when packageName is absent, which the catch turns into a null
            // result; the empty-string case is checked just after.
            temp.packageName = appJson.getString("packageName").trim();
            temp.displayName = MarketUtils.trim(appJson.optString("displayName"));
            temp.versionCode = appJson.optInt("versionCode", -1);
            temp.versionName = appJson.optString("versionName").trim();
            temp.developer = appJson.optString("publisherName").trim();
            // Falls back from commentScore to ratingScore to -1. Example: with only ratingScore
            // 4.5 present, rating is 4.5.
            temp.rating = appJson.optDouble("commentScore", appJson.optDouble("ratingScore", -1.0d));
            temp.size = appJson.optInt("apkSize", -1);
            temp.sizeV2 = appJson.optLong("apkSizeV2", -1);
            temp.updateTime = appJson.optLong("updateTime", -1);
            temp.isIntlGame = appJson.optBoolean("isIntlGame");
        } catch (JSONException e) {
            Log.e(TAG, "[App] JSON : error in parsing app # " + id + " JSONException: " + e);
            return null;
        }
        if (TextUtils.isEmpty(temp.packageName)) {
            Log.e(TAG, "[App] JSON : error in parsing app # " + id + ": empty packageName");
            return null;
        }
        temp.appType = appJson.optInt("miuiAppType", 0);
        // rebootFlag is three-valued: -1 when the key is absent, 1 when needReset is true, 0 when
        // it is false or not a boolean.
        if (appJson.has("needReset")) {
            temp.rebootFlag = appJson.optBoolean("needReset", false) ? 1 : 0;
        } else {
            temp.rebootFlag = -1;
        }
        String level1CategoryName = appJson.optString("level1CategoryName");
        String level2CategoryName = appJson.optString("level2CategoryName");
        setCategoryName(temp.categoryNames, level1CategoryName);
        setCategoryName(temp.categoryNames, level2CategoryName);
        temp.price = appJson.optString("price").trim();
        temp.iconUrl = appJson.optString("icon").trim();
        temp.dynamicIconUrl = appJson.optString("dynamicIcon").trim();
        temp.description = appJson.optString("introduction").trim();
        temp.changeLog = appJson.optString("changeLog").trim();
        temp.developerId = appJson.optString("developerId").trim();
        temp.ratingCount = appJson.optInt("ratingTotalCount", -1);
        temp.web = appJson.optString("web").trim();
        temp.fitness = appJson.optInt("fitness", -1);
        temp.unfitnessType = appJson.optInt("unfitnessType", -1);
        temp.downloadDisable = appJson.optBoolean("downloadDisable", false);
        temp.isSystemApp = appJson.optBoolean("isSystemApp", false);
        temp.hasPrivacyRisk = appJson.optBoolean("hasPrivacyRisk", false);
        temp.privacyRiskMessage = appJson.optString("privacyRiskMessage");
        temp.privacyRiskUrl = appJson.optString("privacyRiskUrl");
        temp.lvl2TagType = appJson.optString("lvl2TagType");
        temp.lvl2TagName = appJson.optString("lvl2TagName");
        temp.isMajorUpdate = appJson.optBoolean("isMajorUpdate", false);
        temp.tipsMessage = appJson.optString("tipsMessage");
        temp.appSource = appJson.optString("source");
        temp.signature = appJson.optString("releaseKeyHash").trim();
        temp.diffSize = appJson.optInt("diffFileSize", -1);
        temp.expansionSize = appJson.optLong("appendSize", -1);
        temp.source = appJson.optString("sourceAppName");
        // A missing addTime falls back to AppInfo.DEFAULT_FAVORITE_TIME rather than -1.
        temp.favoriteTime = appJson.optLong("addTime", AppInfo.DEFAULT_FAVORITE_TIME);
        temp.extraDescription = appJson.optString("description").trim();
        temp.level1CategoryId = appJson.optInt("level1CategoryId", -1);
        // The same source key feeds appSource untrimmed above and updateSource trimmed here.
        temp.updateSource = appJson.optString("source").trim();
        temp.thirdpartDownloadInfo = appJson.optString("extInfo");
        temp.downloadTime = appJson.optLong("downloadTime", -1);
        temp.downloadCount = appJson.optLong("downloadCount");
        temp.videoId = appJson.optLong("videoId");
        temp.introWord = appJson.optString("briefShow");
        temp.appPrivacy = appJson.optString("appPrivacy");
        temp.privacyUrl = appJson.optString("privacyUrl");
        temp.showExtraInfo = appJson.optBoolean("showExtraInfo");
        temp.autoUpdateFlag = appJson.optInt("autoUpdateFlag", -1);
        temp.meteredUpdateFlag = appJson.optInt("meteredUpdateFlag", -1);
        // The carrier comes from the client, not from the JSON.
        temp.forCarrier = Client.getCarrier();
        temp.needUploadChannelWhenUpdate = appJson.optInt("upChannel", -1);
        temp.marketType = appJson.optString("marketType");
        temp.marketName = appJson.optString("marketName");
        temp.updatePriority = appJson.optInt("updatePriority", -1);
        temp.clickType = appJson.optString("clickType");
        temp.clickUrl = appJson.optString("clickUrl");
        temp.clickIntent = appJson.optString("clickIntent");
        temp.ext = appJson.optString("ext");
        temp.ads = appJson.optString("ads");
        temp.viewMonitorUrl = appJson.optString("viewMonitorUrl");
        temp.clickMonitorUrl = appJson.optString("clickMonitorUrl");
        temp.downloadGrantCode = appJson.optInt("grantCode", 0);
        temp.openLinkGrantCode = appJson.optInt("openLinkGrantCode", 1);
        temp.gameOpeningTime = appJson.optLong("gameOpeningTime", AppInfo.DEFAULT_GAME_OPENING_TIME);
        temp.outerTraceId = appJson.optString("outerTraceId");
        temp.userSubScribeTime = appJson.optLong("userSubScribeTime");
        temp.apkChannel = appJson.optString("apkChannel");
        temp.abTestRelease = appJson.optBoolean("abTestRelease");
        temp.referrer = appJson.optString("referrer");
        temp.publishType = appJson.optLong("publishType");
        temp.keyword = appJson.optString("keyword");
        temp.apkChannel = appJson.optString("apkChannel");
        temp.subscribeState = appJson.optInt("subscribeState");
        temp.isSubscribed = appJson.optInt("isSubscribed", AppInfo.AppSubscribeState.INVALID.getState());
        temp.subscribeTextStyle = appJson.optString("subscribeTextStyle");
        temp.appCategoryType = appJson.optInt("appCategoryType");
        temp.retrieveSource = appJson.optString("retrieveSource");
        temp.adsTagId = appJson.optString("adsTagId");
        temp.adId = appJson.optString("adId");
        temp.v2DetailUiConfig = appJson.optInt("v2DetailUiConfig");
        temp.period = appJson.optInt("period");
        temp.detailClassification = appJson.optString("detailClassification");
        temp.seniorsApk = appJson.optBoolean("seniorsApk", false);
        temp.ecologicalAppType = appJson.optInt("ecologicalAppType", 0);
        temp.setForbidDownloadOnChild(appJson.optBoolean("isForbidDownloadOnChild"));
        temp.setAgeLimitLevel(appJson.optInt("ageLimitLevel", 0));
        temp.setBanPlayWhileDownload(appJson.optBoolean("isBanPlayWhileDownload", false));
        // The singular monitor URL keys take priority; the plural keys are read only when the
        // singular value is empty.
        if (TextUtils.isEmpty(temp.viewMonitorUrl)) {
            temp.viewMonitorUrl = appJson.optString("viewMonitorUrls");
        }
        if (TextUtils.isEmpty(temp.clickMonitorUrl)) {
            temp.clickMonitorUrl = appJson.optString("clickMonitorUrls");
        }
        // Values inside reportParams override the top-level ext, ads and apkChannel; each lookup
        // uses the current value as its default, so a key missing from reportParams keeps the
        // top-level value.
        if (appJson.has("reportParams")) {
            JSONObject reportParamsJson = appJson.optJSONObject("reportParams");
            if (reportParamsJson != null) {
                temp.ext = reportParamsJson.optString("ext", temp.ext);
                temp.ads = reportParamsJson.optString("ads", temp.ads);
                temp.apkChannel = reportParamsJson.optString("apkChannel", temp.apkChannel);
            }
        }
        // favorite is written only when isFavorite is present, so an absent key leaves whatever
        // getTemp supplied.
        if (appJson.has("isFavorite")) {
            temp.favorite = appJson.optBoolean("isFavorite", false) ? AppInfo.FAVORITED : AppInfo.UNFAVORITED;
        }
        try {
            // Trace parameters are copied with their raw JSON types (strings, numbers, nested
            // objects) into the map returned by getTraceParams. A failure part way keeps the keys
            // already copied.
            JSONObject traceParamsJson = appJson.optJSONObject("traceParams");
            if (traceParamsJson != null) {
                Iterator<String> keys = traceParamsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = traceParamsJson.get(key);
                    temp.getTraceParams().put(key, value);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error in parsing traceParams");
        }
        try {
            // Only the value under the first key the iterator yields is used; the key's name is
            // ignored.
            JSONObject hdIconJson = appJson.optJSONObject("hdIcon");
            if (hdIconJson != null) {
                Iterator<String> hdIconKeys = hdIconJson.keys();
                if (hdIconKeys.hasNext()) {
                    temp.hdIcon = hdIconJson.getString(hdIconKeys.next());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[APP] JSON : error in parsing app # " + id + ". hdIcon not exists");
        }
        try {
            JSONObject extraDataJson = appJson.optJSONObject("extraData");
            if (extraDataJson != null) {
                // The restore-hidden flag is written only when the string is non-empty; then
                // exactly "true" gives true and any other text gives false.
                String restoreHidden = extraDataJson.optString("ext_apm_miui_app_support_restore_hidden");
                if (!TextUtils.isEmpty(restoreHidden)) {
                    temp.extraMIUIIsRemovable = TextUtils.equals(restoreHidden, "true");
                }
                temp.showPrivacy = extraDataJson.optBoolean("showPrivacy");
                // appPrivacy from extraData replaces the top-level value, becoming the empty
                // string when extraData has no such key; privacyUrl, by contrast, is taken from
                // extraData only when the top-level one is blank.
                temp.appPrivacy = extraDataJson.optString("appPrivacy");
                if (TextUtils.isEmpty(temp.privacyUrl.trim())) {
                    temp.privacyUrl = extraDataJson.optString("privacyUrl");
                }
                // Every extraData entry is also kept raw in the extraData map, including the ones
                // already read into fields above.
                Iterator<String> extraDataKeys = extraDataJson.keys();
                while (extraDataKeys.hasNext()) {
                    String key = extraDataKeys.next();
                    Object value = extraDataJson.get(key);
                    temp.extraData.put(key, value);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[APP] JSON : error in parsing app # " + id + ". extraData not exists");
        }
        String categoryIds = appJson.optString("categoryId").trim();
        // categoryId is a comma-separated string appended as separate ids, e.g. "3,7" adds "3" and
        // "7".
        setCategory(temp.category, categoryIds);
        String screenshots = appJson.optString("screenshot").trim();
        if (!TextUtils.isEmpty(screenshots)) {
            // Screenshots are a comma-separated list; every piece is appended, empty pieces
            // included.
            String[] split = TextUtils.split(screenshots, ",");
            if (split.length == 0) {
                Log.e(TAG, "0 screenshot for app from json - " + id);
            }
            Collections.addAll(temp.screenShot, split);
        }
        String permissionIds = appJson.optString("permissionIds").trim();
        setPermission(temp.permission, permissionIds);
        temp.suitableType = appJson.optInt("suitableType", -1);
        temp.dependencies = getDependencyList(appDependencyJson, temp.packageName);
        ArrayList<String> dependencies = temp.dependencies;
        // A null or empty dependency list is replaced by CollectionUtils.EmptyArrayList, so later
        // code can call isEmpty on it, as the check at the end does.
        if (dependencies == null || dependencies.isEmpty()) {
            temp.dependencies = new CollectionUtils.EmptyArrayList<>();
        }
        temp.detailInfo = appJson.optString("detailInfo");
        temp.downloadable = appJson.optInt("downloadable");
        temp.updateTags = getUpdateTags(appJson);
        temp.majorUpdateType = appJson.optInt("majorUpdateType");
        temp.notificationTitle = appJson.optString("notificationTitle");
        temp.highlight = appJson.optString("highlight");
        try {
            // Each element is cast to JSONObject; an element that is not an object stops the loop,
            // keeping the tags added so far.
            JSONArray appTags = appJson.optJSONArray("appTags");
            if (appTags != null) {
                for (int i = 0; i < appTags.length(); i++) {
                    AppTagBean appTagBean = new AppTagBean();
                    JSONObject tagJson = (JSONObject) appTags.get(i);
                    appTagBean.setTagId(tagJson.optInt("tagId"));
                    appTagBean.setTagName(tagJson.optString("tagName"));
                    appTagBean.setLink(tagJson.optString("link"));
                    temp.appTags.add(appTagBean);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Only the first compatibility entry is read, and rank, type and desc are required; if
            // one is missing, those read before it stay set and the rest keep their defaults.
            JSONArray compatibilityTags = appJson.optJSONArray("compatibilityTagList");
            if (compatibilityTags != null && compatibilityTags.length() > 0) {
                JSONObject compatibility = (JSONObject) compatibilityTags.get(0);
                temp.compatibilityRank = compatibility.getInt("rank");
                temp.compatibilityType = compatibility.getString("type");
                temp.compatibilityDesc = compatibility.getString("desc");
            }
        } catch (JSONException e) {
            Log.e(TAG, "[APP] JSON : error in parsing app # " + id + ". compatibilityList not exists");
        }
        try {
            JSONObject fitnessApksJson = appJson.optJSONObject("fitnessApks");
            if (fitnessApksJson != null) {
                // unfitnessDesc is set only when fitnessApks exists and has a non-empty
                // unfitnessMsg; otherwise it keeps its default.
                String unfitnessMsg = fitnessApksJson.getString("unfitnessMsg");
                if (!TextUtils.isEmpty(unfitnessMsg)) {
                    temp.unfitnessDesc = unfitnessMsg;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[APP] JSON : error in parsing app # " + id + ". fitnessApks.unfitnessMsg not exists");
        }
        if (!Features.get().isAppDependencySupported() && !temp.dependencies.isEmpty()) {
            Log.e(TAG, "app dependency is not supported for app " + temp.appId);
            return null;
        }
        return temp;
    }

    /**
     * Parses with no dependency object and mode -1.
     */
    public static AppInfo getApp(JSONObject appJson) {
        return getApp(appJson, null);
    }

    /**
     * Parses with no dependency object, so dependencies always come out empty here.
     */
    public static AppInfo getApp(JSONObject appJson, int mode) {
        return getApp(appJson, null, mode);
    }

    /**
     * Uses mode -1, the default also used by the list overloads.
     */
    public static AppInfo getApp(JSONObject appJson, JSONObject appDependencyJson) {
        return getApp(appJson, appDependencyJson, -1);
    }

    /**
     * Before parsing, updates the shared Image normal and thumbnail hosts when the response
     * carries non-empty values, so image URLs resolved afterwards use them. Returns null when the
     * root or the app object is missing.
     */
    public static AppInfo getAppDetail(JSONObject data) {
        JSONObject appJson;
        if (data == null) {
            Log.e(TAG, "[AppDetail] JSON : root is null");
            return null;
        }
        String host = data.optString("host").trim();
        if (!TextUtils.isEmpty(host)) {
            Image.setNormalHost(host);
        }
        String thumbnail = data.optString("thumbnail").trim();
        if (!TextUtils.isEmpty(thumbnail)) {
            Image.setThumbnailHost(thumbnail);
        }
        try {
            appJson = data.getJSONObject("app");
        } catch (JSONException e) {
            Log.e(TAG, "[AppDetail] JSON : app is null", e.toString());
            return null;
        }
        return getApp(appJson, data.optJSONObject("miuiDependency"));
    }

    /**
     * Returns an app only when its package is non-empty and installed and, if checkUpdateable is
     * set, not currently updateable to the JSON's versionCode. A client config flag chooses
     * between parseAppInfo, which skips AppInfo.cacheOrUpdate, and getApp, which goes through it.
     * Any exception is passed to ExceptionUtils.throwExceptionIfDebug and then yields null.
     */
    private static AppInfo getActiveAppInfo(JSONObject appJson, boolean checkUpdateable) {
        try {
            String packageName = appJson.optString("packageName", "").trim();
            if (TextUtils.isEmpty(packageName)) {
                return null;
            }
            if (!LocalAppManager.getManager().isInstalled(packageName)) {
                return null;
            }
            if (checkUpdateable && LocalAppManager.getManager().isUpdateable(packageName, appJson.optInt("versionCode", -1))) {
                return null;
            }
            if (ClientConfig.get().getEnableUpdateUnActiveNotUseCache()) {
                return parseAppInfo(appJson, null);
            }
            return getApp(appJson, null);
        } catch (Exception e) {
            ExceptionUtils.throwExceptionIfDebug(e);
            return null;
        }
    }

    /**
     * Takes a JSON array string of objects and returns their reportReasonValue strings in order.
     * Any element that is not an object, or text that does not parse, makes the whole call return
     * null rather than a partial array.
     */
    public static String[] getBadCommentReasons(String reasonJson) {
        if (reasonJson == null) {
            Log.e(TAG, "[BadCommentReasonList] JSONString : root is null");
            return null;
        }
        try {
            JSONArray reasonArray = new JSONArray(reasonJson);
            String[] reasons = new String[reasonArray.length()];
            for (int i = 0; i < reasons.length; i++) {
                reasons[i] = reasonArray.getJSONObject(i).optString("reportReasonValue");
            }
            return reasons;
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse bad comment reasons: " + e);
            return null;
        }
    }

    /**
     * Returns 0 both for a null root and for a missing code, so callers cannot tell those apart
     * from an actual code of 0.
     */
    public static int getCommentResponseCode(JSONObject json) {
        if (json == null) {
            return 0;
        }
        return json.optInt("code");
    }

    /**
     * Returns null for a null root, a missing or empty type, the link-config type, or a missing
     * data object. A bad uiConfig only logs and leaves uiConfig unset; the group is still
     * returned, with an empty app list if its listApp array is missing.
     */
    public static RecommendGroupInfo getRecommendGroup(JSONObject json) {
        RecommendGroupInfo recommendGroupInfo = new RecommendGroupInfo();
        if (json == null) {
            Log.e(TAG, "[RecommendGroup] JSON : root is null");
            return null;
        }
        try {
            recommendGroupInfo.type = json.getString("type");
            if (TextUtils.isEmpty(recommendGroupInfo.type)) {
                Log.e(TAG, "[RecommendGroup] JSON : type is null or empty");
                return null;
            } else if (recommendGroupInfo.type.equals("linkConfig")) {
                return null;
            } else {
                try {
                    JSONObject data = json.getJSONObject("data");
                    try {
                        // uiConfig is itself a JSON string inside data, decoded with Moshi into
                        // ComponentUiConfig; an empty or invalid string ends up in the catch
                        // below.
                        recommendGroupInfo.uiConfig = (ComponentUiConfig) new Moshi.Builder().build().adapter(ComponentUiConfig.class).fromJson(data.optString("uiConfig"));
                    } catch (Exception e) {
                        Log.e(TAG, "parse uiConfig error : " + e.getMessage());
                    }
                    recommendGroupInfo.rId = data.optString("rId");
                    recommendGroupInfo.adsTagId = data.optString("adsTagId");
                    recommendGroupInfo.title = data.optString("title").trim();
                    recommendGroupInfo.recPosition = data.optString("recPosition");
                    // rId, adsTagId, title and type are already set at this point, so each
                    // recommended app can copy them from the group.
                    recommendGroupInfo.recommendedApplist = getRecommendAppList(data, "listApp", recommendGroupInfo);
                    if (recommendGroupInfo.recommendedApplist == null) {
                        recommendGroupInfo.recommendedApplist = new ArrayList<>();
                    }
                    // Filtering runs only when needFilterInstalled is present; missing maxLen or
                    // minLen pass -1, which filterOutInstalledApp treats as no cap and zero.
                    JSONObject filterJson = data.optJSONObject("needFilterInstalled");
                    if (filterJson != null) {
                        filterOutInstalledApp(recommendGroupInfo, filterJson.optInt("maxLen", -1), filterJson.optInt("minLen", -1));
                    }
                    return recommendGroupInfo;
                } catch (JSONException e) {
                    Log.e(TAG, "[RecommendGroup] JSON : data is null");
                    return null;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[RecommendGroup] JSON : type is null");
            return null;
        }
    }

    // keeps up to maxLen apps, preferring uninstalled ones; installed apps only fill the first minLen slots
    public static void filterOutInstalledApp(RecommendGroupInfo recommendGroupInfo, int maxLen, int minLen) {
        // Splits the list by install state keeping the source order in each part. Example: [A
        // installed, C installed, B], maxLen 3, minLen 2: slot 0 takes B, slot 1 takes A since 1
        // is under 2, slot 2 adds nothing, giving [B, A]. With minLen 0 only uninstalled apps
        // survive.
        List<RecommendAppInfo> notInstalledList = new ArrayList<>();
        List<RecommendAppInfo> installedList = new ArrayList<>();
        List<RecommendAppInfo> filteredList = new ArrayList<>();
        for (RecommendAppInfo recommendAppInfo : recommendGroupInfo.recommendedApplist) {
            if (LocalAppManager.getManager().isInstalled(recommendAppInfo.getAppInfo().packageName, true)) {
                installedList.add(recommendAppInfo);
            } else {
                notInstalledList.add(recommendAppInfo);
            }
        }
        // Zero or negative maxLen means no cap beyond the list size; negative minLen becomes 0.
        if (maxLen <= 0) {
            maxLen = recommendGroupInfo.recommendedApplist.size();
        }
        if (minLen < 0) {
            minLen = 0;
        }
        // minLen is compared with the slot index i, not with the count of installed apps added,
        // and a slot that adds nothing still uses up its index.
        for (int i = 0; i < maxLen && i < recommendGroupInfo.recommendedApplist.size(); i++) {
            if (notInstalledList.size() > 0) {
                filteredList.add(notInstalledList.remove(0));
            } else if (installedList.size() > 0 && i < minLen) {
                filteredList.add(installedList.remove(0));
            }
        }
        recommendGroupInfo.recommendedApplist = filteredList;
    }

    /**
     * Returns null when the root or listApp is missing. groupCount counts distinct subjectGroup
     * strings among the kept apps, checked before each put. Example: groups "a", "a", "b" give a
     * count of 2. The banner comes from hspic when present, else phoneBigIcon, else stays unset.
     */
    public static RecommendGridListResult getRecommendGroupResult(JSONObject data) {
        JSONArray appArray;
        if (data == null) {
            Log.e(TAG, "[AppList] JSON : root is null");
            return null;
        }
        try {
            appArray = data.getJSONArray("listApp");
        } catch (JSONException e) {
            Log.e(TAG, "[AppList] JSON : list is null");
            return null;
        }
        RecommendGridListResult result = new RecommendGridListResult();
        Map<String, String> appGroups = new HashMap<>();
        ArrayList<AppInfo> apps = new ArrayList<>();
        int length = appArray.length();
        int groupCount = 0;
        for (int i = 0; i < length; i++) {
            if (!appArray.isNull(i)) {
                try {
                    JSONObject appJson = appArray.getJSONObject(i);
                    AppInfo app = getApp(appJson);
                    if (app != null) {
                        String subjectGroup = appArray.getJSONObject(i).optString("subjectGroup");
                        if (!appGroups.containsValue(subjectGroup)) {
                            groupCount++;
                        }
                        // The map is keyed by appId, so a repeated app keeps only its last group
                        // while apps holds every copy.
                        appGroups.put(app.appId, subjectGroup);
                        apps.add(app);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[AppList] JSON : error in parsing item # " + i);
                }
            }
        }
        result.setAppGroups(appGroups);
        result.setAppList(apps);
        result.setPositionList(null);
        result.setDescription(data.optString("description"));
        if (data.has("hspic")) {
            result.setBanner(data.optString("hspic"));
        } else if (data.has("phoneBigIcon")) {
            result.setBanner(data.optString("phoneBigIcon"));
        }
        result.setGroupCount(groupCount);
        return result;
    }

    /**
     * Updates the shared Image hosts like getAppDetail, then parses categories, dropping invalid
     * ones. A second pass marks as having children every kept category whose id is the parent id
     * of some kept category that isRootCategory does not report as root. Example: a child with
     * parentId "5" sets mHasChild on category "5".
     */
    public static ArrayList<CategoryInfo> getCategoryList(JSONObject data) {
        JSONArray categoryArray;
        if (data == null) {
            Log.e(TAG, "[CategoryList] JSON : root is null");
            return null;
        }
        String host = data.optString("host").trim();
        if (!TextUtils.isEmpty(host)) {
            Image.setNormalHost(host);
        }
        String thumbnail = data.optString("thumbnail").trim();
        if (!TextUtils.isEmpty(thumbnail)) {
            Image.setThumbnailHost(thumbnail);
        }
        try {
            categoryArray = data.getJSONArray("categories");
        } catch (JSONException e) {
            Log.e(TAG, "[CategoryList] JSON : category is null");
            return null;
        }
        HashSet<String> parentIds = new HashSet<>();
        ArrayList<CategoryInfo> categories = new ArrayList<>();
        for (int i = 0; i < categoryArray.length(); i++) {
            if (!categoryArray.isNull(i)) {
                try {
                    CategoryInfo category = getCategory(categoryArray.getJSONObject(i));
                    if (category != null) {
                        categories.add(category);
                        if (!category.isRootCategory()) {
                            parentIds.add(category.mParentId);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[CategoryList] JSON : error in parsing item # " + i);
                }
            }
        }
        // This needs the complete parent set, so it runs after the whole array has been read.
        for (CategoryInfo categoryInfo : categories) {
            if (parentIds.contains(categoryInfo.mId)) {
                categoryInfo.mHasChild = true;
            }
        }
        return categories;
    }

    /**
     * Picks how the app part is parsed from the group type: the upgrade-page activation type uses
     * getActiveAppInfo with the update check, the other activation types use it without the check,
     * and everything else, including a null group, goes through getApp. The item is dropped when
     * either the app or the Moshi-decoded AppInfoNative cannot be built.
     */
    public static RecommendAppInfo getRecommendApp(JSONObject recAppJson, RecommendGroupInfo recommendGroupInfo) throws JSONException {
        AppInfo appInfo;
        if (recAppJson == null) {
            return null;
        }
        if (recommendGroupInfo != null && "upgradePageActivateComponent".equals(recommendGroupInfo.type)) {
            appInfo = getActiveAppInfo(recAppJson, true);
        } else if (recommendGroupInfo == null || !("activateComponentList".equals(recommendGroupInfo.type) || "activateHorizontalWithIcon".equals(recommendGroupInfo.type) || "activateHorizontalWithoutIcon".equals(recommendGroupInfo.type))) {
            appInfo = getApp(recAppJson);
        } else {
            appInfo = getActiveAppInfo(recAppJson, false);
        }
        AppInfoNative appInfoNative = null;
        if (appInfo == null) {
            return null;
        }
        try {
            // The whole item is decoded a second time with Moshi, so fields can reach both AppInfo
            // and AppInfoNative; a decoding failure only logs and leads to the null return below.
            appInfoNative = (AppInfoNative) new Moshi.Builder().build().adapter(AppInfoNative.class).fromJson(recAppJson.toString());
            if (appInfoNative != null && recommendGroupInfo != null) {
                appInfoNative.initComponentType(recommendGroupInfo.type);
                appInfoNative.setNativeItemUiConfig(recommendGroupInfo.uiConfig);
            }
        } catch (Exception e) {
            Log.e(TAG, "parse appInfoNative error : " + e.getMessage());
        }
        if (appInfoNative == null) {
            return null;
        }
        // Group fields are copied onto the item, or null when there is no group. reportParams is
        // added both as multi params and as assets params, and the item's ext value is added under
        // both "ext" and "ex".
        return new RecommendAppInfo().setAppInfo(appInfo).setAppInfoNative(appInfoNative).setNativeItemUiConfig(recommendGroupInfo != null ? recommendGroupInfo.uiConfig : null).setExtDeeplink(recAppJson.optString("ext_deeplink")).setIsDpLinkFromOperate(recAppJson.optBoolean("isDpLinkFromOperate")).setType(recommendGroupInfo != null ? recommendGroupInfo.type : null).setTitle(recommendGroupInfo != null ? recommendGroupInfo.title : null).setRId(recommendGroupInfo != null ? recommendGroupInfo.rId : null).setAdsTagIg(recommendGroupInfo != null ? recommendGroupInfo.adsTagId : null).addMultiParams(CollectionUtils.json2Map(recAppJson.optJSONObject("reportParams"))).addParam("rId", recAppJson.optString("rId")).addParam("ext", recAppJson.optString("ext")).addParam("ex", recAppJson.optString("ext")).addAssetsParams(CollectionUtils.json2Map(recAppJson.optJSONObject("reportParams")));
    }

    /**
     * id, parentId, name, updateTime and categoryenum are required, and name and parentId must
     * also be non-empty; any failure returns null. icon, hdIcon and description are optional.
     */
    public static CategoryInfo getCategory(JSONObject data) {
        String id;
        try {
            id = data.getString("id").trim();
        } catch (JSONException e) {
            Log.e(TAG, "[Category] JSON : id is null");
            return null;
        }
        if (TextUtils.isEmpty(id)) {
            Log.e(TAG, "[Category] JSON : id is null or empty");
            return null;
        }
        CategoryInfo categoryInfo = new CategoryInfo();
        try {
            categoryInfo.mId = id;
            categoryInfo.mParentId = data.getString("parentId").trim();
            categoryInfo.name = data.getString("name").trim();
            categoryInfo.updateTime = data.getLong("updateTime");
            categoryInfo.categoryEnum = data.getString("categoryenum");
        } catch (JSONException e) {
            Log.e(TAG, "[Category] JSON : error in parsing item # " + id);
            return null;
        }
        if (TextUtils.isEmpty(categoryInfo.name) || TextUtils.isEmpty(categoryInfo.mParentId)) {
            Log.e(TAG, "[Category] JSON : error in parsing item # " + id);
            return null;
        }
        categoryInfo.icon = data.optString("icon").trim();
        try {
            JSONObject hdIconJson = data.optJSONObject("hdIcon");
            if (hdIconJson != null) {
                Iterator<String> keys = hdIconJson.keys();
                // As with apps, the value under the first key the iterator yields is used as
                // hdIcon.
                if (keys.hasNext()) {
                    categoryInfo.hdIcon = hdIconJson.getString(keys.next());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[Category] JSON : error in parsing item # " + id + ". hdIcon not exists");
        }
        categoryInfo.description = data.optString("description").trim();
        return categoryInfo;
    }

    /**
     * A JSONException anywhere stops parsing but keeps the words already collected, so a partial
     * list may come back; blank words are skipped.
     */
    public static ArrayList<String> getSuggestion(JSONObject data) {
        ArrayList<String> suggestions = CollectionUtils.newArrayList(new String[0]);
        try {
            JSONArray suggestionArray = data.getJSONArray("suggestionList");
            for (int i = 0; i < suggestionArray.length(); i++) {
                String word = suggestionArray.getJSONObject(i).optString("word").trim();
                if (!word.isEmpty()) {
                    suggestions.add(word);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[Suggestion] JSON : error in parsing json");
        }
        return suggestions;
    }

    /**
     * Skips apps whose trimmed id is in appIds, or none when appIds is null. An item with no id
     * throws before any parsing and is logged and skipped. Also updates the shared Image hosts
     * when given.
     */
    public static ArrayList<AppInfo> getSearchRecommendAppList(JSONObject data, ArrayList<String> appIds) {
        JSONArray appArray;
        if (data == null) {
            Log.e(TAG, "[AppList] JSON : root is null");
            return null;
        }
        String host = data.optString("host").trim();
        if (!TextUtils.isEmpty(host)) {
            Image.setNormalHost(host);
        }
        String thumbnail = data.optString("thumbnail").trim();
        if (!TextUtils.isEmpty(thumbnail)) {
            Image.setThumbnailHost(thumbnail);
        }
        try {
            appArray = data.getJSONArray("listApp");
        } catch (JSONException e) {
            Log.e(TAG, "[AppList] JSON : list is null");
            return null;
        }
        ArrayList<AppInfo> apps = new ArrayList<>();
        int length = appArray.length();
        for (int i = 0; i < length; i++) {
            if (!appArray.isNull(i)) {
                try {
                    JSONObject appJson = appArray.getJSONObject(i);
                    String appId = appJson.getString("id").trim();
                    if (appIds == null || !appIds.contains(appId)) {
                        AppInfo app = getApp(appJson);
                        if (app != null) {
                            apps.add(app);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[AppList] JSON : error in parsing item # " + i);
                }
            }
        }
        return apps;
    }

    /**
     * Updates the shared Image hosts, then parses topfeaturedList, dropping entries
     * getRecommendGrid rejects. Returns null only when the root or the array is missing.
     */
    public static ArrayList<RecommendationInfo> getRecommendGridList(JSONObject data) {
        JSONArray gridArray;
        if (data == null) {
            Log.e(TAG, "[RecommendGridList] JSON : root is null");
            return null;
        }
        String host = data.optString("host").trim();
        if (!TextUtils.isEmpty(host)) {
            Image.setNormalHost(host);
        }
        String thumbnail = data.optString("thumbnail").trim();
        if (!TextUtils.isEmpty(thumbnail)) {
            Image.setThumbnailHost(thumbnail);
        }
        try {
            gridArray = data.getJSONArray("topfeaturedList");
        } catch (JSONException e) {
            Log.e(TAG, "[RecommendGridList] JSON : recommend is null");
            return null;
        }
        ArrayList<RecommendationInfo> grids = new ArrayList<>();
        for (int i = 0; i < gridArray.length(); i++) {
            if (!gridArray.isNull(i)) {
                try {
                    RecommendationInfo recommendGrid = getRecommendGrid(gridArray.getJSONObject(i));
                    if (recommendGrid != null) {
                        grids.add(recommendGrid);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[RecommendGridList] JSON : error in parsing item # " + i);
                }
            }
        }
        return grids;
    }

    /**
     * Nine fields are required and title and relatedId must be non-empty, otherwise it returns
     * null; the remaining display and web view fields are optional.
     */
    public static RecommendationInfo getRecommendGrid(JSONObject item) {
        RecommendationInfo recommendationInfo = new RecommendationInfo();
        try {
            recommendationInfo.title = item.getString("title").trim();
            recommendationInfo.image = item.getString("mticon").trim();
            recommendationInfo.gridType = item.getInt("featuredType");
            recommendationInfo.itemId = item.getString("relatedId").trim();
            recommendationInfo.widthCount = item.getInt("mticonWidth");
            recommendationInfo.heightCount = item.getInt("mticonHigh");
            recommendationInfo.updateTime = item.getLong("updateTime");
            recommendationInfo.position = item.getInt("mtPosition");
            recommendationInfo.priority = item.getInt("priority");
        } catch (JSONException e) {
            Log.e(TAG, "[RecommendGrid] JSON : error in parsing json");
            return null;
        }
        if (TextUtils.isEmpty(recommendationInfo.title) || TextUtils.isEmpty(recommendationInfo.itemId)) {
            Log.e(TAG, "[RecommendGrid] JSON : error in parsing json");
            return null;
        }
        recommendationInfo.description = item.optString("description").trim();
        recommendationInfo.info = item.optString("info").trim();
        recommendationInfo.effect = item.optInt("mtDisplayEffect");
        recommendationInfo.webviewUrl = item.optString("webViewUrl");
        recommendationInfo.webviewTitle = item.optString("webViewTitle");
        recommendationInfo.webviewPic = item.optString("webViewPic");
        recommendationInfo.external = item.optBoolean("external", false);
        return recommendationInfo;
    }

    /**
     * Returns null when the root or the named array is missing; groups that getRecommendGroup
     * rejects are dropped.
     */
    public static ArrayList<RecommendGroupInfo> getRecommendGroupList(JSONObject data, String listName) {
        JSONArray groupArray;
        if (data == null) {
            Log.e(TAG, "[RecommendGroupList] JSON : root is null");
            return null;
        }
        try {
            groupArray = data.getJSONArray(listName);
        } catch (JSONException e) {
            Log.e(TAG, "[RecommendGroupList] JSON : list is null: " + e.getMessage());
            return null;
        }
        ArrayList<RecommendGroupInfo> groups = new ArrayList<>();
        int length = groupArray.length();
        for (int i = 0; i < length; i++) {
            if (!groupArray.isNull(i)) {
                try {
                    RecommendGroupInfo recommendGroup = getRecommendGroup(groupArray.getJSONObject(i));
                    if (recommendGroup != null) {
                        // groupPosition is the index in the source array, so rejected groups leave
                        // gaps. Example: if item 0 is rejected, the first returned group has
                        // groupPosition 1.
                        recommendGroup.groupPosition = i;
                        groups.add(recommendGroup);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[RecommendGroupList] JSON : error in parsing item # " + i);
                }
            }
        }
        try {
            // A non-empty top-level sid is added as a param to every app in every kept group.
            String sid = data.optString("sid");
            if (!TextUtils.isEmpty(sid)) {
                for (RecommendGroupInfo group : groups) {
                    Iterator<RecommendAppInfo> it = group.recommendedApplist.iterator();
                    while (it.hasNext()) {
                        it.next().addParam("sid", sid);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[RecommendGroupList] JSON : error in parsing sid");
        }
        return groups;
    }

    /**
     * Expects a non-null result. The TreeSet sorts and removes duplicates, so [3, 1, 3] becomes
     * {1, 3}; entries that getInt cannot read are logged and skipped.
     */
    public static TreeSet<Integer> getAdPositionList(JSONObject result) {
        TreeSet<Integer> positions = new TreeSet<>();
        JSONArray positionArray = result.optJSONArray("positionList");
        if (positionArray != null) {
            int length = positionArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    positions.add(positionArray.getInt(i));
                } catch (JSONException e) {
                    Log.e(TAG, "[Ad Indications] JSON : error in parsing item # " + i);
                }
            }
        }
        return positions;
    }

    /**
     * Always returns a SearchResult. Each optional section (markets, enhance info, digest map) has
     * its own try block, so a failure in one leaves only that section unset. The app list is set
     * only when non-empty, and the position list is the sorted, deduplicated set turned into a
     * list.
     */
    public static SearchResult getAdSearchList(JSONObject result) {
        SearchResult searchResult = new SearchResult();
        ArrayList<AppInfo> appList = getAppList(result);
        if (appList != null && !appList.isEmpty()) {
            searchResult.setAppList(appList);
        }
        searchResult.setPositionList(new ArrayList<>(getAdPositionList(result)));
        searchResult.setSearchResultTip(result.optString("rejectReason"));
        searchResult.setExtraInfo(result.optString("extraInfo"));
        searchResult.setKeyWord(result.optString("keyWord"));
        searchResult.setExperimental(result.optString("experimentalId"));
        try {
            // getJSONArray throws when the key is missing, which the catch turns into a log line.
            // A JSONException inside any market, for example an unreadable suggest icon, also
            // skips setSupportMarketList for all markets.
            JSONArray marketArray = result.getJSONArray("supportMarketList");
            if (marketArray != null) {
                int length = marketArray.length();
                ArrayList<SearchThirdPartInfo> markets = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    if (!marketArray.isNull(i)) {
                        JSONObject marketJson = marketArray.getJSONObject(i);
                        SearchThirdPartInfo searchThirdPartInfo = new SearchThirdPartInfo();
                        searchThirdPartInfo.mMarketName = marketJson.optString("marketName");
                        searchThirdPartInfo.mMarketType = marketJson.optString("type");
                        searchThirdPartInfo.mMarketIconUrl = marketJson.optString("icon");
                        markets.add(searchThirdPartInfo);
                        JSONArray suggestIconArray = marketJson.optJSONArray("suggestIconList");
                        if (suggestIconArray != null) {
                            List<String> suggestIcons = new ArrayList<>();
                            for (int j = 0; j < suggestIconArray.length(); j++) {
                                suggestIcons.add(suggestIconArray.getString(j));
                            }
                            searchThirdPartInfo.mSuggestIconList = suggestIcons;
                        }
                    }
                }
                searchResult.setSupportMarketList(markets);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException e - " + e);
        }
        try {
            JSONArray enhanceInfoArray = result.getJSONArray("searchExtrasInfoList");
            if (enhanceInfoArray != null) {
                int enhanceInfoCount = enhanceInfoArray.length();
                ArrayList<SearchEnhanceInfo> enhanceInfos = new ArrayList<>();
                for (int i = 0; i < enhanceInfoCount; i++) {
                    JSONObject enhanceInfoJson = enhanceInfoArray.getJSONObject(i);
                    // appId, introduction and percentInfo are required per entry; one bad entry
                    // discards the whole enhance list.
                    enhanceInfos.add(new SearchEnhanceInfo(enhanceInfoJson.getString("appId"), enhanceInfoJson.getString("introduction"), enhanceInfoJson.getString("percentInfo")));
                }
                searchResult.setSearchEnhanceInfoList(enhanceInfos);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        try {
            // A missing appIdDigestMap, or one with a value getString cannot read, leaves the ad
            // digest unset.
            JSONObject digestJson = result.getJSONObject("appIdDigestMap");
            HashMap<String, String> adDigest = new HashMap<>();
            Iterator<String> keys = digestJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                adDigest.put(key, digestJson.getString(key));
            }
            searchResult.setAdDigest(adDigest);
        } catch (Exception e) {
        }
        return searchResult;
    }

    /**
     * Writes the three static Constants.CheckUpdate values read by other code. When abTestMap is
     * absent they are reset to empty strings, so values from an earlier response do not stay in
     * effect.
     */
    public static void saveUpdatePageStyle(JSONObject data) {
        JSONObject abTestMap = data.optJSONObject("abTestMap");
        if (abTestMap != null) {
            Constants.CheckUpdate.VALUE_MAJOR_UPDATE = abTestMap.optString("major_update");
            Constants.CheckUpdate.VALUE_UPGRADE_BUTTON_CONTENT = abTestMap.optString("upgrade_button_content");
            Constants.CheckUpdate.VALUE_NEW_UPDATE_BUTTON = abTestMap.optString("update_notification_button_style");
        } else {
            Constants.CheckUpdate.VALUE_MAJOR_UPDATE = "";
            Constants.CheckUpdate.VALUE_UPGRADE_BUTTON_CONTENT = "";
            Constants.CheckUpdate.VALUE_NEW_UPDATE_BUTTON = "";
        }
    }

    /**
     * Appends the comma-separated pieces in order; a null or empty string adds nothing.
     */
    public static void setCategory(ArrayList<String> categories, String commaSeparated) {
        if (!TextUtils.isEmpty(commaSeparated)) {
            Collections.addAll(categories, TextUtils.split(commaSeparated, ","));
        }
    }

    /**
     * Skips null or empty names, so at most the two category levels that are present get added.
     */
    public static void setCategoryName(List<String> list, String name) {
        if (!TextUtils.isEmpty(name)) {
            list.add(name);
        }
    }

    /**
     * Works like setCategory, appending each comma-separated permission id.
     */
    public static void setPermission(ArrayList<String> permissions, String commaSeparated) {
        if (!TextUtils.isEmpty(commaSeparated)) {
            Collections.addAll(permissions, TextUtils.split(commaSeparated, ","));
        }
    }

    /**
     * Returns an empty list for a null array; if parsing fails, parseStringArray leaves the list
     * untouched, so the result is also empty.
     */
    public static List<String> getSupport64BitPackage(JSONArray jsonArray) {
        ArrayList<String> packageNames = new ArrayList<>();
        if (jsonArray == null) {
            Log.e(TAG, "[InvalidPackageList] Json : jsonArray is null]");
        } else {
            parseStringArray(jsonArray, packageNames);
        }
        return packageNames;
    }

    /**
     * Collects into a separate list first and appends to list only once every element has been
     * read, so a failure leaves list unchanged and returns null. A null array gives an empty list.
     */
    public static List<String> parseStringArray(JSONArray jsonArray, List<String> list) {
        try {
            ArrayList<String> strings = CollectionUtils.newArrayList(new String[0]);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    strings.add(jsonArray.getString(i));
                }
            }
            if (list != null) {
                list.addAll(strings);
            }
            return strings;
        } catch (Exception e) {
            Log.e(TAG, "Exceptio when parse String array: " + e);
            return null;
        }
    }

    /**
     * Returns the data object, or null when the root is null or data is missing.
     */
    public static JSONObject getUpdateRecommendDataJson(JSONObject json) {
        if (json == null) {
            Log.e(TAG, "[UpdateRecommendApp] JSON : root is null");
            return null;
        }
        try {
            return json.getJSONObject("data");
        } catch (JSONException e) {
            Log.e(TAG, "[UpdateRecommendApp] JSON : data is null");
            return null;
        }
    }

    /**
     * Returns null only for a null root. The app and banner lists are each parsed on their own and
     * appended; cacheTime falls back to 300000 and the text fields to the empty string.
     */
    public static DesktopRecommendInfo getDesktopRecommendInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        DesktopRecommendInfo desktopRecommendInfo = new DesktopRecommendInfo();
        List<AppstoreAppInfo> desktopRecommendList = getDesktopRecommendList(json);
        List<AdsBannerInfo> bannerList = getBannerList(json);
        if (desktopRecommendList != null) {
            desktopRecommendInfo.appInfoList.addAll(desktopRecommendList);
        }
        if (bannerList != null) {
            desktopRecommendInfo.bannerList.addAll(bannerList);
        }
        desktopRecommendInfo.backgroundImageUrl = json.optString("backgroundImg", "");
        desktopRecommendInfo.description = json.optString("description", "");
        desktopRecommendInfo.cacheTime = json.optLong("cacheTime", 300000L);
        desktopRecommendInfo.sid = json.optString("sid", "");
        return desktopRecommendInfo;
    }

    /**
     * Stops at the first exception but keeps the entries added before it. Entries that getApp
     * rejects are skipped without stopping the loop; the three monitor URL arrays are appended
     * straight into the object's own lists.
     */
    public static List<AppstoreAppInfo> getDesktopRecommendList(JSONObject json) {
        List<AppstoreAppInfo> appInfos = CollectionUtils.newArrayList(new AppstoreAppInfo[0]);
        if (json == null) {
            return appInfos;
        }
        try {
            JSONArray appArray = json.getJSONArray("listApp");
            for (int i = 0; i < appArray.length(); i++) {
                AppstoreAppInfo appstoreAppInfo = new AppstoreAppInfo();
                JSONObject appJson = appArray.getJSONObject(i);
                AppInfo app = getApp(appJson);
                if (app != null) {
                    appstoreAppInfo.appId = app.appId;
                    appstoreAppInfo.packageName = app.packageName;
                    appstoreAppInfo.displayName = app.displayName;
                    appstoreAppInfo.ads = appJson.optInt("ads");
                    appstoreAppInfo.digest = appJson.optString("digest");
                    appstoreAppInfo.experimentalId = appJson.optString("experimentalId");
                    appstoreAppInfo.mask = appJson.optString("mask");
                    String uri = appJson.optString("uri");
                    if (!TextUtils.isEmpty(uri)) {
                        appstoreAppInfo.uri = Uri.parse(uri);
                    }
                    appstoreAppInfo.adInfoPassback = appJson.optString("adInfoPassback");
                    appstoreAppInfo.setBriefShow(appJson.optString("briefShow"));
                    appstoreAppInfo.setApkSize(appJson.optLong("apkSize"));
                    appstoreAppInfo.setParameters(appJson.optString("parameters"));
                    parseStringArray(appJson.optJSONArray("clickMonitorUrls"), appstoreAppInfo.clickMonitorUrls);
                    parseStringArray(appJson.optJSONArray("viewMonitorUrls"), appstoreAppInfo.viewMonitorUrls);
                    parseStringArray(appJson.optJSONArray("impressionMonitorUrls"), appstoreAppInfo.impressionMonitorUrls);
                    appInfos.add(appstoreAppInfo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when parse desktopRecommend: " + e);
        }
        return appInfos;
    }

    /**
     * Both src and uri are required; the first banner that lacks one ends parsing, keeping the
     * banners already added.
     */
    private static List<AdsBannerInfo> getBannerList(JSONObject json) {
        List<AdsBannerInfo> banners = CollectionUtils.newArrayList(new AdsBannerInfo[0]);
        if (json == null) {
            return banners;
        }
        try {
            JSONArray bannerArray = json.getJSONArray("listBanner");
            for (int i = 0; i < bannerArray.length(); i++) {
                AdsBannerInfo adsBannerInfo = new AdsBannerInfo();
                JSONObject bannerJson = bannerArray.getJSONObject(i);
                adsBannerInfo.imageUrl = bannerJson.getString("src");
                adsBannerInfo.uri = Uri.parse(bannerJson.getString("uri"));
                banners.add(adsBannerInfo);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException : " + e);
        }
        return banners;
    }

    /**
     * Deserialises the whole object into AppBundleInfo with Gson; any failure is logged to disk
     * and returns null.
     */
    public static AppBundleInfo parseBundleInfo(JSONObject json) {
        if (json == null) {
            Log.toDisk.e(TAG, "[Parse BundleInfo] JSON : root is null");
            return null;
        }
        try {
            return new Gson().fromJson(json.toString(), AppBundleInfo.class);
        } catch (Exception e) {
            Log.toDisk.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * Never returns null. A null root gives an object with status 3 only. nonce and timeStamp are
     * required; when one is missing the exception is caught and the object comes back with only
     * the fields set before it, and no intent.
     */
    public static ApkVerifyInfo getApkVerifyInfo(JSONObject json) {
        ApkVerifyInfo apkVerifyInfo = new ApkVerifyInfo();
        if (json == null) {
            Log.e(TAG, "[AppVerifyInfo] Json : root is null");
            apkVerifyInfo.status = 3;
            return apkVerifyInfo;
        }
        try {
            apkVerifyInfo.nonce = json.getLong("nonce");
            apkVerifyInfo.timeStamp = json.getLong("timeStamp");
            apkVerifyInfo.status = json.optInt("status", 6);
            apkVerifyInfo.appId = json.optString("appId");
            apkVerifyInfo.versionName = json.optString("versionName");
            apkVerifyInfo.versionCode = json.optInt("versionCode");
            apkVerifyInfo.updateLog = json.optString("updateLog");
            apkVerifyInfo.updateTime = json.optLong("updateTime");
            apkVerifyInfo.token = json.optString("token");
            apkVerifyInfo.fullScan = json.optInt("fullScan") == 1;
            // Without a url field, the view intent points at a details deep link built from appId.
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
            Uri uri = Uri.parse(json.optString("url", "mimarket://details?appId=" + apkVerifyInfo.appId + "&&back=true"));
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(uri);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            apkVerifyInfo.intent = intent;
        } catch (Exception e) {
            Log.e(TAG, "[ApkVerifyInfo] parse failed : " + e.toString());
        }
        return apkVerifyInfo;
    }

    /**
     * Creates one clazz instance per cacheList entry by reflection, so clazz needs an accessible
     * no-argument constructor. Each instance computes its digest from the entry and stores the
     * entry's JSON text as its response. A failing entry is skipped; a missing cacheList returns
     * null.
     */
    public static <T extends CommonCached> List<CommonCached> getCachedList(JSONObject data, Class<T> clazz) {
        if (data == null) {
            return null;
        }
        try {
            List<CommonCached> cachedList = CollectionUtils.newArrayList(new CommonCached[0]);
            JSONArray cacheArray = data.getJSONArray("cacheList");
            for (int i = 0; i < cacheArray.length(); i++) {
                try {
                    JSONObject cacheJson = cacheArray.getJSONObject(i);
                    CommonCached commonCached = clazz.newInstance();
                    commonCached.setDigest(commonCached.getDigest(cacheJson));
                    commonCached.setResponse(cacheJson.toString());
                    cachedList.add(commonCached);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception when parse cachedDownload: " + e);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when parse cachedDownload: " + e);
                }
            }
            return cachedList;
        } catch (JSONException e) {
            Log.e(TAG, "Exception when parse cachedDownload: " + e);
            return null;
        }
    }

    /**
     * host, and the diff and size fields after the try block, are always set. The four required
     * fields share one try block, so a missing apk also leaves hash, fitness and signature unset
     * while the rest still fill in.
     */
    public static ApkDownloadInfo parseDownloadInfo(JSONObject json) {
        if (json == null) {
            Log.toDisk.e(TAG, "[Parse DownloadInfo] JSON : root is null");
            return null;
        }
        ApkDownloadInfo apkDownloadInfo = new ApkDownloadInfo();
        apkDownloadInfo.setUrlBase(json.optString("host", "").trim());
        try {
            apkDownloadInfo.setApkPath(json.getString("apk").trim());
            apkDownloadInfo.setHash(json.getString("apkHash").trim());
            apkDownloadInfo.setFitness(json.getInt("fitness"));
            apkDownloadInfo.setSignature(json.getString("releaseKeyHash").trim());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        apkDownloadInfo.setDiffFilePath(json.optString("diffFile"));
        apkDownloadInfo.setDiffFileHash(json.optString("diffFileHash"));
        apkDownloadInfo.setDiffSize(json.optLong("diffFileSize"));
        // apkSizeV2 wins unless it is 0 or absent. Example: no apkSizeV2 and apkSize 1024 give
        // 1024.
        long optLong = json.optLong("apkSizeV2");
        apkDownloadInfo.setApkSize(optLong == 0 ? json.optLong("apkSize") : optLong);
        apkDownloadInfo.setBspatchVersion(json.optInt("bspatchVersion", 0));
        return apkDownloadInfo;
    }

    // keeps entries that are IP addresses or http(s) URLs
    private static List<String> parseHostDnsIps(JSONObject json) {
        // An entry passes if it is an IP address or starts with "http", which covers "https" too.
        // Returns an empty list for a null root or a missing array.
        ArrayList<String> hostIps = CollectionUtils.newArrayList(new String[0]);
        if (json != null) {
            JSONArray ipArray = json.optJSONArray("hostIps");
            int length = ipArray == null ? 0 : ipArray.length();
            for (int i = 0; i < length; i++) {
                String ip = ipArray.optString(i);
                if (!TextUtils.isEmpty(ip) && (InetAddressUtils.isIpAddress(ip) || ip.startsWith("http"))) {
                    hostIps.add(ip);
                }
            }
            if (length == 0) {
                Log.d(TAG, "parseHostDnsIps : no host dns ips");
            }
        }
        return hostIps;
    }

    /**
     * Returns null only for a null object. The four base fields fall back to empty strings and 0;
     * each optional setter runs only when its key is present, so SfResource keeps its own defaults
     * otherwise.
     */
    private static SfResource parseSfResource(JSONObject sfObject) {
        SfResource sfResource = null;
        if (sfObject != null) {
            String guideImage = sfObject.optString("guideImage");
            String actLink = sfObject.optString("actLink");
            long startTimestamp = sfObject.optLong("startTimestamp");
            long endTimestamp = sfObject.optLong("endTimestamp");
            sfResource = new SfResource(guideImage, actLink, startTimestamp, endTimestamp);
            if (sfObject.has("popGuideImage")) {
                sfResource.setShowAutoGuide(sfObject.optBoolean("popGuideImage"));
            }
            if (sfObject.has("textColor")) {
                sfResource.setActionTextColor(sfObject.optString("textColor"));
            }
            if (sfObject.has("actionText1")) {
                sfResource.setActionTipPullDown(sfObject.optString("actionText1"));
            }
            if (sfObject.has("actionText2")) {
                sfResource.setActionTipContinuePullDown(sfObject.optString("actionText2"));
            }
            if (sfObject.has("actionText3")) {
                sfResource.setActionTipRelease(sfObject.optString("actionText3"));
            }
            if (sfObject.has("linkUrlWhenExposure")) {
                sfResource.setExposureUrl(sfObject.optString("linkUrlWhenExposure"));
            }
            if (sfObject.has("linkUrlWhenClick")) {
                sfResource.setClickUrl(sfObject.optString("linkUrlWhenClick"));
            }
        }
        return sfResource;
    }

    /**
     * Always returns a model; a null root leaves it at its defaults. A missing actSchedule or a
     * bad entry skips setSfResources entirely, so entries parsed before the failure are discarded.
     */
    public static SupriseModel parseSupriseModel(JSONObject data) {
        SupriseModel supriseModel = new SupriseModel();
        if (data != null) {
            String emptyImageUrl = data.optString("noActImage");
            String posterImageUrl = data.optString("posterImg");
            boolean animated = data.optBoolean("isAnimated");
            String emptyActionTipPullDown = data.optString("noActText1");
            String emptyActionTipRelease = data.optString("noActText2");
            String emptyActionTextColor = data.optString("noActTextColor");
            long autoGuideDelay = data.optLong("popGuideDelay");
            String pageTag = data.optString("pageTag");
            boolean hidePoster = data.optBoolean("hidePoster");
            supriseModel.setEmptyImageUrl(emptyImageUrl);
            supriseModel.setPosterImageUrl(posterImageUrl);
            supriseModel.setAnimated(animated);
            supriseModel.setEmptyActionTipPullDown(emptyActionTipPullDown);
            supriseModel.setEmptyActionTipRelease(emptyActionTipRelease);
            supriseModel.setEmptyActionTextColor(emptyActionTextColor);
            supriseModel.setAutoGuideDelay(autoGuideDelay);
            supriseModel.setPageTag(pageTag);
            supriseModel.setHidePoster(hidePoster);
            List<SfResource> sfResources = new ArrayList<>();
            try {
                JSONArray scheduleArray = data.getJSONArray("actSchedule");
                int length = scheduleArray.length();
                for (int i = 0; i < length; i++) {
                    SfResource sfResource = parseSfResource(scheduleArray.getJSONObject(i));
                    if (sfResource != null) {
                        sfResources.add(sfResource);
                    }
                }
                supriseModel.setSfResources(sfResources);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return supriseModel;
    }
}
