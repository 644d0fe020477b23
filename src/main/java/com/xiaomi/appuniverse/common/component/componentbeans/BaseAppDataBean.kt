/*
 * Holds the data for one app item in a native list and turns it into tracking and download
 * information. Most properties are read-only from outside. A few computed properties, such as
 * apkSize, tags and realItemType, derive display and reporting values from the stored ones. The
 * appInfo property builds an AppInfo on demand by serializing this bean to JSON and parsing it
 * back, and registers it in the AppInfo cache; the compat methods then keep the bean and that
 * AppInfo in step. initRefInfo collects identifiers and tracking parameters into a RefInfo,
 * getItemRefInfo adds the install status, and one cloned download RefInfo per bean comes from
 * onRefInfoInitComplete or the first getDownloadRefInfo call.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_ui.detail.DetailSubTabFragment
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.utils.getCurrentNodeState
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.data.DataParser
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.TextUtils

import org.json.JSONObject

/**
 * itemType defaults to "app" and is passed to BaseNativeBean unchanged; properties with private
 * setters can be read but not assigned from outside this class.
 */
open class BaseAppDataBean(itemType: String = "app") : BaseNativeBean(itemType) {
    var id: Long? = null
    var rId: Long? = null
        private set
    var rIds: String? = null
        private set
    var appId: Long? = null
        private set
    var packageName: String? = null
        private set
    /**
     * Reading apkSize chooses one of three sizes. It is the small-package size when
     * isForceShowSmallApk holds, else apkSizeV2 when non-null and non-zero, else the stored value.
     * For example, a stored 50000 with apkSizeV2 0 gives 50000, while apkSizeV2 48000 gives 48000.
     * The first read can query installed packages through isForceShowSmallApk.
     */
    var apkSize: Long? = null
        get() {
            return if (isForceShowSmallApk) {
                smallApkSize
            } else {
                if (apkSizeV2 != null && apkSizeV2 != 0.toLong()) {
                    apkSizeV2
                } else {
                    field
                }
            }
        }
        private set
    /**
     * Only reported when isForceShowSmallApk is true; a null or non-positive value keeps that mode
     * off.
     */
    private var smallApkSize: Long? = null
    var versionCode: Long? = null
    var versionName: String? = null
    var displayName: String? = null
        private set
    var displayNameHtml: String? = null
        private set
    var screenShotList: List<String>? = null
    var icon: String? = null
    /**
     * Must be exactly true for the small package to be forced; null counts as false.
     */
    private var smallStyle: Boolean? = null
    /**
     * Its entries are copied into the local tracking params after every other key, so a same-named
     * key here wins; growth_trace and cloud_play_type are also read from it directly.
     */
    var traceParams: MutableMap<String, String>? = null
    var actionType: Int? = null
        private set
    var nodeTag: String? = null
        private set
    var level1CategoryId: Long? = null
        private set
    var level2CategoryId: Long? = null
        private set
    var level1CategoryName: String? = null
        private set
    var level2CategoryName: String? = null
        private set
    var showType: String? = null
        private set
    var extraData: Map<String, @JvmSuppressWildcards Any>? = null
        private set
    var link: String? = null
    var screenshot: String? = null

