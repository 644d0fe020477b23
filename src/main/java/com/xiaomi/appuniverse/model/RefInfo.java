/*
 * Carries the referral context of a page or download through intents, parcels and serialization: a
 * ref string, a position and five string maps. Incoming data enters through createFromIntent,
 * which bundles and URIs also reach, or through addParamsFromJSON and addMultiParams. These route
 * each key by prefix: marketClientControlParam_ keys go to control params, appstoreFeedbackParam_
 * keys to feedback params, oneTrackParam_ keys to one-track params, and all other keys to extra
 * params. Transmit params are filled only by explicit add calls. Several entries hold whole JSON
 * objects as text (reportParams, and the local and source one-track objects), so each add method
 * parses, changes and stores that text again.
 */
package com.xiaomi.appuniverse.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.ExtraParser;
import com.xiaomi.appuniverse.util.JSONUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable works through the CREATOR and writeToParcel pair, and Serializable uses the fields as
 * they stand. Cloneable goes through a shallow clone; deepClone is the copy that builds its own
 * maps.
 */
public class RefInfo implements Cloneable, Parcelable, Serializable {
    private static final String TAG = "RefInfo";
    private static final long serialVersionUID = 1;
    /**
     * Rebuilds instances through the Parcel constructor, which must read the fields in the same
     * order writeToParcel writes them.
     */
    public static final Creator<RefInfo> CREATOR = new Creator<RefInfo>() {

        @Override // android.os.Parcelable.Creator
        public RefInfo createFromParcel(Parcel source) {
            return new RefInfo(source);
        }

        @Override // android.os.Parcelable.Creator
        public RefInfo[] newArray(int size) {
            return new RefInfo[size];
        }
    };
    /**
     * Extra-param key that createFromIntent moves into the transmit params. When it is empty,
     * innerDelayDeeplink is read as the fallback.
     */
    public static final String DELAY_DEEP_LINK = "ext_delayDeeplink";
    /**
     * One shared static instance with an empty ref and position -1. Its setters and add methods
     * change the single object that every user of EMPTY_REF sees.
     */
    public static final RefInfo EMPTY_REF = new RefInfo("", -1);
    /**
     * createFromIntent copies every intent extra whose name starts with this prefix, and those
     * entries land in the extra params.
     */
    public static final String EXT_PARAM_PREFIX = "ext_";
    /**
     * createFromIntent copies this value to the transmit params but leaves it in the extras,
     * unlike innerPassback, so getExtFromRefInfo can still fall back to it.
     */
    public static final String EXT_PASS_BACK = "ext_passback";
    public static final String KEY_PAGE_REF = "pageRef";
    public static final String KEY_PAGE_TAG = "pageTag";
    public static final String KEY_SOURCE_PACKAGE = "sourcePackage";
    /**
     * Keys with this prefix go to mOneTrackParams, and addOneTrackParam refuses any key that lacks
     * it.
     */
    public static final String ONETRACK_PARAM_PREFIX = "oneTrackParam_";
    public static final String REF_CONTROL_KEY_AD = "ad";
    public static final String REF_CONTROL_KEY_AUTO_DOWNLOAD = "marketClientControlParam_auto_download";
    public static final String REF_CONTROL_KEY_CLICK_RECORD_PARAMS = "marketClientControlParam_clickRecordParams";
    public static final String REF_CONTROL_KEY_DEEPLINK_AFTER_INSTALL = "marketClientControlParam_deeplink_after_install";
    public static final String REF_CONTROL_KEY_DOWNLOAD_ONLY_WIFI = "marketClientControlParam_download_wifi_only";
    public static final String REF_CONTROL_KEY_FORCE_UPDATE = "marketClientControlParam_force_update";
    public static final String REF_CONTROL_KEY_FOR_UPDATE_WHEN_PLAYING = "marketClientControlParam_force_update_when_playing_music";
    public static final String REF_CONTROL_KEY_HIDE_DOWNLOAD = "marketClientControlParam_hide_download";
    public static final String REF_CONTROL_KEY_INSTALL_BY_PI = "marketClientControlParam_install_by_pi";
    public static final String REF_CONTROL_KEY_INSTALL_IMMEDIATELY = "marketClientControlParam_install_immediately";
    public static final String REF_CONTROL_KEY_INSTALL_IMMEDIATELY_CONFIRM = "marketClientControlParam_install_immediately_confirm";
    public static final String REF_CONTROL_KEY_MONITOR_URL_PARAMS = "marketClientControlParam_monitorUrlParams";
    public static final String REF_CONTROL_KEY_NEED_SECURITY_CHECK = "marketClientControlParam_need_security_check";
    public static final String REF_CONTROL_KEY_NOT_AUTO_DOWNLOAD = "marketClientControlParam_not_auto_download";
    public static final String REF_CONTROL_KEY_ONLY_DOWNLOAD = "marketClientControlParam_only_download";
    public static final String REF_CONTROL_KEY_REMOVE_CLOUD_GAME_ICON = "marketClientControlParam_remove_cloud_game_icon";
    public static final String REF_CONTROL_KEY_RESUME_FROM_DOWNLOAD_LIST_ITEM = "marketClientControlParam_resume_from_download_list_item";
    public static final String REF_CONTROL_KEY_SHOW_DOWNLOAD_MANAGER_DOWNLOAD_NOTIFICATION = "marketClientControlParam_showDownloadManagerDownloadNotification";
    public static final String REF_CONTROL_KEY_SHOW_MARKET_DOWNLOAD_NOTIFICATION = "marketClientControlParam_showMarketDownloadNotification";
    public static final String REF_CONTROL_KEY_START_DOWNLOAD_RECORD_PARAMS = "marketClientControlParam_startDownloadRecordParams";
    public static final String REF_CONTROL_KEY_SUPPORT_CLOUD_ICON = "marketClientControlParam_support_cloud_icon";
    public static final String REF_CONTROL_KEY_TRACKAD_RECORD_PARAMS = "marketClientControlParam_trackAdRecordParams";
    public static final String REF_CONTROL_KEY_UPLOAD_AD_DOWNLOAD_LOG = "marketClientControlParam_update_ad_download_log";
    public static final String REF_CONTROY_KEY_DOWNLOAD_PRIORITY = "marketClientControlParam_priority";
    public static final String REF_CONTROY_KEY_TARGET_USER_ID = "marketClientControlParam_targetUserId";
    /**
     * Keys with this prefix are routed to mControlParams. addExtraParam refuses them, so a control
     * key never sits in the extras.
     */
    private static final String CONTROL_PARAM_PREFIX = "marketClientControlParam_";
    public static final int DOWNLOAD_PRIORITY_HIGH = 10;
    /**
     * Keys with this prefix are routed to mFeedbackParams, and addExtraParam refuses them in the
     * same way.
     */
    private static final String DOWNLOAD_FEEDBACK_PARAM_PREFIX = "appstoreFeedbackParam_";
    /**
     * Every map holds only string values, because each add method stores value.toString().
     * Booleans become "true" or "false", and numbers become their decimal text.
     */
    private Map<String, String> mControlParams = CollectionUtils.newConconrrentHashMap();
    private Map<String, String> mExtraParams = CollectionUtils.newConconrrentHashMap();
    private Map<String, String> mFeedbackParams = CollectionUtils.newConconrrentHashMap();
    /**
     * Read through getRef, which turns null into an empty string.
     */
    private String mRef;
    /**
     * Stays -1 when the intent lacks refPosition. The parcel carries it as a long.
     */
    private long mRefPosition;
    /**
     * Filled only by addTransmitParam and the helpers built on it. It is parcelled, copied by
     * deepClone and compared in equals, but it is left out of getAllParams, getExtraParamsJSON and
     * hashCode.
     */
    private Map<String, String> mTransmitParams = CollectionUtils.newConconrrentHashMap();
    /**
     * Besides single keys, holds two JSON objects stored as text, under
     * oneTrackParam_localOneTrackParams and oneTrackParam_sourceOneTrackParams.
     */
    private Map<String, String> mOneTrackParams = CollectionUtils.newConconrrentHashMap();
    /**
     * Not parcelled and not copied by deepClone. Together with ExperimentManager it decides
     * getNeedExposeItems.
     */
    private boolean isExposed;
    /**
     * Replaces the ref in getDownloadRef only when non-empty. Like isExposed, it does not cross
     * the parcel.
     */
    private String mDownloadRef;

