/*
 * Describes one app shown on a page, along with its card placement and its tracking context.
 * Callers configure it through chained setters and init, and then use it to build RefInfo objects
 * and analytics payloads. getRefInfo and getRefInfoV2 each write a "pos" entry into params and
 * then hand off to initRefInfo, which packs params, deep link data and the OneTrack map into a
 * RefInfo. The OneTrack map is built once and cached, so later changes to fields such as itemPos
 * or title never reach it. appInfo must be set before any RefInfo, analytics params or tracking
 * call.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative;
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.SourcePackageUtil;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 页面展示的应用
 */
public class RecommendAppInfo {
    private AppInfo appInfo; // 应用详情
    private AppInfoNative appInfoNative;
    /**
     * Holds only asset_tags, asset_id and asset_type. It is merged near the end of the OneTrack
     * map, so these keys override any earlier entries with the same name.
     */
    private final Map<String, Object> assetsParams;
    private int cardPos; // 所属的卡片位置
    private ComponentUiConfig nativeItemUiConfig; // 组件ui配置
    private int index = 0; // 应用在卡片内的位置下标
    private boolean isDpLinkFromOperate; // 是否是运营位跳转
    private int itemPos; // 应用的真实展示位置
    /**
     * Seeds the OneTrack map and is also passed as the extension params in getAnalyticParams.
     */
    private Map<String, Object> extParams;
    private String extDeeplink = "";
    private String adsTagId = "";
    private String rId = ""; // 卡片id
    /**
     * Used as the ref of every ad analytics event and as the RefInfo ref in getRefInfoV2.
     */
    private String ref = "";
    private String oneTrackRef = ""; // oneTrack ref
    private String parentRecPosition = ""; // 上级推荐位置
    private String type = ""; // 展示类型
    private String pos = "";
    private String title = ""; // 卡片标题
    /**
     * Attached to every RefInfo and to the analytic params. Each call to getRefInfo or
     * getRefInfoV2 overwrites its "pos" key.
     */
    private final Map<String, Object> params;
    private String sourcePackage; // 来源包
    private String pageRef; // 页面ref
    private String pageTag;
    private RefInfo pageRefInfo; // 页面RefInfo
    /**
     * Once this is true, trackExposure sends nothing.
     */
    private boolean repeatPV;
    /**
     * Lazily built cache of OneTrack fields. It stays null until getOneTrackParams first runs.
     */
    private NonNullMap oneTrackParams;

    /**
     * repeatPV starts false, so the first trackExposure call always reports.
     */
    public RecommendAppInfo() {
        this.params = new NonNullMap(new HashMap());
        this.extParams = new NonNullMap(new HashMap());
        this.assetsParams = new NonNullMap(new HashMap());
        this.repeatPV = false;
    }

    /**
     * Builds the expose payload from a fresh V2 RefInfo, which also refreshes params "pos". It
     * returns null when the helper does, and then trackExposure skips the expose event. For the
     * three activate show types, button_word is forced to "open".
     */
    private HashMap<String, Object> createExposureParams() {
        HashMap<String, Object> createOneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(getRefInfoV2());
        if (createOneTrackParams == null) {
            return null;
        }
        if (TextUtils.equals(this.type, "activateComponentList")
                || TextUtils.equals(this.type, "activateHorizontalWithIcon")
                || TextUtils.equals(this.type, "activateHorizontalWithoutIcon")) {
            createOneTrackParams.put("button_word", "open");
        }
        return createOneTrackParams;
    }