    @Transient
    var thumbnail: String? = null
    var viewMonitorUrl: List<String>? = null
    var clickMonitorUrl: List<String>? = null
    var sourceType: Int? = null
    var createTime: Long? = null
        private set
    var updateTime: Long? = null
        private set
    var categoryTopUrl: String? = null
        private set
    var categoryTop: String? = null
        private set
    var level1CategoryIdV2: Long? = null
        private set
    var level2CategoryIdV2: Long? = null
        private set
    var level1CategoryNameV2: String? = null
        private set
    var level2CategoryNameV2: String? = null
        private set
    var popupAfterDownload: String? = null
    var bannerUrl: String? = null
        private set
    var bannerPic: String? = null
    var bgPic: String? = null
    var downloadCount: Long? = null
        private set
    var gameTag: String? = null
    var compatibilityTagList: List<CompatibilityTag>? = null
    /**
     * Preferred over the stored apkSize whenever it is non-zero; compatAppBasicInfo can overwrite
     * it.
     */
    private var apkSizeV2: Long? = null
    var publishType: Long? = null
        private set
    var publisherName: String? = null
        private set
    var retrieveSource: String? = null
    var rankChangeValue: String? = null
    var recContent: String? = null
    var recReason: String? = null
    var intlCategoryId: Long? = null
        private set
    var verticalInfo: String? = null
        private set
    var outerTraceId: String? = null
        private set
    var assetBundleId: String? = null
        private set
    var ext: String? = null
        private set
    private var extAdType: String? = null
    var ext_deeplink: String? = null
    var ext_delayDeeplink: String? = null
    var adId: Long? = null
    var adType: Int? = null
        private set
    var relatedId: Long? = null
        private set
    var subscribeState: Int? = null
    var subscribeTextStyle: String? = null
    var subscribeNum: Long? = null
        private set
    var subscribeOnlineTime: Long? = null
        private set
    var subscribeOnlineTimeType: Int? = null
        private set
    var subscribeEndTime: Long? = null
        private set
    var subscribeNumInfo: String? = null
    var subscribeEndTimeInfo: String? = null
    var gameOpeningTime: Long? = null
        private set
    var cloudGame: SearchCloudGameBean? = null
    var appTags: List<AppTagBean>? = null
        private set
    var gameNodeName: String? = null
    var gameNodeDesc: String? = null
    var cleanAppConfig: SearchResultCleanAppConfig? = null
    var adDebugInfo: String? = null

    /**
     * Null means not decided yet; isForceShowSmallApk fills it on first read and reuses it
     * afterwards, so a value set here before that read is used as is.
     */
    var forceShowSmallApk: Boolean? = null
    var unfitnessType // MacroDef.AppUnfitnessType
            : Int? = null
    var fitness //MacroDef.AppFitness
            : Int? = null
    var fitnessApks: FitnessApks? = null
    var ratingScore: Float? = null
        private set
    var percentInfo: String? = null
    var ratingScoreJson: String? = null
        private set
    var buttonText: String? = null
    var popUp: String? = null
        private set
    var customDetailUrl: String? = null
    var hotNewsInfo: HotNewsInfo? = null
    var videoId: Long? = null
        private set
    var showVideoTab: Boolean? = null
        private set
    var showVideo: Boolean? = null
    var showNotification: Boolean? = null
    var briefUseIntro: Boolean? = null
        private set

    var commentScore: Double? = null
        private set
    var videoInfo: VideoFeedInfo? = null
        private set
    var playletInfo: PlayletFeedInfo? = null
    var novelInfo: NovelInfo? = null

    var commodityActivityInfo : CommodityActivityInfo? = null// 购物活动营销

    var preciseMatch = false
    var briefShow: String? = null
        private set
    var briefShowHtml: String? = null
        private set
    var notification: String? = null
    var currentSubCategory: String? = null
        private set
    var suitableType // x1: 青少年适配包 x2：避暑专区 x4：沉浸专区
            : Long? = null
        private set
    var ads: Int? = null
        private set
    var appCategoryType: Int? = null
    var bubbleText: String? = null
    var iconTagType // 1-清理标签，2-瘦身标签
            : Int? = null
        private set
    var relatedResourceType: String? = null
        private set
    var relatedResourceId: String? = null
        private set
    /**
     * Handed to the RefInfo whole, and its apkChannel entry is also reported separately as
     * apk_channel.
     */
    var reportParams: Map<String, String>? = null
    var experimentalId: String? = null
    var hasPersonalizeConfig: Boolean? = false
    var useGrayDownloadBtn = false
        private set
    var forbidDownloadDesc: String? = null
        private set
    var adsTagId: String? = null
    var minaPackageName: String? = null
    var lvl2TagType: String? = null
    var lvl1TagNormalIcon: String? = null
    var lvl1TagDarkIcon: String? = null
    var lvl2TagName: String? = null
    var activeAreaTag: String? = null
    var privacyRiskMessage: String? = null
    var privacyRiskUrl: String? = null
    var hasPrivacyRisk: Boolean? = false
    var isSafe: Boolean? = null
        private set
    var isSystemApp: Boolean? = false
    var isIntlGame: Boolean? = null
        private set
    var isDpLinkFromOperate: Boolean? = null
    var isForbidDownloadOnChild: Boolean? = null
    var isBanPlayWhileDownload = false
    var supportAppSuggest = true
    var closeTestButtonState: Int = 0
        private set
    var closeTestStartTime: Long? = null
        private set
    var closeTestEndTime: Long? = null
        private set
    var dayEndRemainTimes: Long? = null
        private set
    var detailThemeConfig: Map<String, String>? = null
        private set
    var newDetailThemeConfig: Map<String, String>? = null
        private set
    var downloadDisable: Boolean? = null
    var dynamicIcon: String? = null
        private set
    var enhancedImageUrl: String? = null
    var enhancedImageW: Int? = null
    var enhancedImageH: Int? = null
    var externalActivityArticle: String? = null
    var externalActivityUrl: String? = null
    var showExternalActivityIcon: Boolean? = null
        private set
    var extraDesc: String? = null
    var benefitDesc: String? = null
    var benefitId: Long? = null
        private set
    var benefitNewUrl: String? = null
    var showBenefitIcon: Boolean? = null
        private set
    var btnColor: String? = null
        private set
    var appTypehood: String? = null
        private set
    var appendSize: Long? = null
        private set
    var installInfo: InstallInfo? = null
    var launchTimeCustom: String? = null
        private set
    var position: Int? = null
        private set
    var preDownloadTime: Long? = null
        private set
    var releaseKeyHash: String? = null
        private set
    var richMedia: Boolean? = null
        private set
    var showBrief: Boolean? = null
        private set
    var showTag: Boolean? = null
    var topicId: Int? = null
    var uid: String? = null
        private set
    var videoUrl: String? = null
    private var ageLimitLevel = 0

