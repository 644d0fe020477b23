/*
 * Carries one app's detail-page data between screens and turns it into the app-wide AppInfo model.
 * The Parcel constructor and writeToParcel walk the same fields in the same order. Nullable
 * numbers and flags are boxed and go through readValue/writeValue, lists through
 * writeList/readArrayList, and maps through writeMap/readHashMap. baseSourceOneTrackParams is
 * preceded by a 1/0 presence flag. Both convertToAppInfo overloads follow the same path: serialise
 * this bean to a JSON string, add "id", call DataParser.parseAppInfo, pick the icon URL, then
 * return the result of AppInfo.cacheOrUpdate. Any failure on that path yields null.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.squareup.moshi.JsonAdapter;
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean;
import com.xiaomi.appuniverse.data.DataParser;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.JSONParser;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NonNullMap;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The "appInfo" of an AppDetailV3 (the V3 detail page), read by Gson or Moshi from the server's
 * keys, or from a cached item's "initialParams". developerInfo, headerCardInfos and securityInfo
 * come with the detail and are set on it afterwards; appInfo holds the AppInfo made from this
 * bean (convertToAppInfo) and is neither written to JSON nor parcelled.
 */
public class AppInfoV3 implements Parcelable {
    /**
     * Log tag used by both convertToAppInfo overloads when serialising or parsing throws.
     */
    private static final String TAG = "AppInfoV3";

    /**
     * Boxed, so a missing value stays null. convertToAppInfo copies it into the JSON as "id";
     * putting a null value into org.json's JSONObject removes the key rather than storing null.
     */
    private Long appId;
    private String packageName;
    private String displayName;
    private String icon;
    private String iconStamp;
    private Long versionCode;
    private String versionName;
    private Long apkSize;
    /**
     * A primitive, so it is 0 when never set and is parcelled with writeInt/readInt instead of
     * writeValue.
     */
    private int diffSize;
    private Long updateTime;
    private String briefShow;
    private String itemType;
    private String appInfoItemType;
    private String thumbnail;
    private String bannerPic;
    private String videoUrl;
    private Integer ads;
    private String adsTagId;
    private String ext;
    private String rId;
    private List<String> viewMonitorUrl;
    private List<String> clickMonitorUrl;
    /**
     * Starts at -1 rather than 0, and as a primitive it can never be null; getSubscribeState
     * returns -1 until something sets it.
     */
    private int subscribeState = -1;
    private Integer appDetailJumpInType;
    private Boolean showClientSign;
    private Boolean useGrayDownloadBtn;
    private Boolean isForbidDownloadOnChild;
    private String forbidDownloadDesc;
    private String customDetailUrl;
    private String tipsMessage;
    private String feedbackLink;
    private String extAdType;
    private String adId;
    private Boolean isFollowTextType;
    private ExtraDataV3 extraData;
    private ThemeConfig newDetailThemeConfig;
    private GoldLabelConfig goldLabelConfig;
    private List<AppTagBean> appTags;
    private List<SecurityTag> compatibilityTagList;
    private DeveloperInfo developerInfo;
    private SecurityInfo securityInfo;
    private List<HeaderCardInfo> headerCardInfos;
    /**
     * Like subscribeState, a primitive that starts at -1 and goes through writeInt/readInt.
     */
    private int isSubscribed = -1;
    private Long ratingTotalCount;
    private Boolean isFavorite;
    private String popupAfterDownload;
    private String ext_delayDeeplink;
    /**
     * A plain stored value that nothing here derives or filters, unlike AppInfoV2, where the
     * getter consults ClientConfig.
     */
    private String dynamicIconByClientConfig;
    /**
     * Parcelled with writeMap and read back with readHashMap, so after a round trip this is a
     * HashMap, or null if it was null.
     */
    private Map<String, Object> reportParams;
    private String operateIconConfig;
    private Long level1CategoryId;
    private String level1CategoryName;
    private String level2CategoryName;
    private String level1CategoryNameV2;
    private String level2CategoryNameV2;
    private String tipsUrl;
    private Long videoId;
    private String publisherName;
    private String tags;
    private String host;
    private NonNullMap<String, Object> baseSourceOneTrackParams;
    private transient AppInfo appInfo;