    public RefInfo(String ref, long refPosition) {
        this.mRef = ref;
        this.mRefPosition = refPosition;
    }

    /**
     * The JSON keys are added after ref and position are set, each routed by prefix. Malformed
     * JSON is logged and leaves only the ref and the position.
     */
    public RefInfo(String ref, long refPosition, String json) {
        this(ref, refPosition);
        addParamsFromJSON(json);
    }

    /**
     * Reads ref, position and then five bundles, in the order writeToParcel writes them: extras,
     * control, feedback, one-track, transmit. A null or empty bundle keeps the field's default
     * empty map instead of replacing it.
     */
    public RefInfo(Parcel in) {
        this.mRef = in.readString();
        this.mRefPosition = in.readLong();
        Bundle extraBundle = in.readBundle();
        if (extraBundle != null && extraBundle.size() > 0) {
            this.mExtraParams = CollectionUtils.convertBundleToStringMap(extraBundle);
        }
        Bundle controlBundle = in.readBundle();
        if (controlBundle != null && controlBundle.size() > 0) {
            this.mControlParams = CollectionUtils.convertBundleToStringMap(controlBundle);
        }
        Bundle feedbackBundle = in.readBundle();
        if (feedbackBundle != null && feedbackBundle.size() > 0) {
            this.mFeedbackParams = CollectionUtils.convertBundleToStringMap(feedbackBundle);
        }
        Bundle oneTrackBundle = in.readBundle();
        if (oneTrackBundle != null && oneTrackBundle.size() > 0) {
            this.mOneTrackParams = CollectionUtils.convertBundleToStringMap(oneTrackBundle);
        }
        Bundle transmitBundle = in.readBundle();
        if (transmitBundle != null && transmitBundle.size() > 0) {
            this.mTransmitParams = CollectionUtils.convertBundleToStringMap(transmitBundle);
        }
    }

    /**
     * Wraps the bundle in a blank Intent, so bundles go through the same parsing and key moves as
     * createFromIntent.
     */
    public static RefInfo createFromBundle(Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        return createFromIntent(intent);
    }

    /**
     * callerPackage always overwrites an existing callerPackage extra. senderPackageName is set
     * only when the intent did not already supply one. A null callerPackage adds neither, because
     * addExtraParam ignores null values.
     */
    public static RefInfo createFromIntent(Intent intent, String callerPackage) {
        RefInfo refInfo = createFromIntent(intent);
        refInfo.addExtraParam("callerPackage", callerPackage);
        refInfo.addExtraParamIfNotExist("senderPackageName", callerPackage);
        return refInfo;
    }

    /**
     * Builds the ref from an intent in three passes: named extras, then the JSON in
     * extra_query_params, then every extra that carries the ext_, feedback or control prefix. A
     * later pass overwrites an earlier extra with the same key. Example: an intent with no ref
     * extra gives ref "otherApp" and position -1.
     */
    public static RefInfo createFromIntent(Intent intent) {
        String ref = ExtraParser.getStringFromIntent(intent, "ref", "otherApp");
        // Read as an int and widened into the long field.
        int refPosition = ExtraParser.getIntFromIntent(intent, "refPosition", -1);
        String paramsJSONString = ExtraParser.getStringFromIntent(intent, "extra_query_params");
        // Defaults to the resolved ref, so pageRef is always set. Example: with no pageRef extra
        // and ref "otherApp", pageRef is stored as "otherApp".
        String pageRef = ExtraParser.getStringFromIntent(intent, "pageRef", ref);
        String pageTag = ExtraParser.getStringFromIntent(intent, "pageTag");
        String ex = ExtraParser.getStringFromIntent(intent, "ex");
        String ext = ExtraParser.getStringFromIntent(intent, "ext");
        String referrer = ExtraParser.getStringFromIntent(intent, "referrer");
        boolean startDownload = ExtraParser.getBooleanFromIntent(intent, "startDownload", false);
        // Stored as "true" or "false" even when the extra is absent, because addExtraParam keeps
        // the non-empty text of any Boolean.
        boolean fromUnTrustedHost = ExtraParser.getBooleanFromIntent(intent, "fromUntrustedHost", false);
        String fromWebViewUrl = ExtraParser.getStringFromIntent(intent, "fromWebViewUrl");
        String senderPackageName = ExtraParser.getStringFromIntent(intent, "senderPackageName");
        String appClientId = ExtraParser.getStringFromIntent(intent, "appClientId");
        String appSignature = ExtraParser.getStringFromIntent(intent, "appSignature");
        String nonce = ExtraParser.getStringFromIntent(intent, "nonce");
        String targetPage = ExtraParser.getStringFromIntent(intent, "targetPage");
        // addExtraParam drops named extras whose values are null or empty, so only extras that
        // carry a value become entries.
        RefInfo refInfo = new RefInfo(ref, refPosition).addExtraParam("pageRef", pageRef).addExtraParam("pageTag", pageTag).addExtraParam("ex", ex).addExtraParam("ext", ext).addExtraParam("fromUntrustedHost", fromUnTrustedHost).addExtraParam("fromWebViewUrl", fromWebViewUrl).addExtraParam("senderPackageName", senderPackageName).addExtraParam("appClientId", appClientId).addExtraParam("appSignature", appSignature).addExtraParam("nonce", nonce).addExtraParam("ext_apm_targetPage", targetPage).addExtraParam("referrer", referrer).addParamsFromJSON(paramsJSONString).addMultiParams(ExtraParser.getParamsWithPrefix(intent, "ext_")).addMultiParams(ExtraParser.getParamsWithPrefix(intent, "appstoreFeedbackParam_")).addMultiParams(ExtraParser.getParamsWithPrefix(intent, "marketClientControlParam_"));
        // Checking presence first stops an absent startDownload from being stored as "false", the
        // default that getBooleanFromIntent would supply.
        if (ExtraParser.isKeyExistInIntent(intent, "startDownload")) {
            refInfo.addExtraParam("startDownload", startDownload);
        }
        // From here several keys move from the extras to the transmit params. Each value is read
        // first, copied with an add helper, and removed at the end. The reads must come before
        // those removals.
        String deeplink = refInfo.getExtraParam("ext_deeplink");
        Log.d(TAG, "fetch ext_deeplink = " + deeplink + " from previous page");
        String popupAfterDownload = refInfo.getExtraParam("popupAfterDownload");
        Log.d(TAG, "fetch popupAfterDownload = " + popupAfterDownload + " from previous page");
        // Prefers ext_delayDeeplink and falls back to innerDelayDeeplink when it is empty.
        // Example: with only innerDelayDeeplink="x" present, the transmit params get
        // ext_delayDeeplink="x".
        String delay = refInfo.getExtraParam(DELAY_DEEP_LINK);
        if (TextUtils.isEmpty(delay)) {
            delay = refInfo.getExtraParam("innerDelayDeeplink");
        }
        // Prefers ext_passback and falls back to innerPassback when it is empty. Either way, the
        // result is stored in the transmit params under ext_passback.
        String passBack = refInfo.getExtraParam(EXT_PASS_BACK);
        if (TextUtils.isEmpty(passBack)) {
            passBack = refInfo.getExtraParam("innerPassback");
        }
        refInfo.addExtDeeplink(deeplink);
        String autoDeeplink = refInfo.getExtraParam("ext_autoDeeplink");
        Log.d(TAG, "fetch ext_autoDeeplink = " + autoDeeplink + " from previous page");
        refInfo.addAutoDeeplink(autoDeeplink);
        refInfo.addPopAfterDownload(popupAfterDownload);
        refInfo.addMsaDelayDeeplink(delay);
        refInfo.addMsaPassback(passBack);
        // The Boolean is stored as "true" or "false" in the transmit params, and
        // isSupportPersonalizeStyle compares that text with "true".
        refInfo.addPersonalizeConfig(refInfo.getExtraParamAsBoolean("hasPersonalizeConfig"));
        refInfo.addExtDownloadImgUrl(refInfo.getExtraParam("ext_downloadImgUrl"));
        refInfo.addExtDownloadText(refInfo.getExtraParam("ext_downloadText"));
        // Removing these keys keeps them out of getAllParams and the extras JSON. ext_passback is
        // not removed, so getExtFromRefInfo still finds it.
        refInfo.removeExtraParam("ext_deeplink");
        refInfo.removeExtraParam("ext_autoDeeplink");
        refInfo.removeExtraParam("popupAfterDownload");
        refInfo.removeExtraParam(DELAY_DEEP_LINK);
        refInfo.removeExtraParam("innerDelayDeeplink");
        refInfo.removeExtraParam("innerPassback");
        refInfo.removeExtraParam("hasPersonalizeConfig");
        refInfo.removeExtraParam("ext_downloadImgUrl");
        refInfo.removeExtraParam("ext_downloadText");
        return refInfo;
    }