    @Transient
    private var cachedOrUpdated = false

    /**
     * When no AppInfo is held, the getter serializes this bean with a Moshi adapter, parses that
     * JSON with DataParser.parseAppInfo and keeps what AppInfo.cacheOrUpdate returns. An AppInfo
     * supplied through initAppInfo goes through cacheOrUpdate on its first read instead. Any plain
     * read, including the null checks in other methods, can therefore trigger this build.
     */
    @Transient
    var appInfo: AppInfo? = null
        get() {
            val appInfo = field
            if (appInfo == null) {
                field = DataParser.parseAppInfo(JSONObject(Moshi.Builder().build().adapter(BaseAppDataBean::class.java)
                    .toJson(this)), null)
                field = AppInfo.cacheOrUpdate(field) //更新bean缓存
                cachedOrUpdated = true
            } else if (!cachedOrUpdated) {
                field = AppInfo.cacheOrUpdate(appInfo) //更新bean缓存
                cachedOrUpdated = true
            }
            return field
        }
        private set
    var apkChannel: String? = null
    val marketType: String = ""

    var needFilterInstalled: Boolean? = null
        private set
    val miuiAppType: Int? = 0
    val isSubscribed: Int = AppInfo.AppSubscribeState.INVALID.state

    var operateIconConfig: String? = null
    /**
     * Open so subclasses can report a different name; here it is displayName, sent as item_name in
     * tracking.
     */
    open val itemName: String?
        get() {
            return displayName
        }

    /**
     * categoryTop takes precedence: when both it and verticalInfo are non-empty the result is
     * "categoryTop"; null when neither is set.
     */
    private fun getTagVariety(): String? {
        return if (!categoryTop.isNullOrEmpty()) {
            "categoryTop"
        } else if (!verticalInfo.isNullOrEmpty()) {
            "verticalInfo"
        } else {
            null
        }
    }

    /**
     * Builds the comma-joined tag string for tracking. Without appTags it returns just
     * lvl2TagName, or an empty string. Otherwise it joins lvl2TagName when non-empty, each tag
     * name and, when detailInfo reports a gold label, one fixed label, then drops the final comma.
     * Example: lvl2TagName "A" with tags "B" and "C" gives "A,B,C".
     */
    private val tags: String
        get() {
            if (appTags == null || appTags!!.isEmpty()) {
                return if (lvl2TagName != null) lvl2TagName!! else ""
            }
            val tagsJoin = StringBuilder()
            if (!TextUtils.isEmpty(lvl2TagName)) {
                tagsJoin.append(lvl2TagName).append(",")
            }
            for (appTagBean in appTags!!) {
                tagsJoin.append(appTagBean.tagName).append(",")
            }
            val hasGoldLabel = detailInfo?.hasGoldLabel ?: false
            if (hasGoldLabel) {
                tagsJoin.append("金标认证").append(",")
            }
            // appTags is non-empty here, so at least one comma was appended and the length is at
            // least one.
            return tagsJoin.substring(0, tagsJoin.length - 1)
        }
    /**
     * Only ads equal to 1 marks an ad; null or any other value does not.
     */
    private val isAdApp: Boolean
        get() {
            return ads != null && ads == 1
        }