    /**
     * Keeps the field initialisers, so subscribeState and isSubscribed begin at -1 for every
     * instance not built from a Parcel.
     */
    public AppInfoV3() {
    }

    /**
     * Must read exactly what writeToParcel writes, in the same order. Adding, removing or
     * reordering a field on one side only shifts every later read and corrupts the rest of the
     * bean.
     */
    protected AppInfoV3(Parcel in) {
        // This one class loader is passed to every readValue, readParcelable, readArrayList and
        // readHashMap call, so nested Parcelable beans in this package can be instantiated.
        ClassLoader loader = getClass().getClassLoader();
        // readValue returns the boxed type that writeValue stored, so the Long cast holds, and a
        // null that was written comes back as null.
        appId = (Long) in.readValue(loader);
        packageName = in.readString();
        displayName = in.readString();
        icon = in.readString();
        iconStamp = in.readString();
        versionCode = (Long) in.readValue(loader);
        versionName = in.readString();
        apkSize = (Long) in.readValue(loader);
        // Paired with writeInt, because diffSize is a primitive int.
        diffSize = in.readInt();
        updateTime = (Long) in.readValue(loader);
        briefShow = in.readString();
        itemType = in.readString();
        appInfoItemType = in.readString();
        thumbnail = in.readString();
        bannerPic = in.readString();
        videoUrl = in.readString();
        ads = (Integer) in.readValue(loader);
        adsTagId = in.readString();
        ext = in.readString();
        rId = in.readString();
        // Returns null when writeStringList was given a null list, so a null monitor list survives
        // the round trip.
        viewMonitorUrl = in.createStringArrayList();
        clickMonitorUrl = in.createStringArrayList();
        subscribeState = in.readInt();
        appDetailJumpInType = (Integer) in.readValue(loader);
        showClientSign = (Boolean) in.readValue(loader);
        useGrayDownloadBtn = (Boolean) in.readValue(loader);
        isForbidDownloadOnChild = (Boolean) in.readValue(loader);
        forbidDownloadDesc = in.readString();
        customDetailUrl = in.readString();
        tipsMessage = in.readString();
        feedbackLink = in.readString();
        extAdType = in.readString();
        adId = in.readString();
        isFollowTextType = (Boolean) in.readValue(loader);
        // readParcelable returns null when writeParcelable wrote null, so an absent ExtraDataV3,
        // ThemeConfig or GoldLabelConfig stays absent.
        extraData = in.readParcelable(loader);
        newDetailThemeConfig = in.readParcelable(loader);
        goldLabelConfig = in.readParcelable(loader);
        // readArrayList is untyped: the element type is whatever writeList stored, and a null list
        // comes back as null.
        appTags = in.readArrayList(loader);
        compatibilityTagList = in.readArrayList(loader);
        developerInfo = in.readParcelable(loader);
        securityInfo = in.readParcelable(loader);
        headerCardInfos = in.readArrayList(loader);
        isSubscribed = in.readInt();
        ratingTotalCount = (Long) in.readValue(loader);
        isFavorite = (Boolean) in.readValue(loader);
        popupAfterDownload = in.readString();
        ext_delayDeeplink = in.readString();
        dynamicIconByClientConfig = in.readString();
        // Yields a HashMap (or null), whatever Map type was written.
        reportParams = in.readHashMap(loader);
        operateIconConfig = in.readString();
        level1CategoryId = (Long) in.readValue(loader);
        level1CategoryName = in.readString();
        level2CategoryName = in.readString();
        level1CategoryNameV2 = in.readString();
        level2CategoryNameV2 = in.readString();
        tipsUrl = in.readString();
        videoId = (Long) in.readValue(loader);
        publisherName = in.readString();
        tags = in.readString();
        host = in.readString();
        // 1 means a map follows; 0 means the field was null and nothing more was written.
        if (in.readInt() != 0) {
            baseSourceOneTrackParams = new NonNullMap<>(in.readHashMap(loader));
        }
    }