    /**
     * Returns the cached map if one exists. Otherwise it builds the map in a fixed order, so later
     * puts win: extParams first, then the app's OneTrack fields, the card fields, page RefInfo
     * fields, crowd and experiment ids, asset params, and style_id last. This dereferences
     * appInfo.
     */
    private NonNullMap getOneTrackParams() {
        NonNullMap nonNullMap = this.oneTrackParams;
        if (nonNullMap != null) {
            return nonNullMap;
        }
        this.oneTrackParams = new NonNullMap(this.extParams);
        this.oneTrackParams.putAll(this.appInfo.getOneTrackParam());
        this.oneTrackParams.put("item_position", this.itemPos);
        this.oneTrackParams.put("button_word", OneTrackAnalyticUtils.getButtonWord(this.appInfo.packageName));
        this.oneTrackParams.put("card_id", this.rId);
        this.oneTrackParams.put("card_title", this.title);
        this.oneTrackParams.put("card_position", this.cardPos);
        this.oneTrackParams.put("show_type", this.type);
        // Prefers a non-empty oneTrackRef. For example, ref "home" with oneTrackRef "" gives
        // "home".
        this.oneTrackParams.put("ref", this.oneTrackRef.isEmpty() ? this.ref : this.oneTrackRef);
        this.oneTrackParams.put("launch_ref", this.pageRef);
        this.oneTrackParams.put("launch_source_package", this.sourcePackage);
        this.oneTrackParams.put("inner_deeplink", this.extDeeplink);
        // tag_id is taken from the card's adsTagId only for ad apps whose own adsTagId is empty.
        if (TextUtils.isEmpty(this.appInfo.adsTagId) && this.appInfo.isADApp()) {
            this.oneTrackParams.put("tag_id", this.adsTagId);
        }
        // ad_id is set only for ad apps whose native bean carries an ad id.
        if (this.appInfo.isADApp() && this.appInfoNative != null && this.appInfoNative.getAdId() != null) {
            this.oneTrackParams.put("ad_id", this.appInfoNative.getAdId());
        }
        // pageRefInfo is set only by init with a fragment context. When it is present, its ref
        // replaces the "ref" written above and also fills sub_ref and the oneTrack ref keys.
        RefInfo refInfo = this.pageRefInfo;
        if (refInfo != null) {
            JSONObject localOneTrackParams = refInfo.getLocalOneTrackParams();
            // Page title, from refs and session id are copied only when the page RefInfo carries
            // local OneTrack params.
            if (localOneTrackParams != null) {
                this.oneTrackParams.put("page_title", localOneTrackParams.optString("page_title"));
                this.oneTrackParams.put("from_ref", localOneTrackParams.optString("from_ref"));
                this.oneTrackParams.put("from_sub_ref", localOneTrackParams.optString("from_sub_ref"));
                this.oneTrackParams.put("client_session_id", OneTrackAnalyticUtils.getClientSessionId());
            }
            this.oneTrackParams.put("oneTrackRef", this.pageRefInfo.getRef());
            this.oneTrackParams.put("ref", this.pageRefInfo.getRef());
            this.oneTrackParams.put("oneTrackSubRef", this.pageRefInfo.getRef());
            this.oneTrackParams.put("sub_ref", this.pageRefInfo.getRef());
            this.oneTrackParams.put("oneTrackRefs", this.pageRefInfo.getRefs());
            this.oneTrackParams.put("refs", this.pageRefInfo.getRefs());
            this.oneTrackParams.put("web_version", WebResourceManager.getManager().getWebResVersion());
        }
        this.oneTrackParams.put("crowd_id", OneTrackParams.Companion.getCrowdId());
        this.oneTrackParams.put("exp_id", OneTrackParams.Companion.getExpId());
        this.oneTrackParams.putAll(this.assetsParams);
        ComponentUiConfig componentUiConfig = this.nativeItemUiConfig;
        if (componentUiConfig != null && componentUiConfig.getRId() != null) {
            this.oneTrackParams.put("style_id", this.nativeItemUiConfig.getRId());
        }
        return this.oneTrackParams;
    }

    /**
     * Wraps ref and index in a RefInfo, then attaches params, the inner deep link, the operate
     * flag and the OneTrack map. The first call therefore builds and caches that map. Popup and
     * asset bundle data are added only when appInfoNative is set, and the source package chain
     * only when it is valid.
     */
    private RefInfo initRefInfo(String ref) {
        RefInfo refInfo = new RefInfo(ref, this.index).addMultiParams(this.params).addExtDeeplink(this.extDeeplink).addIsDpLinkFromOperate(this.isDpLinkFromOperate).addLocalOneTrackParams(getOneTrackParams());
        AppInfoNative appInfoNative = this.appInfoNative;
        if (appInfoNative != null) {
            refInfo.addPopAfterDownload(appInfoNative.getPopupAfterDownload());
            refInfo.addAssetBundleId(this.appInfoNative.getAssetBundleId());
        }
        if (SourcePackageUtil.Companion.isSourcePackageChainValid()) {
            refInfo.addExtraParam("sourcePackageChain", SourcePackageUtil.Companion.getSourcePackageChain());
        }
        return refInfo;
    }