    /**
     * Decided once and cached in forceShowSmallApk: true only if smallApkSize is positive,
     * smallStyle is true and the package is not installed at that moment. Installing or removing
     * the app later does not change the cached answer.
     */
    private val isForceShowSmallApk: Boolean
        get() {
            if (forceShowSmallApk == null) {
                forceShowSmallApk = smallApkSize != null && smallApkSize!! > 0
                        && smallStyle == true
                        && !LocalAppManager.getManager().isInstalled(packageName, true)
            }
            return forceShowSmallApk ?: false
        }

    /**
     * cleanAppConfig receives this item's packageName before its own checkValid runs; that result
     * is ignored and this method always returns true.
     */
    override fun checkValid(): Boolean {
        if (cleanAppConfig != null) {
            cleanAppConfig!!.packageName = packageName
            cleanAppConfig!!.checkValid()
        }
        return true
    }

    /**
     * Applies each non-null argument to both the AppInfo and this bean so they report the same
     * value; null arguments leave both untouched. Reading appInfo first may build it from the
     * bean's current, not yet updated fields. versionCode goes to AppInfo as Int and is widened to
     * Long here.
     */
    fun compatAppBasicInfo(versionCode: Int?, versionName: String?, apkSizeV2: Long?) {
        versionCode?.let {
            appInfo?.versionCode = it
            this.versionCode = it.toLong()
        }
        versionName?.let {
            appInfo?.versionName = it
            this.versionName = it
        }
        apkSizeV2?.let {
            appInfo?.sizeV2 = it
            this.apkSizeV2 = it
        }
    }

    /**
     * Like compatAppBasicInfo, this and the next two setters write the AppInfo, building it if
     * needed, and then the matching bean field.
     */
    fun compatAppFitnessInfo(fitness: Int) {
        appInfo?.fitness = fitness
        this.fitness = fitness
    }

    fun compatAppUnfitnessType(unfitnessType: Int) {
        appInfo?.unfitnessType = unfitnessType
        this.unfitnessType = unfitnessType
    }

    fun compatDownloadDisable(downloadDisable: Boolean) {
        appInfo?.downloadDisable = downloadDisable
        this.downloadDisable = downloadDisable
    }

    /**
     * There is no bean field for this text: it goes to AppInfo and, when present, to fitnessApks
     * as its unfitness message.
     */
    fun compatUnfitnessDesc(unfitnessDesc: String) {
        appInfo?.unfitnessDesc = unfitnessDesc
        fitnessApks?.unfitnessMsg = unfitnessDesc
    }

    /**
     * The dark icon is used only when the client has dark mode on and the caller does not ask to
     * ignore it; no fallback applies if the chosen icon is null.
     */
    open fun getLevel1TagIcon(needIgnoreDarkMode: Boolean = false): String? {
        return if (Client.isEnableDarkMode() && !needIgnoreDarkMode) lvl1TagDarkIcon else lvl1TagNormalIcon
    }