    /**
     * The order must be the one the Parcel constructor reads. Nullable numbers and flags go
     * through writeValue, which records null itself.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(appId);
        dest.writeString(packageName);
        dest.writeString(displayName);
        dest.writeString(icon);
        dest.writeString(iconStamp);
        dest.writeValue(versionCode);
        dest.writeString(versionName);
        dest.writeValue(apkSize);
        // writeInt rather than writeValue, matching the primitive field and the readInt in the
        // constructor.
        dest.writeInt(diffSize);
        dest.writeValue(updateTime);
        dest.writeString(briefShow);
        dest.writeString(itemType);
        dest.writeString(appInfoItemType);
        dest.writeString(thumbnail);
        dest.writeString(bannerPic);
        dest.writeString(videoUrl);
        dest.writeValue(ads);
        dest.writeString(adsTagId);
        dest.writeString(ext);
        dest.writeString(rId);
        // writeStringList accepts null and records it, so createStringArrayList can restore null.
        dest.writeStringList(viewMonitorUrl);
        dest.writeStringList(clickMonitorUrl);
        dest.writeInt(subscribeState);
        dest.writeValue(appDetailJumpInType);
        dest.writeValue(showClientSign);
        dest.writeValue(useGrayDownloadBtn);
        dest.writeValue(isForbidDownloadOnChild);
        dest.writeString(forbidDownloadDesc);
        dest.writeString(customDetailUrl);
        dest.writeString(tipsMessage);
        dest.writeString(feedbackLink);
        dest.writeString(extAdType);
        dest.writeString(adId);
        dest.writeValue(isFollowTextType);
        // writeParcelable records a null marker for null beans, which readParcelable turns back
        // into null.
        dest.writeParcelable(extraData, flags);
        dest.writeParcelable(newDetailThemeConfig, flags);
        dest.writeParcelable(goldLabelConfig, flags);
        // writeList writes each element with writeValue, so AppTagBean, SecurityTag and
        // HeaderCardInfo elements must themselves be parcelable values.
        dest.writeList(appTags);
        dest.writeList(compatibilityTagList);
        dest.writeParcelable(developerInfo, flags);
        dest.writeParcelable(securityInfo, flags);
        dest.writeList(headerCardInfos);
        dest.writeInt(isSubscribed);
        dest.writeValue(ratingTotalCount);
        dest.writeValue(isFavorite);
        dest.writeString(popupAfterDownload);
        dest.writeString(ext_delayDeeplink);
        dest.writeString(dynamicIconByClientConfig);
        // A null map is recorded so that readHashMap returns null.
        dest.writeMap(reportParams);
        dest.writeString(operateIconConfig);
        dest.writeValue(level1CategoryId);
        dest.writeString(level1CategoryName);
        dest.writeString(level2CategoryName);
        dest.writeString(level1CategoryNameV2);
        dest.writeString(level2CategoryNameV2);
        dest.writeString(tipsUrl);
        dest.writeValue(videoId);
        dest.writeString(publisherName);
        dest.writeString(tags);
        dest.writeString(host);
        // The flag must come before the map and use the same 1/0 values the constructor checks.
        if (baseSourceOneTrackParams != null) {
            dest.writeInt(1);
            dest.writeMap(baseSourceOneTrackParams);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    /**
     * Android finds this static field by name when rebuilding an AppInfoV3 from a Parcel; newArray
     * only allocates the array.
     */
    public static final Creator<AppInfoV3> CREATOR = new Creator<AppInfoV3>() {
        @Override
        public AppInfoV3 createFromParcel(Parcel in) {
            return new AppInfoV3(in);
        }

        @Override
        public AppInfoV3[] newArray(int size) {
            return new AppInfoV3[size];
        }
    };