    /**
     * Copies just the three asset keys, skipping null values so that earlier values stay in place.
     * All other keys in map are ignored.
     */
    public RecommendAppInfo addAssetsParams(Map<String, ?> map) {
        Object assetTags = map.get("asset_tags");
        Object assetId = map.get("asset_id");
        Object assetType = map.get("asset_type");
        if (assetTags != null) {
            this.assetsParams.put("asset_tags", assetTags);
        }
        if (assetId != null) {
            this.assetsParams.put("asset_id", assetId);
        }
        if (assetType != null) {
            this.assetsParams.put("asset_type", assetType);
        }
        return this;
    }

    public RecommendAppInfo addExtParam(String key, Object value) {
        this.extParams.put(key, value);
        return this;
    }

    public RecommendAppInfo addMultiParams(Map<String, ?> map) {
        this.params.putAll(map);
        return this;
    }

    public RecommendAppInfo addParam(String key, Object value) {
        this.params.put(key, value);
        return this;
    }

    /**
     * The pos value is type_pos_index; for example, type "list", pos "3" and index 2 give
     * "list_3_2". params and extParams are appended after the base fields.
     */
    public AnalyticParams getAnalyticParams() {
        return AnalyticParams.commonParams().add("appId", getAppInfo().appId).add("pn", getAppInfo().packageName).add("pos", this.type + "_" + this.pos + "_" + this.index).add("ad", getAppInfo().ads).add("ex", getAppInfo().ext).addExt("outerTraceId", getAppInfo().outerTraceId).addExt("clickUrl", getAppInfo().clickUrl).add("sourcePackage", this.sourcePackage).add("pageRef", this.pageRef).add("pageTag", this.pageTag).addAll(this.params).addMultiExt(this.extParams);
    }

    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    public AppInfoNative getAppInfoNative() {
        return this.appInfoNative;
    }

    public int getIndex() {
        return this.index;
    }

    public ComponentUiConfig getNativeItemUiConfig() {
        return this.nativeItemUiConfig;
    }

    public String getParentRecPosition() {
        return this.parentRecPosition;
    }

    public String getPos() {
        return this.pos;
    }

    public String getRef() {
        return this.ref;
    }

    /**
     * Passes ref, type and pos to join with "_" for the RefInfo ref, whereas getRefInfoV2 uses ref
     * alone. It stores the "pos" key before building because initRefInfo reads params.
     */
    public RefInfo getRefInfo() {
        String join = TextUtils.join("_", new Object[]{this.ref, this.type, this.pos});
        this.params.put("pos", this.type + "_" + this.pos + "_" + this.index);
        return initRefInfo(join);
    }

    /**
     * Mutates params before building, so even a read-only-looking call updates "pos".
     */
    public RefInfo getRefInfoV2() {
        this.params.put("pos", this.type + "_" + this.pos + "_" + this.index);
        return initRefInfo(this.ref);
    }

    /**
     * Stores the page RefInfo before delegating. For its fields to appear in the OneTrack map,
     * this must run before the map is first built.
     */
    public RecommendAppInfo init(INativeFragmentContext<BaseFragment> context) {
        this.pageRefInfo = context.getPageRefInfo();
        return init(context.getUIContext());
    }

    /**
     * A null value is ignored, keeping the previous value, which is empty by default.
     */
    public RecommendAppInfo setAdsTagIg(String adsTagId) {
        if (adsTagId == null) {
            return this;
        }
        this.adsTagId = adsTagId;
        return this;
    }