    /**
     * Maps the item's state to a tracking label. The checks run in order: quick game, subscription
     * app, local install, then download state. "other" is returned only when appInfo yields null.
     */
    private fun getInstallStatus(): String {
        var installStatus = "other"
        val appInfo = this.appInfo
        if (appInfo != null) {
            if (appInfo.isQuickGame) {
                installStatus = "fastGame"
            } else if (appInfo.isSubscribeApp) {
                // Any subscribe state other than CAN_SUBSCRIBE is reported as reserved.
                if (appInfo.subscribeState == AppInfo.AppSubscribeState.CAN_SUBSCRIBE.state) {
                    installStatus = "canreserve"
                } else {
                    installStatus = "reserved"
                }
            } else {
                val localAppInfo = LocalAppManager.getManager().getLocalAppInfo(appInfo.packageName, false)
                if (localAppInfo != null) {
                    // An installed copy with a lower versionCode counts as an update, e.g. local
                    // 10 against 12 gives "update". Equal or newer copies are checked for a launch
                    // intent, and a missing one gives "disabled".
                    if (localAppInfo.versionCode < appInfo.versionCode) {
                        installStatus = "update"
                    } else if (LocalAppManager.getManager().getLaunchIntent(appInfo.packageName) == null) {
                        installStatus = "disabled"
                    } else {
                        installStatus = "true"
                    }
                } else {
                    val downloadInstallInfo = DownloadInstallInfo.get(appInfo.packageName)
                    // A missing download record counts as neither paused nor downloading and gives
                    // "false"; paused is checked before downloading.
                    if (downloadInstallInfo?.isPaused ?: false) {
                        installStatus = "paused"
                    } else if (downloadInstallInfo?.isDownloading ?: false) {
                        installStatus = "downloading"
                    } else {
                        installStatus = "false"
                    }
                }
            }
        }
        return installStatus
    }

    /**
     * Adds the install label to the base RefInfo; it is computed on every call, so it reflects the
     * state at call time.
     */
    override fun getItemRefInfo(): RefInfo {
        val itemRefInfo = super.getItemRefInfo()
        itemRefInfo.addInstalled(getInstallStatus())
        return itemRefInfo
    }

    /**
     * A non-null appCategoryType decides alone. Value 1 gives "game", or "cloud_game" with
     * publishType 93; any other value gives "app", or "quickapp" with publishType 91. Otherwise
     * level1CategoryId decides: 15 gives "game", other values "app" or "quickapp" as above, and
     * null falls back to the parent's type.
     */
    override val realItemType: String get() {
        val type = if (appCategoryType != null) {//新版主分类明确区分应用游戏
            if (appCategoryType == 1) {
                if (publishType != null && publishType == 93L) {
                    "cloud_game"
                } else {
                    "game"
                }
            } else {
                if (publishType != null && publishType == 91L) {
                    "quickapp"
                } else {
                    "app"
                }
            }
        } else if (level1CategoryId == null) {
            null
        } else if (level1CategoryId == 15L) {
            "game"
        } else {
            if (publishType != null && publishType == 91L) {
                "quickapp"
            } else {
                "app"
            }
        }

        return if (type == null) {
            super.realItemType //走父类type定义
        } else type
    }

    /**
     * Uses the same publishType as realItemType's "cloud_game" but ignores appCategoryType.
     */
    val isCloudGame: Boolean
        get() {
            return publishType != null && publishType == 93L
        }

    /**
     * Stricter than realItemType's "quickapp": componentType must also be "listQuickApp".
     */
    val isQuickApp: Boolean
        get() {
            return publishType != null && publishType == 91L && componentType == "listQuickApp"
        }

    /**
     * An ad whose adType is 2 gets no tag; a null adType still shows it.
     */
    val isShowAdTag: Boolean
        get() {
            return isAdApp && adType != 2
        }