    /**
     * Hands this bean to DataParser as JSON and caches the result like any parsed app. A
     * non-empty iconStamp wins over icon. Returns null when nothing can be parsed.
     */
    public AppInfo convertToAppInfo() {
        try {
            // The catch below covers everything thrown here: a JSONParser failure, a malformed
            // string from JSONObject, or an error inside DataParser.
            JSONObject json = new JSONObject(JSONParser.get().objectToJSON(this));
            // The bean keeps the server's "appId"; DataParser reads an app's id as "id".
            json.put("id", appId);
            AppInfo info = DataParser.parseAppInfo(json, null);
            if (info == null) {
                return null;
            }
            // Example: iconStamp "" or null falls back to the JSON's "icon"; if that key is also
            // absent, optString gives "", not null.
            info.iconUrl = TextUtils.isEmpty(iconStamp) ? json.optString("icon") : iconStamp;
            // The caller receives whatever cacheOrUpdate returns, not the local info directly.
            return AppInfo.cacheOrUpdate(info);
        } catch (Exception e) {
            // Every exception is logged with its stack trace and turned into null, so callers must
            // null-check rather than catch.
            Log.e(TAG, "convertToAppInfo failed: " + e.getMessage(), e);
            return null;
        }
    }

    /** The same, with this bean written to JSON by the caller's Moshi adapter. */
    public AppInfo convertToAppInfo(JsonAdapter<AppInfoV3> jsonAdapter) {
        // Differs from the other overload only in how the JSON string is produced. Keep the id,
        // icon and caching steps of both bodies in step when changing either.
        try {
            // Key names now come from the given Moshi adapter, so they must match the keys
            // DataParser reads, just as with JSONParser.
            JSONObject json = new JSONObject(jsonAdapter.toJson(this));
            // The bean keeps the server's "appId"; DataParser reads an app's id as "id".
            json.put("id", appId);
            AppInfo info = DataParser.parseAppInfo(json, null);
            if (info == null) {
                return null;
            }
            // Same rule as the other overload: a non-empty iconStamp beats the JSON's "icon".
            info.iconUrl = TextUtils.isEmpty(iconStamp) ? json.optString("icon") : iconStamp;
            return AppInfo.cacheOrUpdate(info);
        } catch (Exception e) {
            // Failures are reported the same way as in the other overload: logged, then null.
            Log.e(TAG, "convertToAppInfo failed: " + e.getMessage(), e);
            return null;
        }
    }

    /** The server asks for the gray download button (the app cannot be downloaded here). */
    public boolean isShowGrayStyleBtn() {
        // Boolean.TRUE.equals turns a null flag into false.
        return Boolean.TRUE.equals(useGrayDownloadBtn);
    }

    /** A child account may not download this app and the server gave the words to say so. */
    public boolean supportShowCompatChildForbidDownloadAlert() {
        // Example: the flag is true but forbidDownloadDesc is "" or null, so this returns false
        // and no alert is shown.
        return Boolean.TRUE.equals(isForbidDownloadOnChild) && !TextUtils.isEmpty(forbidDownloadDesc);
    }