    /**
     * Sets the uri as the intent data, with no extras, and runs the same intent parsing.
     */
    public static RefInfo createFromUri(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        return createFromIntent(intent);
    }

    /**
     * Stores an entry only when the key is non-empty and starts with oneTrackParam_ and the
     * value's text is non-empty. Otherwise it reports through ExceptionUtils.throwExceptionIfDebug
     * and stores nothing. A JSONObject value is stored as its text, which the local and source
     * getters parse back.
     */
    private RefInfo addOneTrackParam(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null) {
            ExceptionUtils.throwExceptionIfDebug("OneTrack param key should start with: oneTrackParam_");
        } else {
            String valueStr = value.toString();
            if (TextUtils.isEmpty(valueStr) || !key.startsWith(ONETRACK_PARAM_PREFIX)) {
                ExceptionUtils.throwExceptionIfDebug("OneTrack param key should start with: oneTrackParam_");
            } else {
                // Recreates the map if it is null before writing, as every add method here does.
                if (this.mOneTrackParams == null) {
                    this.mOneTrackParams = CollectionUtils.newConconrrentHashMap();
                }
                this.mOneTrackParams.put(key, valueStr);
            }
        }
        return this;
    }

    public RefInfo addAd(Object value) {
        return addExtraParam("ad", value);
    }

    public RefInfo addAdEx(Object value) {
        return addExtraParam("ex", value);
    }

    /**
     * Stored as the decimal text of the Long. getAdId parses it back and returns 0 when it is
     * absent or unparsable.
     */
    public RefInfo addAdId(Long value) {
        return addTransmitParam("adId", value);
    }

    public RefInfo addAppId(Object value) {
        return addExtraParam("appId", value);
    }

    public RefInfo addAssetBundleId(String value) {
        return addTransmitParam("assetBundleId", value);
    }

    public RefInfo addAutoDeeplink(String deeplink) {
        return addTransmitParam("ext_autoDeeplink", deeplink);
    }

    /**
     * Appends to any array already stored under clickMonitorUrl, so repeated calls accumulate
     * URLs, duplicates included. The array is then written back as text into the transmit params.
     * A null or empty list changes nothing.
     */
    public RefInfo addClickMonitorUrl(List<String> clickMonitorUrls) {
        if (CollectionUtils.isEmpty(clickMonitorUrls)) {
            return this;
        }
        JSONArray clickMonitorUrlArray = getClickMonitorUrl();
        if (clickMonitorUrlArray == null) {
            clickMonitorUrlArray = new JSONArray();
        }
        for (String clickMonitorUrl : clickMonitorUrls) {
            clickMonitorUrlArray.put(clickMonitorUrl);
        }
        addTransmitParam("clickMonitorUrl", clickMonitorUrlArray);
        return this;
    }

    /**
     * A null state is stored as 0, so getBetaTestButtonState reads 0 either way.
     */
    public RefInfo addCloseTestButtonState(Integer state) {
        if (state == null) {
            state = 0;
        }
        return addExtraParam("closeTestButtonState", state);
    }

    /**
     * Logs and ignores a call whose key is empty or lacks the marketClientControlParam_ prefix, or
     * whose value is null. An empty-string value is still stored here, unlike in addExtraParam.
     */
    public RefInfo addControlParam(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null || !key.startsWith(CONTROL_PARAM_PREFIX)) {
            Log.e(TAG, "Control param key should start with: marketClientControlParam_");
        } else {
            if (this.mControlParams == null) {
                this.mControlParams = CollectionUtils.newConconrrentHashMap();
            }
            this.mControlParams.put(key, value.toString());
        }
        return this;
    }

    /**
     * Copies the other ref's control params through addMultiParams. Every key there carries the
     * control prefix, so each one goes to addControlParam and overwrites the same key here.
     */
    public RefInfo addControlParamFromRef(RefInfo ref) {
        if (!CollectionUtils.isEmpty(ref.mControlParams)) {
            addMultiParams(ref.mControlParams);
        }
        return this;
    }

    /**
     * Stored inside the local one-track JSON object, not as a map entry of its own;
     * getDeliveryAdType reads it from there.
     */
    public RefInfo addDeliveryAdType(String value) {
        return addLocalOneTrackParams("delivery_ad_type", value);
    }

    /**
     * The hosting fragment's analytics params go to the extras. A map is then built from the
     * page's local one-track JSON, the page's fromPos, this item's ids and the fragment's
     * one-track refs, and merged into this ref's local one-track JSON. Later puts win: the page's
     * fromPos replaces the copied from_pos, and entries parsed from this ref's reportParams
     * override any key they share.
     */
    public RefInfo addExposureParams(INativeFragmentContext<BaseFragment> iNativeFragmentContext) {
        AnalyticParams analyticParam = iNativeFragmentContext.getAnalyticsParams();
        if (analyticParam != null) {
            addExtraParam("refs", analyticParam.get("refs"));
            addExtraParam("sid", analyticParam.get("sid"));
            addExtraParam("pageRef", analyticParam.get("pageRef"));
            addExtraParam("sourcePackage", analyticParam.get("sourcePackage"));
            addExtraParam("callerPackage", analyticParam.get("callerPackage"));
            // sourcePackageChain is copied only while SourcePackageUtil reports the chain as
            // valid.
            if (SourcePackageUtil.Companion.isSourcePackageChainValid()) {
                addExtraParam("sourcePackageChain", SourcePackageUtil.Companion.getSourcePackageChain());
            }
        }
        NonNullMap<String, Object> oneTrackParams = new NonNullMap<>(new HashMap<>());
        // getPageRefInfo is used without a null check, so the fragment context must supply a page
        // ref.
        RefInfo pageRefInfo = iNativeFragmentContext.getPageRefInfo();
        JSONObject localOneTrackParams = pageRefInfo.getLocalOneTrackParams();
        if (localOneTrackParams != null) {
            oneTrackParams.put("query_group", localOneTrackParams.optString("query_group"));
            oneTrackParams.put("crowd_id", localOneTrackParams.optString("crowd_id"));
            oneTrackParams.put("rec_time", localOneTrackParams.optString("rec_time"));
            oneTrackParams.put("use_cache", localOneTrackParams.optString("use_cache"));
            oneTrackParams.put("from_ref", localOneTrackParams.optString("from_ref"));
            oneTrackParams.put("from_sub_ref", localOneTrackParams.optString("from_sub_ref"));
            oneTrackParams.put("launch_ref", localOneTrackParams.optString("launch_ref"));
            oneTrackParams.put("launch_source_package", localOneTrackParams.optString("launch_source_package"));
            oneTrackParams.put("page_title", localOneTrackParams.optString("page_title"));
            oneTrackParams.put("refresh_type", localOneTrackParams.optString("refresh_type"));
            // The local key keyword is exported under the name query.
            oneTrackParams.put("query", localOneTrackParams.optString("keyword"));
            oneTrackParams.put("sub_query", localOneTrackParams.optString("sub_query"));
            oneTrackParams.put("from_query", localOneTrackParams.optString("from_query"));
            oneTrackParams.put("nesting_type", localOneTrackParams.optString("nesting_type"));
            oneTrackParams.put("content_show_type", localOneTrackParams.optString("content_show_type"));
            oneTrackParams.put("search_session", localOneTrackParams.optString("search_session"));
            oneTrackParams.put("activated_pos", localOneTrackParams.optString("activated_pos"));
            oneTrackParams.put("search_session_id", localOneTrackParams.optString("search_session_id"));
            oneTrackParams.put("from_pos", localOneTrackParams.optString("from_pos"));
            oneTrackParams.put("entry_content_id", localOneTrackParams.optString("entry_content_id"));
            oneTrackParams.put("mns_code", localOneTrackParams.optString("mns_code"));
            oneTrackParams.put("detail_classification", localOneTrackParams.optString("detail_classification"));
            // This is the only entry kept as a Boolean. The others are copied as strings, and
            // optString gives an empty string for a missing key.
            oneTrackParams.put("preloaded", Boolean.valueOf(localOneTrackParams.optBoolean("preloaded")));
        }
        oneTrackParams.put("from_pos", pageRefInfo.getFromPos());
        oneTrackParams.put("item_id", getExtraParam("appId"));
        oneTrackParams.put("trace_id", getExtraParam("outerTraceId"));
        oneTrackParams.put("package_name", getExtraParam("packageName"));
        oneTrackParams.put("oneTrackRef", iNativeFragmentContext.getOneTrackRef());
        oneTrackParams.put("oneTrackRefs", iNativeFragmentContext.getOneTrackRefs());
        oneTrackParams.put("oneTrackSubRef", iNativeFragmentContext.getOneTrackSubRef());
        // Parsed from the extras' reportParams text and merged last, so these entries take
        // precedence over the same keys set above.
        NonNullMap<String, Object> reportParams = JSONUtils.jsonToMap(getExtraParam("reportParams"));
        if (reportParams != null) {
            oneTrackParams.putAll(reportParams);
        }
        addLocalOneTrackParams(oneTrackParams);
        return this;
    }

    public RefInfo addExtAdType(String value) {
        return addTransmitParam("extAdType", value);
    }

    public RefInfo addExtDeeplink(String extDeeplink) {
        return addTransmitParam("ext_deeplink", extDeeplink);
    }

    public RefInfo addExtDownloadImgUrl(String value) {
        return addTransmitParam("ext_downloadImgUrl", value);
    }

    public RefInfo addExtDownloadText(String value) {
        return addTransmitParam("ext_downloadText", value);
    }

    /**
     * Each key gets the ext_apm_ prefix and is merged into the reportParams JSON in the extras,
     * with one read and one write per entry. Example: {"cost": 5} becomes the reportParams entry
     * "ext_apm_cost": 5. A null map is ignored.
     */
    public RefInfo addExtExposureParams(HashMap<String, Object> reportParams) {
        if (reportParams != null) {
            for (Map.Entry<String, Object> entry : reportParams.entrySet()) {
                addReportParams("ext_apm_" + entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * Accepts a pair only if the key and the value's text are non-empty, the key has neither the
     * control nor the feedback prefix, and the key is not ref or refPosition, which live in their
     * own fields. Other pairs are dropped without a log. Example: ("pos", 3) stores "3", while
     * ("ref", "x") and ("a", "") store nothing. oneTrackParam_ keys are not refused here.
     */
    public RefInfo addExtraParam(String key, Object value) {
        if (value != null && !TextUtils.isEmpty(value.toString()) && !TextUtils.isEmpty(key) && !key.startsWith(CONTROL_PARAM_PREFIX) && !key.startsWith(DOWNLOAD_FEEDBACK_PARAM_PREFIX) && !TextUtils.equals(key, "ref") && !TextUtils.equals(key, "refPosition")) {
            if (this.mExtraParams == null) {
                this.mExtraParams = CollectionUtils.newConconrrentHashMap();
            }
            this.mExtraParams.put(key, value.toString());
        }
        return this;
    }

    /**
     * Presence is tested with getExtraParam, so a key stored with any value blocks the write.
     */
    public RefInfo addExtraParamIfNotExist(String key, Object value) {
        if (!hasExtraParam(key)) {
            addExtraParam(key, value);
        }
        return this;
    }

    public RefInfo addFeaturedType(Object featuredType) {
        return addExtraParam("featuredType", featuredType);
    }

    /**
     * Applies the same checks as addControlParam, but for the appstoreFeedbackParam_ prefix, and
     * also refuses a value whose text is empty.
     */
    public RefInfo addFeedBackParam(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null || TextUtils.isEmpty(value.toString()) || !key.startsWith(DOWNLOAD_FEEDBACK_PARAM_PREFIX)) {
            Log.e(TAG, "Control param key should start with: appstoreFeedbackParam_");
        } else {
            if (this.mFeedbackParams == null) {
                this.mFeedbackParams = CollectionUtils.newConconrrentHashMap();
            }
            this.mFeedbackParams.put(key, value.toString());
        }
        return this;
    }

    public RefInfo addFromPos(String fromPos) {
        return addExtraParam("fromPos", fromPos);
    }

    public RefInfo addIconType(Object iconType) {
        return addExtraParam("iconType", iconType);
    }

    public RefInfo addId(Object id) {
        return addExtraParam("id", id);
    }

    public RefInfo addInstalled(Object installed) {
        return addExtraParam("installed", installed);
    }

    public RefInfo addIsDpLinkFromOperate(Boolean isDpLinkFromOperate) {
        return addTransmitParam("isDpLinkFromOperate", isDpLinkFromOperate);
    }

    public RefInfo addKeyword(Object keyword) {
        return addExtraParam("keyword", keyword);
    }

    /**
     * Replaces the whole local one-track entry with this object's text. The key-value overload
     * instead merges into the stored object.
     */
    public RefInfo addLocalOneTrackParams(JSONObject params) {
        if (params == null) {
            return this;
        }
        return addOneTrackParam("oneTrackParam_localOneTrackParams", params);
    }

    public RefInfo addMsaDelayDeeplink(String ext_delayDeeplink) {
        return addTransmitParam(DELAY_DEEP_LINK, ext_delayDeeplink);
    }

    public RefInfo addMsaPassback(String ext_passback) {
        return addTransmitParam(EXT_PASS_BACK, ext_passback);
    }

    /**
     * Routes each entry by key prefix in a fixed order: control, then feedback, then one-track,
     * and otherwise extras. The chosen add method applies its own checks, so each invalid entry is
     * dropped on its own without stopping the rest.
     */
    public RefInfo addMultiParams(Map<String, ?> params) {
        if (CollectionUtils.isEmpty(params)) {
            return this;
        }
        for (Map.Entry<String, ?> param : params.entrySet()) {
            String key = param.getKey();
            Object value = param.getValue();
            if (key.startsWith(CONTROL_PARAM_PREFIX)) {
                addControlParam(key, value);
            } else if (key.startsWith(DOWNLOAD_FEEDBACK_PARAM_PREFIX)) {
                addFeedBackParam(key, value);
            } else if (key.startsWith(ONETRACK_PARAM_PREFIX)) {
                addOneTrackParam(key, value);
            } else {
                addExtraParam(key, value);
            }
        }
        return this;
    }

    public RefInfo addOpenType(String openType) {
        return addLocalOneTrackParams("open_type", openType);
    }

    public RefInfo addOperateIconConfig(String operateIconConfig) {
        return addTransmitParam("operateIconConfig", operateIconConfig);
    }

    public RefInfo addOuterTraceId(Object outerTraceId) {
        return addExtraParam("outerTraceId", outerTraceId);
    }

    public RefInfo addPackageName(Object packageName) {
        return addExtraParam("packageName", packageName);
    }

    /**
     * Blank strings are ignored. Invalid JSON is logged and adds nothing.
     */
    public RefInfo addParamsFromJSON(String paramsJSONString) {
        if (TextUtils.isEmpty(paramsJSONString)) {
            return this;
        }
        try {
            addParamsFromJSON(new JSONObject(paramsJSONString));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        return this;
    }

    public RefInfo addPersonalizeConfig(Boolean hasPersonalizeConfig) {
        return addTransmitParam("hasPersonalizeConfig", hasPersonalizeConfig);
    }

    public RefInfo addPopAfterDownload(String popupAfterDownload) {
        return addTransmitParam("popupAfterDownload", popupAfterDownload);
    }

    public RefInfo addPopUp(String popUp) {
        return addTransmitParam("popUp", popUp);
    }

    /**
     * When fillDefaultIndex is set, a pos with fewer than three underscore-separated parts gets
     * "_0" appended. Example: "2_5" splits into two parts and becomes "2_5_0", while "2_5_1" is
     * kept as it is. Null or empty input adds nothing.
     */
    public RefInfo addPos(Object posObj, boolean fillDefaultIndex) {
        if (posObj == null || TextUtils.isEmpty(posObj.toString())) {
            return this;
        }
        String posStr = posObj.toString();
        if (fillDefaultIndex && posStr.split("_").length < 3) {
            posStr = posStr + "_0";
        }
        return addExtraParam("pos", posStr);
    }

    public RefInfo addRId(Object rId) {
        return addExtraParam("rId", rId);
    }

    /**
     * Empty refs are skipped, so getRefs keeps falling back to the ref field.
     */
    public RefInfo addRefs(String refs) {
        if (!TextUtils.isEmpty(refs)) {
            addExtraParam("refs", refs);
        }
        return this;
    }

    public RefInfo addRelatedId(Object relatedId) {
        return addExtraParam("relatedId", relatedId);
    }

    public RefInfo addRelatedResourceId(Object relatedResourceId) {
        return addExtraParam("relatedResourceId", relatedResourceId);
    }

    public RefInfo addRelatedResourceType(Object relatedResourceType) {
        return addExtraParam("relatedResourceType", relatedResourceType);
    }

    /**
     * Parses the JSON stored as text under the extras key reportParams, adds the pair and writes
     * the object back. Example: stored {"a":1} plus ("b","x") becomes {"a":1,"b":"x"}. If the
     * stored text fails to parse, a fresh object is started and the old content is lost.
     */
    public RefInfo addReportParams(String key, Object value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            JSONObject reportParams = getReportParams();
            try {
                if (reportParams == null) {
                    reportParams = new JSONObject();
                }
                reportParams.put(key, value);
                addExtraParam("reportParams", reportParams);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return this;
    }

    public RefInfo addSId(Object sId) {
        return addExtraParam("sid", sId);
    }

    public RefInfo addShowType(Object showType) {
        return addExtraParam("showType", showType);
    }

    /**
     * Passes only as false, so an existing key is overwritten.
     */
    public RefInfo addSourceOneTrackParams(String key, Object value) {
        return addSourceOneTrackParams(key, value, false);
    }

    public RefInfo addTagVariety(Object tagVariety) {
        return addExtraParam("tagVariety", tagVariety);
    }

    /**
     * Accepts any key, prefixed ones included. Only a null value, or one whose text is empty, is
     * dropped.
     */
    public RefInfo addTransmitParam(String key, Object value) {
        if (!(value == null || TextUtils.isEmpty(value.toString()))) {
            if (this.mTransmitParams == null) {
                this.mTransmitParams = CollectionUtils.newConconrrentHashMap();
            }
            this.mTransmitParams.put(key, value.toString());
        }
        return this;
    }

    /**
     * Uses the same accumulate-and-rewrite steps as addClickMonitorUrl, under the key
     * viewMonitorUrl.
     */
    public RefInfo addViewMonitorUrl(List<String> viewMonitorUrls) {
        if (CollectionUtils.isEmpty(viewMonitorUrls)) {
            return this;
        }
        JSONArray viewMonitorUrlArray = getViewMonitorUrl();
        if (viewMonitorUrlArray == null) {
            viewMonitorUrlArray = new JSONArray();
        }
        for (String viewMonitorUrl : viewMonitorUrls) {
            viewMonitorUrlArray.put(viewMonitorUrl);
        }
        addTransmitParam("viewMonitorUrl", viewMonitorUrlArray);
        return this;
    }

    /**
     * Builds a new instance and replays every entry through the matching add method, so the copy
     * owns its maps and each entry passes the add checks again. isExposed and mDownloadRef keep
     * their defaults in the copy.
     */
    public RefInfo deepClone() {
        RefInfo refInfo = new RefInfo(this.mRef, this.mRefPosition);
        for (Map.Entry<String, String> entry : this.mExtraParams.entrySet()) {
            refInfo.addExtraParam(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : this.mFeedbackParams.entrySet()) {
            refInfo.addFeedBackParam(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : this.mControlParams.entrySet()) {
            refInfo.addControlParam(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : this.mOneTrackParams.entrySet()) {
            refInfo.addOneTrackParam(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : this.mTransmitParams.entrySet()) {
            refInfo.addTransmitParam(entry.getKey(), entry.getValue());
        }
        return refInfo;
    }

    /**
     * Compares ref, position and all five maps by content. hashCode uses only some of these
     * fields, so equal objects also get equal hash codes.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && (obj instanceof RefInfo)) {
            RefInfo other = (RefInfo) obj;
            if (TextUtils.equals(this.mRef, other.getRef()) && this.mRefPosition == other.getRefPosition() && this.mExtraParams.equals(other.mExtraParams) && this.mFeedbackParams.equals(other.mFeedbackParams) && this.mControlParams.equals(other.mControlParams) && this.mOneTrackParams.equals(other.mOneTrackParams) && this.mTransmitParams.equals(other.mTransmitParams)) {
                return true;
            }
        }
        return false;
    }

    public Long getAdId() {
        String adId = getTransmitParam("adId");
        if (TextUtils.isEmpty(adId)) {
            return 0L;
        }
        try {
            return Long.parseLong(adId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Merges extras, control, feedback and, on request, one-track params into a new map. Transmit
     * params are never included. On a shared key the later put wins, though addExtraParam keeps
     * control and feedback keys out of the extras.
     */
    private Map<String, String> getAllParams(boolean needOneTrackParams) {
        Map<String, String> params = CollectionUtils.newHashMap();
        params.putAll(this.mExtraParams);
        params.putAll(this.mControlParams);
        params.putAll(this.mFeedbackParams);
        if (needOneTrackParams) {
            params.putAll(this.mOneTrackParams);
        }
        return params;
    }

    /**
     * When one-track params are included, the local and source objects appear as string values
     * holding JSON text, not as nested objects.
     */
    public String getAllParamsJSONString(boolean needOneTrackParams) {
        return new JSONObject(getAllParams(needOneTrackParams)).toString();
    }

    public String getAssetBundleId() {
        return getTransmitParam("assetBundleId");
    }

    public String getAutoDeeplink() {
        return getTransmitParam("ext_autoDeeplink");
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so a
     * missing state also gives 0.
     */
    public int getBetaTestButtonState() {
        try {
            return Integer.parseInt(getExtraParam("closeTestButtonState"));
        } catch (NumberFormatException e) {
            Log.e(TAG, e);
            return 0;
        }
    }

    public String getCallingPackage() {
        return getExtraParam("callerPackage");
    }

    /**
     * Parses the stored transmit text. When the text is missing or is not a JSON array, the
     * exception is logged and null is returned, and addClickMonitorUrl then starts from an empty
     * array.
     */
    public JSONArray getClickMonitorUrl() {
        JSONArray clickMonitorUrlArray = null;
        try {
            clickMonitorUrlArray = new JSONArray(getTransmitParam("clickMonitorUrl"));
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return clickMonitorUrlArray;
    }

    public String getControlParam(String key) {
        Map<String, String> map = this.mControlParams;
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    public boolean getControlParamAsBoolean(String key) {
        return TextUtils.isTrue(this.mControlParams.get(key));
    }

    /**
     * Empty or missing text gives defaultValue, and non-numeric text is logged and also gives
     * defaultValue. Example: "10" with default 0 gives 10, while "high" gives 0.
     */
    public int getControlParamAsInt(String key, int defaultValue) {
        String value = this.mControlParams.get(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * Returns a new HashMap copy, so callers can change it without affecting this ref.
     */
    public Map<String, String> getControlParams() {
        Map<String, String> params = CollectionUtils.newHashMap();
        Map<String, String> map = this.mControlParams;
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    public String getDeliveryAdType() {
        return getLocalOneTrackParam("delivery_ad_type");
    }

    /**
     * Falls back to the ref, which is itself "" when unset, until setDownloadRef stores a
     * non-empty value.
     */
    public String getDownloadRef() {
        return TextUtils.isEmpty(this.mDownloadRef) ? getRef() : this.mDownloadRef;
    }

    public String getExtAdType() {
        return getTransmitParam("extAdType");
    }

    public String getExtDeeplink() {
        return getTransmitParam("ext_deeplink");
    }

    public String getExtDownloadImgUrl() {
        return getTransmitParam("ext_downloadImgUrl");
    }

    public String getExtDownloadText() {
        return getTransmitParam("ext_downloadText");
    }

    /**
     * Checks ex, then ext, then ext_passback in the extras, and returns the first non-empty one,
     * or null. Example: with ex empty and ext="k", it returns "k" even if ext_passback is set.
     */
    public String getExtFromRefInfo() {
        String extStr = getExtraParam("ex");
        if (!TextUtils.isEmpty(extStr)) {
            return extStr;
        }
        String ext = getExtraParam("ext");
        if (!TextUtils.isEmpty(ext)) {
            return ext;
        }
        String passBackExt = getExtraParam(EXT_PASS_BACK);
        if (!TextUtils.isEmpty(passBackExt)) {
            return passBackExt;
        }
        return null;
    }

    public String getExtraParam(String key) {
        Map<String, String> map = this.mExtraParams;
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    public boolean getExtraParamAsBoolean(String key) {
        return TextUtils.isTrue(this.mExtraParams.get(key));
    }

    /**
     * Applies the same fallbacks as getControlParamAsInt, but reads from the extras.
     */
    public int getExtraParamAsInt(String key, int defaultValue) {
        String value = null;
        Map<String, String> map = this.mExtraParams;
        if (map != null) {
            value = map.get(key);
        }
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
            return defaultValue;
        }
    }

    /**
     * Returns a copy, so later changes on either side do not affect the other.
     */
    public Map<String, String> getExtraParams() {
        Map<String, String> params = CollectionUtils.newHashMap();
        for (Map.Entry<String, String> entry : this.mExtraParams.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        return params;
    }

    /**
     * Built only from the extras. Transmit, control, feedback and one-track params are not
     * included.
     */
    public JSONObject getExtraParamsJSON() {
        return new JSONObject(this.mExtraParams);
    }

    public String getExtraParamsJSONString() {
        return new JSONObject(this.mExtraParams).toString();
    }

    public Map<String, String> getFeedbackExtras() {
        Map<String, String> params = CollectionUtils.newHashMap();
        for (Map.Entry<String, String> entry : this.mFeedbackParams.entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        return params;
    }

    public String getFromPos() {
        return getExtraParam("fromPos");
    }

    public String getIsDpLinkFromOperate() {
        return getTransmitParam("isDpLinkFromOperate");
    }

    /**
     * Uses optString on the parsed object, so a missing key gives an empty string. A missing or
     * unparsable object gives null.
     */
    public String getLocalOneTrackParam(String key) {
        JSONObject localOneTrackParams = getLocalOneTrackParams();
        if (localOneTrackParams != null) {
            return localOneTrackParams.optString(key);
        }
        return null;
    }

    /**
     * Parses the text again on each call, so changes to the returned object are kept only if it is
     * passed back through addLocalOneTrackParams.
     */
    public JSONObject getLocalOneTrackParams() {
        String localOneTrackParams = getOneTrackParam("oneTrackParam_localOneTrackParams");
        if (!TextUtils.isEmpty(localOneTrackParams)) {
            try {
                return new JSONObject(localOneTrackParams);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return null;
    }

    public String getMsaDelayDeeplink() {
        return getTransmitParam("ext_delayDeeplink");
    }

    public String getMsaPassback() {
        return getTransmitParam("ext_passback");
    }

    /**
     * Returns false only when this ref was already exposed and
     * ExperimentManager.needRemoveRepeatExposure() returns true. Every other combination returns
     * true.
     */
    public boolean getNeedExposeItems() {
        return !this.isExposed || !ExperimentManager.needRemoveRepeatExposure();
    }

    public String getOneTrackParam(String key) {
        Map<String, String> map = this.mOneTrackParams;
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    public String getOpenType() {
        return getLocalOneTrackParam("open_type");
    }

    public String getOperateIconConfig() {
        return getTransmitParam("operateIconConfig");
    }

    public String getPersonalizeConfig() {
        return getTransmitParam("hasPersonalizeConfig");
    }

    public String getPopAfterDownload() {
        return getTransmitParam("popupAfterDownload");
    }

    public String getPopUp() {
        return getTransmitParam("popUp");
    }

    public String getPos() {
        return getExtraParam("pos");
    }

    public String getRId() {
        return getExtraParam("rId");
    }

    /**
     * Never returns null: a null or empty ref becomes "".
     */
    public String getRef() {
        return TextUtils.isEmpty(this.mRef) ? "" : this.mRef;
    }

    public long getRefPosition() {
        return this.mRefPosition;
    }

    /**
     * Falls back to the ref when no refs extra is set.
     */
    public String getRefs() {
        String refs = getExtraParam("refs");
        return TextUtils.isEmpty(refs) ? getRef() : refs;
    }

    /**
     * Missing or malformed reportParams text gives null, and the add methods then start a new
     * object.
     */
    public JSONObject getReportParams() {
        JSONObject reportParams = null;
        try {
            reportParams = new JSONObject(getExtraParam("reportParams"));
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return reportParams;
    }

    public String getSId() {
        return getExtraParam("sid");
    }

    public JSONObject getSourceOneTrackParams() {
        String sourceJsonStr = getOneTrackParam("oneTrackParam_sourceOneTrackParams");
        if (!TextUtils.isEmpty(sourceJsonStr)) {
            try {
                return new JSONObject(sourceJsonStr);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return null;
    }

    /**
     * Turns every value into its optString text, so nested objects and numbers come back as
     * strings. A parse failure prints the stack trace and returns null, and an absent entry also
     * returns null.
     */
    public NonNullMap<String, Object> getSourceOneTrackParamsAsMap() {
        String sourceStr = getOneTrackParam("oneTrackParam_sourceOneTrackParams");
        if (!TextUtils.isEmpty(sourceStr)) {
            try {
                NonNullMap<String, Object> jsonMap = new NonNullMap<>(new HashMap<>());
                JSONObject jsonObject = new JSONObject(sourceStr);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = jsonObject.optString(key);
                    jsonMap.put(key, value);
                }
                return jsonMap;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getTransmitParam(String key) {
        Map<String, String> map = this.mTransmitParams;
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    public JSONArray getViewMonitorUrl() {
        JSONArray viewMonitorUrlArray = null;
        try {
            viewMonitorUrlArray = new JSONArray(getTransmitParam("viewMonitorUrl"));
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return viewMonitorUrlArray;
    }

    /**
     * True for any stored value. Empty values never reach the extras, because addExtraParam
     * refuses them.
     */
    public boolean hasExtraParam(String key) {
        return getExtraParam(key) != null;
    }

    /**
     * XORs the ref's hash with the position, truncates the long result to an int, then XORs in the
     * hashes of the extras and one-track maps. Example: position -1 flips every bit of the ref's
     * hash. Control, feedback and transmit maps are left out, which stays consistent with equals.
     */
    @Override
    public int hashCode() {
        String ref = this.mRef;
        return (int) ((0 ^ (ref != null ? ref.hashCode() : 0)) ^ this.mRefPosition) ^ (this.mExtraParams != null ? this.mExtraParams.hashCode() : 0) ^ (this.mOneTrackParams != null ? this.mOneTrackParams.hashCode() : 0);
    }

    public boolean isAutoDownloadApps() {
        return TextUtils.equals(getRef(), "localAutoDownloadAll");
    }

    public boolean isAutoUpdate() {
        return TextUtils.equals(getRef(), "localAutoUpdateAll");
    }

    public boolean isExposed() {
        return this.isExposed;
    }

    public boolean isExtInternalAdsApp() {
        return TextUtils.equals(getExtraParam("ext_internalAdsApp"), "true");
    }

    public boolean isForceShowSmallApk() {
        return TextUtils.equals(getTransmitParam("forceShowSmallApk"), "true");
    }

    public boolean isInstallImmediatelyConfirmed() {
        return getControlParamAsBoolean(REF_CONTROL_KEY_INSTALL_IMMEDIATELY_CONFIRM);
    }

    public boolean isNeedAutoShowBrief() {
        return TextUtils.equals(getTransmitParam("extra_detail_auto_show_brife"), "true");
    }

    /**
     * Both push checks compare the pageTag extra, which createFromIntent fills from the intent,
     * with a fixed processor name.
     */
    public boolean isPushNodeSubscibeDownloadApps() {
        return TextUtils.equals(getExtraParam("pageTag"), "PushNodeSubscribeProcessor");
    }

    public boolean isPushDownloadApps() {
        return TextUtils.equals(getExtraParam("pageTag"), "PushAppMessageProcessor");
    }

    private boolean isDmGrantAutoLoadDeeplinkSuccess() {
        return TextUtils.equals(getTransmitParam("autoLoadDeepLink"), "true");
    }

    /**
     * Needs both the grant flag, stored as "true" by setDmGrantAutoLoadDeeplink(true), and a
     * non-empty ext_autoDeeplink.
     */
    public boolean isSupportAutoLoadDeeplink() {
        return isDmGrantAutoLoadDeeplinkSuccess() && !TextUtils.isEmpty(getAutoDeeplink());
    }

    /**
     * Only an explicit "false" turns this off, so an absent key counts as supported.
     */
    public boolean isSupportDelayDeeplink() {
        return !TextUtils.equals(getTransmitParam("supportDelayDeeplink"), "false");
    }

    public boolean isSupportPersonalizeStyle() {
        return TextUtils.equals(getPersonalizeConfig(), "true");
    }

    public boolean needInstallByPI() {
        return getControlParamAsBoolean(REF_CONTROL_KEY_INSTALL_BY_PI);
    }

    public boolean needInstallImmediately() {
        return getControlParamAsBoolean(REF_CONTROL_KEY_INSTALL_IMMEDIATELY);
    }

    public boolean novelAppHasLink() {
        return TextUtils.equals(getTransmitParam("novelAppHasLink"), "true");
    }

    public boolean onlyDownload() {
        return getControlParamAsBoolean(REF_CONTROL_KEY_ONLY_DOWNLOAD);
    }

    /**
     * Merges the app's one-track params into the source object and adds the ext value from
     * getExtFromRefInfo, which is ignored when null. It also sets page_title in the local object.
     * Example: item type "x" and launchRefFrom "y" give page_title "x_detail_page_v2_y". The
     * launch source type is set on OneTrackParams.Companion, not on this ref.
     */
    public void refreshRefInfo(AppInfo appInfo, String launchRefFrom) {
        addSourceOneTrackParams(appInfo.getOneTrackParam());
        addSourceOneTrackParams("ext", getExtFromRefInfo());
        addLocalOneTrackParams("page_title", appInfo.getAppInfoItemType() + "_detail_page_v2_" + launchRefFrom);
        OneTrackParams.Companion.setLaunchSourceType("detail_page_v2_" + launchRefFrom);
    }

    public RefInfo removeExtDeeplink() {
        return removeExtraParam("ext_deeplink");
    }

    /**
     * Removes the key only from the extras. The same key in other maps stays.
     */
    public RefInfo removeExtraParam(String key) {
        if (TextUtils.isEmpty(key)) {
            return this;
        }
        this.mExtraParams.remove(key);
        return this;
    }

    /**
     * Does nothing when the key is empty or the transmit map is empty.
     */
    public RefInfo removeTransmitParams(String key) {
        if (!(TextUtils.isEmpty(key) || CollectionUtils.isEmpty(this.mTransmitParams))) {
            this.mTransmitParams.remove(key);
        }
        return this;
    }

    /**
     * Stored as "true" or "false", which isDmGrantAutoLoadDeeplinkSuccess compares with "true".
     */
    public RefInfo setDmGrantAutoLoadDeeplink(boolean isDmGrant) {
        return addTransmitParam("autoLoadDeepLink", isDmGrant);
    }

    public void setDownloadRef(String downloadRef) {
        this.mDownloadRef = downloadRef;
    }

    public void setExposed(boolean exposed) {
        this.isExposed = exposed;
    }

    /**
     * The Boolean becomes "true" or "false" in the control map, and needInstallByPI reads it
     * through getControlParamAsBoolean.
     */
    public void setInstallByPI(boolean installByPI) {
        addControlParam(REF_CONTROL_KEY_INSTALL_BY_PI, installByPI);
    }

    public void setInstallImmediately(boolean installImmediately) {
        addControlParam(REF_CONTROL_KEY_INSTALL_IMMEDIATELY, installImmediately);
    }

    public void setInstallImmediatelyConfirm(boolean confirm) {
        addControlParam(REF_CONTROL_KEY_INSTALL_IMMEDIATELY_CONFIRM, confirm);
    }

    public RefInfo setNeedAutoShowBrief(boolean isNeed) {
        return addTransmitParam("extra_detail_auto_show_brife", isNeed);
    }

    public void setOnlyDownload(boolean onlyDownload) {
        addControlParam(REF_CONTROL_KEY_ONLY_DOWNLOAD, onlyDownload);
    }

    public void setRef(String ref) {
        this.mRef = ref;
    }

    public void setRefPosition(long refPosition) {
        this.mRefPosition = refPosition;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ref, position and the five maps as bundles. The Parcel constructor reads them back by
     * position, so the order here must match it.
     */
    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mRef);
        dest.writeLong(this.mRefPosition);
        dest.writeBundle(CollectionUtils.convertMapToStringBundle(this.mExtraParams));
        dest.writeBundle(CollectionUtils.convertMapToStringBundle(this.mControlParams));
        dest.writeBundle(CollectionUtils.convertMapToStringBundle(this.mFeedbackParams));
        dest.writeBundle(CollectionUtils.convertMapToStringBundle(this.mOneTrackParams));
        dest.writeBundle(CollectionUtils.convertMapToStringBundle(this.mTransmitParams));
    }

    /**
     * Parses the current local object, or starts an empty one, puts the pair and stores the whole
     * object back as text. Example: stored {"open_type":"a"} plus ("page_title","p") becomes
     * {"open_type":"a","page_title":"p"}. An empty key or a null value changes nothing.
     */
    public RefInfo addLocalOneTrackParams(String key, Object value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            JSONObject localOneTrackParams = getLocalOneTrackParams();
            try {
                if (localOneTrackParams == null) {
                    localOneTrackParams = new JSONObject();
                }
                localOneTrackParams.put(key, value);
                if (localOneTrackParams != null) {
                    addOneTrackParam("oneTrackParam_localOneTrackParams", localOneTrackParams);
                }
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return this;
    }

    /**
     * Does the same read, change and write on the source object. When only is set and the key
     * already exists, the method returns early without writing. Example: with {"ext":"a"} stored,
     * ("ext","b",true) keeps "a", while with false it becomes "b".
     */
    public RefInfo addSourceOneTrackParams(String key, Object value, boolean only) {
        if (!TextUtils.isEmpty(key) && value != null) {
            JSONObject sourceOneTrackParams = getSourceOneTrackParams();
            try {
                if (sourceOneTrackParams == null) {
                    sourceOneTrackParams = new JSONObject();
                }
                if (only && sourceOneTrackParams.has(key)) {
                    return this;
                }
                sourceOneTrackParams.put(key, value);
                addOneTrackParam("oneTrackParam_sourceOneTrackParams", sourceOneTrackParams);
            } catch (JSONException e) {
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
        return this;
    }

    /**
     * super.clone copies field references, so the clone shares all five maps with this ref;
     * deepClone gives separate maps. The class implements Cloneable, so the exception is not
     * expected, but if it is caught, null is returned.
     */
    @Override // java.lang.Object
    public RefInfo clone() throws CloneNotSupportedException {
        try {
            return (RefInfo) super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Routes each key by prefix, as addMultiParams does, taking values through getString. An
     * exception partway through stops the loop but keeps the keys already added, and it is logged
     * rather than thrown.
     */
    public RefInfo addParamsFromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = jsonObject.getString(key);
                    if (key.startsWith(CONTROL_PARAM_PREFIX)) {
                        addControlParam(key, value);
                    } else if (key.startsWith(DOWNLOAD_FEEDBACK_PARAM_PREFIX)) {
                        addFeedBackParam(key, value);
                    } else if (key.startsWith(ONETRACK_PARAM_PREFIX)) {
                        addOneTrackParam(key, value);
                    } else {
                        addExtraParam(key, value);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
        }
        return this;
    }

    /**
     * Batch form of addReportParams: one parse, all entries put, then one write to the extras. An
     * empty map returns early, and a JSONException prints its trace and skips the write.
     */
    public RefInfo addReportParams(Map<String, Object> reportParams) {
        if (CollectionUtils.isEmpty(reportParams)) {
            return this;
        }
        JSONObject reportParamsJSON = getReportParams();
        try {
            for (Map.Entry<String, Object> entry : reportParams.entrySet()) {
                if (reportParamsJSON == null) {
                    reportParamsJSON = new JSONObject();
                }
                reportParamsJSON.put(entry.getKey(), entry.getValue());
            }
            if (reportParamsJSON != null) {
                addExtraParam("reportParams", reportParamsJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Batch merge into the local one-track object, with one parse and one write. An entry with the
     * same key as a stored one replaces it.
     */
    public RefInfo addLocalOneTrackParams(Map<String, Object> localOneTrackParams) {
        if (CollectionUtils.isEmpty(localOneTrackParams)) {
            return this;
        }
        JSONObject localJSON = getLocalOneTrackParams();
        try {
            for (Map.Entry<String, Object> entry : localOneTrackParams.entrySet()) {
                if (localJSON == null) {
                    localJSON = new JSONObject();
                }
                localJSON.put(entry.getKey(), entry.getValue());
            }
            if (localJSON != null) {
                addOneTrackParam("oneTrackParam_localOneTrackParams", localJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Replaces the stored source object as a whole. A null object is reported by addOneTrackParam,
     * and nothing is stored.
     */
    public RefInfo addSourceOneTrackParams(JSONObject sourceOneTrackParams) {
        return addOneTrackParam("oneTrackParam_sourceOneTrackParams", sourceOneTrackParams);
    }

    public RefInfo addSourceOneTrackParams(NonNullMap<String, Object> sourceOneTrackParams) {
        return addSourceOneTrackParams(sourceOneTrackParams, false);
    }

    /**
     * Merges entries into the source object. When only is set, keys already present keep their old
     * values. Example: stored {"a":"1"} plus the map {a:2, b:3} with only true gives
     * {"a":"1","b":3}.
     */
    public RefInfo addSourceOneTrackParams(NonNullMap<String, Object> sourceOneTrackParams, boolean only) {
        if (CollectionUtils.isEmpty(sourceOneTrackParams)) {
            return this;
        }
        JSONObject sourceParams = getSourceOneTrackParams();
        try {
            for (Map.Entry<String, Object> entry : sourceOneTrackParams.entrySet()) {
                if (sourceParams == null) {
                    sourceParams = new JSONObject();
                }
                if (!only || !sourceParams.has(entry.getKey())) {
                    sourceParams.put(entry.getKey(), entry.getValue());
                }
            }
            if (sourceParams != null) {
                addOneTrackParam("oneTrackParam_sourceOneTrackParams", sourceParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