    /**
     * Builds a fresh RefInfo for ref and position, chains identifiers, ad and deeplink data onto
     * it, then gathers the local tracking params. Reads of appInfo, tags and isForceShowSmallApk
     * here may build the AppInfo or query installed packages as a side effect.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = RefInfo(ref, refPosition)
        // Reads appInfo through its getter, which builds the AppInfo first when it is missing.
        val iconType: String =
            if (appInfo != null && appInfo!!.isNeedShowDynamicIcon) "dynamic" else "static"
        // Taken from reportParams rather than the apkChannel property; null when reportParams is
        // null or lacks the key.
        val apkChannel: String? =
            if (reportParams != null) reportParams!!["apkChannel"] else null
        refInfo.addRId(rId)
            .addAppId(appId).addPackageName(packageName)
            .addId(id).addAd(ads)
            .addShowType(showType)
            .addRelatedId(relatedId)
            .addOuterTraceId(outerTraceId)
            .addAdEx(ext)
            .addRelatedResourceId(relatedResourceId)
            .addRelatedResourceType(relatedResourceType)
            .addIconType(iconType)
            .addReportParams(reportParams)
            .addTagVariety(getTagVariety())
            .addViewMonitorUrl(viewMonitorUrl)
            .addClickMonitorUrl(clickMonitorUrl)
            .addExtDeeplink(ext_deeplink)
            .addAdId(adId)
            .addPopAfterDownload(popupAfterDownload)
            .addMsaDelayDeeplink(ext_delayDeeplink)
            .addAssetBundleId(assetBundleId)
            .addPersonalizeConfig(hasPersonalizeConfig)
            .addExtAdType(extAdType)
            .addCloseTestButtonState(closeTestButtonState)
            .addPopUp(popUp)
        // ext is also sent as passback, but only when a delay deeplink is present.
        if (!TextUtils.isEmpty(ext_delayDeeplink)) {
            refInfo.addMsaPassback(ext)
        }

        //Local one track params
        val localOneTrackParams = NonNullMap<String?, Any?>(HashMap())
        localOneTrackParams.put("item_name", itemName)
        // V2 category names win whenever they are non-null, even if empty; the same rule applies
        // to subcategory.
        localOneTrackParams.put("category",
            if (level1CategoryNameV2 == null) level1CategoryName else level1CategoryNameV2)
        localOneTrackParams.put("subcategory",
            if (level2CategoryNameV2 == null) level2CategoryName else level2CategoryNameV2)
        localOneTrackParams.put("company", publisherName)
        localOneTrackParams.put("recall_name", retrieveSource)
        localOneTrackParams.put("tags", tags)
        localOneTrackParams.put("apk_channel", apkChannel)
        val itemUiConfig = nativeItemUiConfig
        // Null when no item UI config is attached.
        localOneTrackParams.put("style_id", itemUiConfig?.rId)
        localOneTrackParams.put("icon_type", iconType)
        localOneTrackParams.put("inner_deeplink", ext_deeplink)
        localOneTrackParams.put("delay_deeplink", ext_delayDeeplink)
        localOneTrackParams.put("growth_trace",
            if (traceParams == null) null else traceParams!!["growth_trace"])
        localOneTrackParams.put("ad_id", adId)
        //单款节点状态 分三种：已解锁：unlock 待解锁：unlocking 未解锁：locked or null
        localOneTrackParams.put("current_node_state",
            getCurrentNodeState(appInfo, refInfo))
        if (gameNodeName != null) {
            localOneTrackParams.put("game_node_status", gameNodeName)
        }
        if (recContent != null && recContent!!.isNotEmpty()) {
            localOneTrackParams.put("rec_reason", recContent)
        }
        // Local copy so the smart cast holds for the block below.
        val videoInfo = videoInfo
        if (videoInfo != null) {
            localOneTrackParams.put("content_id", videoInfo.id)
            localOneTrackParams.put("recommend_recall_info", videoInfo.recQueue)
            localOneTrackParams.put("video_subcategory", videoInfo.subCategory)
            localOneTrackParams.put("recommend_type", videoInfo.recommendType)
            localOneTrackParams.put("manual_recommend_recall_info", videoInfo.recommendInfo)
            localOneTrackParams.put("recommend_queue_day_position", videoInfo.recommendQueueDayPosition)
            localOneTrackParams.put("recommend_queue_day", videoInfo.recommendQueueDay)
        }
        // Runs after the video block, so when both are present the playlet id replaces content_id.
        if (playletInfo != null) {
            localOneTrackParams.put("content_id", playletInfo!!.id)
            localOneTrackParams.put("package_name", playletInfo!!.minaAppPackageName)
        }
        // Copied after all keys above, so a same-named trace entry, such as growth_trace, replaces
        // the earlier value.
        if (traceParams != null) {
            localOneTrackParams.putAll(traceParams!!)
        }
        if (isAdApp) {
            // adsTagId, when set, wins over the base tagId.
            localOneTrackParams.put("tag_id", if (adsTagId == null) tagId else adsTagId)
        }
        val cloudPlayType = if (traceParams == null) null else traceParams!!["cloud_play_type"]
        // related_show_type is added only when traceParams marks cloud play as "installable" and a
        // packageName exists; the button type also depends on isBanPlayWhileDownload.
        if (cloudPlayType != null && cloudPlayType == "installable") {
            if (packageName != null) {
                localOneTrackParams.put("related_show_type", CloudGameTypeUtil.getButtonType(packageName!!, isBanPlayWhileDownload).value)
            }
        }
        refInfo.addLocalOneTrackParams(localOneTrackParams)
        // Reading isForceShowSmallApk fixes the small-package decision if it was not made yet.
        refInfo.addTransmitParam("forceShowSmallApk", isForceShowSmallApk)

        //过程化内容能否点击
        if (novelInfo?.isLinkValid() == true) {
            // Added only when novelInfo exists and reports a valid link; otherwise no key is set.
            refInfo.addTransmitParam("novelAppHasLink", true)
        }
        // 运营位前端展示图相关配置
        if (!operateIconConfig.isNullOrEmpty()) {
            refInfo.addOperateIconConfig(operateIconConfig)
        }

        // 是否运营位特弹直达
        isDpLinkFromOperate?.let {
            // Only a non-null flag is passed on.
            refInfo.addIsDpLinkFromOperate(it)
        }
        return refInfo
    }

    /**
     * Builds the download RefInfo from the RefInfo just initialized, but only if none exists, so
     * an earlier getDownloadRefInfo result is kept.
     */
    override fun onRefInfoInitComplete(iNativeContext: INativeFragmentContext<BaseFragment>, refInfo: RefInfo) {
        if (downloadRefInfo == null) {
            downloadRefInfo = createDownloadRefInfo(iNativeContext, refInfo)
        }
    }