    /**
     * May be null when the server sent no appId.
     */
    public Long getAppId() {
        return appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIcon() {
        return icon;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public Long getApkSize() {
        return apkSize;
    }

    /**
     * 0 when the bean was never given a diff size.
     */
    public int getDiffSize() {
        return diffSize;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public String getBriefShow() {
        return briefShow;
    }

    public String getItemType() {
        return itemType;
    }

    public String getAppInfoItemType() {
        return appInfoItemType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getBannerPic() {
        return bannerPic;
    }

    public void setBannerPic(String bannerPic) {
        this.bannerPic = bannerPic;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Integer getAds() {
        return ads;
    }

    public String getAdsTagId() {
        return adsTagId;
    }

    public String getExt() {
        return ext;
    }

    public String getRId() {
        return rId;
    }

    public List<String> getViewMonitorUrl() {
        return viewMonitorUrl;
    }

    public List<String> getClickMonitorUrl() {
        return clickMonitorUrl;
    }

    /**
     * -1 until it is set by a setter or by parsing.
     */
    public int getSubscribeState() {
        return subscribeState;
    }

    public Integer getAppDetailJumpInType() {
        return appDetailJumpInType;
    }

    /**
     * Changes only this bean; an AppInfo already made by convertToAppInfo and kept in appInfo is
     * not updated.
     */
    public void setSubscribeState(int subscribeState) {
        this.subscribeState = subscribeState;
    }

    public Boolean getShowClientSign() {
        return showClientSign;
    }

    public String getForbidDownloadDesc() {
        return forbidDownloadDesc;
    }

    public String getCustomDetailUrl() {
        return customDetailUrl;
    }

    public String getTipsMessage() {
        return tipsMessage;
    }

    public String getFeedbackLink() {
        return feedbackLink;
    }

    /** The ad delivery type of an external ad that led here; null for other apps. */
    public String getExtAdType() {
        return extAdType;
    }

    public String getAdId() {
        return adId;
    }

    /** The server words the subscription as "follow" for this app. */
    public boolean isFollowTextType() {
        // A null flag counts as false.
        return Boolean.TRUE.equals(isFollowTextType);
    }

    public ExtraDataV3 getExtraData() {
        return extraData;
    }

    public ThemeConfig getNewDetailThemeConfig() {
        return newDetailThemeConfig;
    }

    public void setNewDetailThemeConfig(ThemeConfig newDetailThemeConfig) {
        this.newDetailThemeConfig = newDetailThemeConfig;
    }

    public GoldLabelConfig getGoldLabelConfig() {
        return goldLabelConfig;
    }

    public List<AppTagBean> getAppTags() {
        return appTags;
    }

    public List<SecurityTag> getCompatibilityTagList() {
        return compatibilityTagList;
    }

    public DeveloperInfo getDeveloperInfo() {
        return developerInfo;
    }

    public void setDeveloperInfo(DeveloperInfo developerInfo) {
        this.developerInfo = developerInfo;
    }

    public SecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    public void setSecurityInfo(SecurityInfo securityInfo) {
        this.securityInfo = securityInfo;
    }

    public List<HeaderCardInfo> getHeaderCardInfos() {
        return headerCardInfos;
    }

    public void setHeaderCardInfos(List<HeaderCardInfo> headerCardInfos) {
        this.headerCardInfos = headerCardInfos;
    }

    public NonNullMap<String, Object> getBaseSourceOneTrackParams() {
        return baseSourceOneTrackParams;
    }

    public void setBaseSourceOneTrackParams(NonNullMap<String, Object> baseSourceOneTrackParams) {
        this.baseSourceOneTrackParams = baseSourceOneTrackParams;
    }

    /**
     * -1 when it was never filled.
     */
    public int getIsSubscribed() {
        return isSubscribed;
    }

    public Long getRatingTotalCount() {
        return ratingTotalCount;
    }

    /**
     * Unlike isFollowTextType, this returns the raw Boolean, so it can be null.
     */
    public Boolean getIsFavorite() {
        return isFavorite;
    }

    /**
     * Has no effect on any AppInfo already made from this bean.
     */
    public void setIsFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getPopupAfterDownload() {
        return popupAfterDownload;
    }

    public String getExt_delayDeeplink() {
        return ext_delayDeeplink;
    }

    /**
     * Returns the stored string as is, without checking ClientConfig.
     */
    public String getDynamicIconByClientConfig() {
        return dynamicIconByClientConfig;
    }

    /**
     * After unparcelling this is a HashMap, or null.
     */
    public Map<String, Object> getReportParams() {
        return reportParams;
    }

    public String getOperateIconConfig() {
        return operateIconConfig;
    }

    public Long getLevel1CategoryId() {
        return level1CategoryId;
    }

    public String getLevel1CategoryName() {
        return level1CategoryName;
    }

    public String getLevel2CategoryName() {
        return level2CategoryName;
    }

    public String getLevel1CategoryNameV2() {
        return level1CategoryNameV2;
    }

    public String getLevel2CategoryNameV2() {
        return level2CategoryNameV2;
    }

    public String getTipsUrl() {
        return tipsUrl;
    }

    public Long getVideoId() {
        return videoId;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public String getTags() {
        return tags;
    }

    public String getHost() {
        return host;
    }

    public String getIconStamp() {
        return iconStamp;
    }

    /**
     * Null until setAppInfo is called, and null again on a copy rebuilt from a Parcel, because
     * writeToParcel never writes it.
     */
    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Only stores the reference; nothing here derives it or keeps it in step with this bean's
     * fields.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