    public RecommendAppInfo setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
        return this;
    }

    public RecommendAppInfo setAppInfoNative(AppInfoNative appInfoNative) {
        this.appInfoNative = appInfoNative;
        return this;
    }

    public RecommendAppInfo setCardPos(int cardPos) {
        this.cardPos = cardPos;
        return this;
    }

    public RecommendAppInfo setExtDeeplink(String extDeeplink) {
        this.extDeeplink = extDeeplink;
        return this;
    }

    public RecommendAppInfo setIndex(int index) {
        this.index = index;
        return this;
    }

    public RecommendAppInfo setIsDpLinkFromOperate(boolean isDpLinkFromOperate) {
        this.isDpLinkFromOperate = isDpLinkFromOperate;
        return this;
    }

    public RecommendAppInfo setItemPos(int itemPos) {
        this.itemPos = itemPos;
        return this;
    }

    public RecommendAppInfo setNativeItemUiConfig(ComponentUiConfig nativeItemUiConfig) {
        this.nativeItemUiConfig = nativeItemUiConfig;
        return this;
    }

    /**
     * A null value is ignored, which leaves the OneTrack "ref" falling back to ref while this
     * stays empty.
     */
    public void setOneTrackRef(String oneTrackRef) {
        if (oneTrackRef == null) {
            return;
        }
        this.oneTrackRef = oneTrackRef;
    }

    public void setParentRecPosition(String parentRecPosition) {
        this.parentRecPosition = parentRecPosition;
    }

    public RecommendAppInfo setPos(String pos) {
        this.pos = pos;
        return this;
    }

    /**
     * A null value is ignored, keeping the previous card id.
     */
    public RecommendAppInfo setRId(String rId) {
        if (rId == null) {
            return this;
        }
        this.rId = rId;
        return this;
    }

    public RecommendAppInfo setRef(String ref) {
        this.ref = ref;
        return this;
    }

    /**
     * A null value is ignored, keeping the previous title.
     */
    public RecommendAppInfo setTitle(String title) {
        if (title == null) {
            return this;
        }
        this.title = title;
        return this;
    }

    /**
     * A null value is ignored. type feeds the pos strings, show_type and the activate check in
     * createExposureParams.
     */
    public RecommendAppInfo setType(String type) {
        if (type == null) {
            return this;
        }
        this.type = type;
        return this;
    }

    /**
     * Sends event through ad analytics under ref, with the OneTrack map from a fresh V2 RefInfo
     * attached.
     */
    public void trackAnalyticsEvent(String event) {
        AnalyticsUtils.trackEvent(event, this.ref, getAnalyticParams().add("oneTrackParams", getRefInfoV2().getLocalOneTrackParams()));
    }

    /**
     * Sends a OneTrack click marked as the non-button area when params can be built. It then
     * always sends the ad CLICK event with the app's click monitor URL.
     */
    public void trackClick() {
        HashMap<String, Object> createOneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(getRefInfoV2());
        if (createOneTrackParams != null) {
            createOneTrackParams.put("click_area", "none_button");
            OneTrackAnalyticUtils.trackEvent("click", createOneTrackParams);
        }
        AnalyticsUtils.trackEventWithAdMonitor("CLICK", this.ref, getAnalyticParams().add("oneTrackParams", getRefInfoV2().getLocalOneTrackParams()), getAppInfo().clickMonitorUrl);
    }

    /**
     * Sends expose and VIEW, the latter with the view monitor URL. For ref "upgrade" only the
     * first call reports; other refs report on every call.
     */
    public void trackExposure() {
        if (!this.repeatPV) {
            HashMap<String, Object> exposureParams = createExposureParams();
            if (exposureParams != null) {
                OneTrackAnalyticUtils.trackEvent("expose", exposureParams);
            }
            AnalyticsUtils.trackEventWithAdMonitor("VIEW", this.ref, getAnalyticParams().add("oneTrackParams", getRefInfoV2().getLocalOneTrackParams()), getAppInfo().viewMonitorUrl);
            if (TextUtils.equals(this.ref, "upgrade")) {
                this.repeatPV = true;
            }
        }
    }

    /**
     * A null context leaves source package, page ref and page tag unchanged.
     */
    public RecommendAppInfo init(UIContext uIContext) {
        if (uIContext != null) {
            this.sourcePackage = uIContext.getSourcePackage();
            this.pageRef = uIContext.getPageRef();
            this.pageTag = uIContext.getPageTag();
        }
        return this;
    }
}