    /**
     * Replaces appInfo without touching cachedOrUpdated. A null here makes the next read rebuild
     * from JSON. A non-null value goes through cacheOrUpdate on the next read only if the getter
     * has not cached before; otherwise it is kept as given.
     */
    fun initAppInfo(appInfo: AppInfo?) {
        this.appInfo = appInfo
    }

    /**
     * Needs both a non-empty description and the gray download button flag.
     */
    val isShowForbidDownloadDesc: Boolean
        get() {
            return !TextUtils.isEmpty(forbidDownloadDesc) && useGrayDownloadBtn
        }

    @Transient
    @Volatile
    private var downloadRefInfo: RefInfo? = null
    /**
     * Returns the stored download RefInfo or creates one from getItemRefInfo. The field is read
     * again after getItemRefInfo, so an instance stored meanwhile, for example by
     * onRefInfoInitComplete, is returned instead of being replaced.
     */
    fun getDownloadRefInfo(iNativeContext: INativeFragmentContext<*>): RefInfo {
        var refInfo = downloadRefInfo
        if (refInfo == null) {
            val ref = getItemRefInfo()
            refInfo = downloadRefInfo
            if (refInfo == null) {
                refInfo = createDownloadRefInfo(iNativeContext, ref)
                downloadRefInfo = refInfo
            }
        }
        return refInfo
    }

    private fun createDownloadRefInfo(iNativeContext: INativeFragmentContext<*>,
                                      refInfo: RefInfo): RefInfo {
        // Works on a deep clone so the caller's RefInfo is not changed by the edits below.
        val downloadRefInfo = refInfo.deepClone()
        // The download ref depends on the page. Search results use
        // NativeAnalyticUtils.getDownloadRef with ads, displayName and pos. Detail sub-tabs append
        // the position, so ref "detail" at pos 3 becomes "detail_3". Any other page keeps the ref
        // as is.
        downloadRefInfo.setDownloadRef(if (iNativeContext is NativeSearchResultFragment) NativeAnalyticUtils.getDownloadRef(ads, displayName, pos, iNativeContext) else if (iNativeContext is DetailSubTabFragment) downloadRefInfo.ref + "_" + downloadRefInfo.pos else downloadRefInfo.ref)
        // pageRef, sourcePackage and keyword are copied from the page's analytics params into the
        // report params.
        val params = iNativeContext.analyticsParams
        downloadRefInfo.addReportParams("pageRef", params["pageRef"])
        downloadRefInfo.addReportParams("sourcePackage", params["sourcePackage"])
        downloadRefInfo.addReportParams("keyword", params["keyword"])
        // The id extra param is dropped only from the clone.
        downloadRefInfo.removeExtraParam("id")
        return downloadRefInfo
    }

}
