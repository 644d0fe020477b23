/*
 * Holds the app detail response for one detail page and turns its server flags into display
 * decisions. Most checks read the granted style data in dmGrantResult.styleInfoCheck.data.
 * getDisplayUiConfig and layoutType use that data whenever a style check exists and fall back to
 * uiConfig otherwise. Some checks also consult device or app state through ElderChecker,
 * TalkBackUtil, PkgUtils and PISafeModeHelper. afterUpdateSubscribeState pulls the subscription
 * state from the in-memory AppInfo cache. The object crosses components as a Parcelable whose
 * writer and CREATOR must handle fields in exactly constructor order, with a 1/0 presence int
 * before each nullable non-String field.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable
import com.xiaomi.appuniverse.business_ui.detail.ConfigColor
import com.xiaomi.appuniverse.business_ui.detail.IAppDetail
import com.xiaomi.appuniverse.business_ui.directmail.DmDetailStyle
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.PISafeModeHelper
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils

/**
 * The constructor's parameter order is also the parcel order. The var fields can change after
 * construction, and because they are constructor properties they still take part in equals,
 * hashCode and copy.
 */
data class AppDetailV3(
    val appInfo: AppInfoV3? = null,
    val tabs: List<NativeTabInfo>? = null,
    val detailTabList: List<Any>? = null,
    var themeConfig: ThemeConfig? = null,
    var uiConfig: UiConfig? = null,
    var dmMiniCardConfig: MiniCardConfig? = null,
    var jumpDetailUiConfig: UiConfig? = null,
    val ext_deeplink: String? = null,
    var reportParams: Map<String, String>? = null,
    val thumbnail: String? = null,
    val host: String? = null,
    val success: Boolean? = null,
    val useExpId: String? = null,
    var fromCache: Boolean = false,
    var hasAppTags: Boolean? = null,
    var hasGoldLabel: Boolean? = null,
    // 直投参数
    val dmGrantResult: DmGrantResult? = null,
    val showSourceFilePop: Boolean? = false,
    val sourceFileInfo: SourceFileInfo? = null,
    val showSafeMode: Boolean? = false,
    // 标记是否来自跳转
    var fromDetailJump: Boolean? = null,
    var hitABTest: Boolean? = null, // 是否AB实验命中
    var topBackgroundColor: String? = null,
    var sourceFileDialogStyleSuffix: String? = null,
    val showOpenScreenAd: Boolean = false,
    var supportShowGrayBtn: Boolean? = null,

    val installInfo: InstallInfo? = null,
    val appWidget: AppWidget? = null,
    val browserBundleAppInfo: BrowserBundleAppInfo? = null,
    // 浏览器合作应用权限提示
    val browserPermissionTip: String? = null,
    // 浏览器场景下应用商店/源文件广告关闭配置
    val browserAdOff: BrowserAdOff? = null
) : Parcelable, IAppDetail {
    /**
     * Returns 0, declaring no special contents such as file descriptors for this object.
     */
    override fun describeContents(): Int {
        return 0
    }

    // 是否显示安全模式相关样式
    private fun isShowPISafeModeStyle() = showSafeMode == true

    /**
     * Requires showSafeMode to be exactly true and PISafeModeHelper to report the risk-app
     * download warning as enabled. supportShowSourceFileHint uses this result to decide which hint
     * text must be present.
     */
    fun needShowPISafeModeStyle(): Boolean {
        return isShowPISafeModeStyle() && PISafeModeHelper.isSafeModelRiskAppDownloadWarnEnable()
    }

    /**
     * Both the server capability flag and the app's own gray-style check must be true. A null
     * supportShowGrayBtn or a null appInfo gives false.
     */
    fun needShowGrayBtn(): Boolean {
        return supportShowGrayBtn == true && appInfo?.isShowGrayStyleBtn() == true
    }

    /**
     * Assigns a non-null value, after which needShowGrayBtn depends only on this flag and appInfo.
     */
    fun setSupportShowGrayBtn(supportShowGrayBtn: Boolean) {
        this.supportShowGrayBtn = supportShowGrayBtn
    }

    /**
     * Mutates appInfo in place and returns this, so the call can be chained.
     */
    fun afterUpdateSubscribeState(): AppDetailV3 {
        // 从内存中同步预约状态
        appInfo?.let {
            // Only apps already in some subscribed state are refreshed. Apps at -1 or NO_SUBSCRIBE
            // are left unchanged, so a cached entry cannot mark an unsubscribed app as subscribed.
            if (it.subscribeState != -1 &&
                it.subscribeState != AppInfo.AppSubscribeState.NO_SUBSCRIBE.state
            ) {
                // The memory cache is keyed by the appId's string form. When no entry exists, the
                // parsed state is kept.
                AppInfo.getFromMemory(it.appId.toString())?.let { info ->
                    it.subscribeState = info.subscribeState
                }
            }
        }
        return this
    }

    /**
     * Comments show unless the style data explicitly sets showComment to false, so a missing grant
     * or a null flag counts as allowed. Elder mode or a TalkBack adaptation hides them regardless.
     */
    fun showComment(): Boolean {
        return dmGrantResult?.styleInfoCheck?.data?.showComment != false &&
            !ElderChecker.isElderMode() &&
            !TalkBackUtil.needAdaptTalkbackMode()
    }

    /**
     * Unlike comments, the banner needs an explicit true from the style data plus a non-empty
     * bannerPic, so a missing grant hides it.
     */
    fun showTopBanner(): Boolean {
        return (dmGrantResult?.styleInfoCheck?.data?.showBanner == true) && (!TextUtils.isEmpty(appInfo?.bannerPic))
    }

    /**
     * Same rule as the banner, with videoUrl as the required media.
     */
    fun showTopVideo(): Boolean {
        return (dmGrantResult?.styleInfoCheck?.data?.showVideo == true) && (!TextUtils.isEmpty(appInfo?.videoUrl))
    }

    /**
     * A null dmGrantResult or style check yields false, because null compared with 0 is false.
     */
    fun styleGrantSuccess(): Boolean {
        return dmGrantResult?.styleInfoCheck?.checkCode == 0
    }

    /**
     * Whenever a style check exists, its data wins even if that data is null. A present
     * styleInfoCheck with null data therefore returns null here rather than uiConfig.
     */
    fun getDisplayUiConfig(): UiConfig? {
        return if (dmGrantResult?.styleInfoCheck != null) {
            dmGrantResult.styleInfoCheck.data
        } else {
            uiConfig
        }
    }

    /**
     * Builds a fresh AppInfo from appInfo on every call. The three download and subscribe checks
     * below each call this again and return false when appInfo is null.
     */
    fun getAppInfoV1(): AppInfo? {
        return appInfo?.convertToAppInfo()
    }

    fun isDownloading(): Boolean {
        return getAppInfoV1()?.isDownloading() ?: false
    }

    fun isSubscribeApp(): Boolean {
        return getAppInfoV1()?.isSubscribeApp() ?: false
    }

    fun isDownloadingOrSubscribed(): Boolean {
        return getAppInfoV1()?.isDownloadingOrSubscribed() ?: false
    }

    /**
     * Requires showRecommend first. Only then does it check the download or subscribe state, or
     * whether the package is installed according to memory or the package manager.
     */
    fun needShowAds(): Boolean {
        return showRecommend() &&
                (
                        isDownloadingOrSubscribed() ||
                                PkgUtils.isInstalledFromMemoryOrPMS(appInfo?.packageName)
                        )
    }

    /**
     * Same as needShowAds, except the install check asks whether a version older than
     * appInfo.versionCode is installed, using 0 when versionCode is null.
     */
    fun needShowAdsWithSourceFile(): Boolean {
        return showRecommend() && (
                isDownloadingOrSubscribed() ||
                        PkgUtils.isInstalledLowerVersionFromMemoryOrPMS(appInfo?.packageName, appInfo?.versionCode ?: 0L)
                )
    }

    /**
     * A fresh response can prove tags through a non-empty appTags list, but a cached detail relies
     * only on the stored hasAppTags flag. For example, fromCache true with three appTags and
     * hasAppTags null returns false.
     */
    fun hasTags(): Boolean {
        return if (!fromCache) {
            appInfo?.appTags?.isNotEmpty() == true || hasAppTags == true
        } else {
            hasAppTags == true
        }
    }

    /**
     * Either a gold label config in appInfo or the stored flag is enough, whatever the value of
     * fromCache.
     */
    fun hasGoldLabel(): Boolean {
        return appInfo?.goldLabelConfig != null || hasGoldLabel == true
    }

    /**
     * Returns false in every case. Because the two ad checks and needAdjustLayout combine this
     * with &&, they also return false, and the ad checks never reach their PkgUtils lookups.
     */
    fun showRecommend(): Boolean {
        return false
    }

    /**
     * Delegates to appInfo, so the result is null when appInfo is null.
     */
    override val baseSourceOneTrackParams: NonNullMap<String, Any?>?
        get() = appInfo?.baseSourceOneTrackParams

    /**
     * The interface's experiment id is taken from the server's useExpId field.
     */
    override val expId: String?
        get() = useExpId

    /**
     * Immersion means appInfo carries a newDetailThemeConfig.
     */
    override fun isImmersion(): Boolean {
        return appInfo?.newDetailThemeConfig != null
    }

    /**
     * Personalization is tested first. An app with both a non-blank customDetailUrl and a
     * newDetailThemeConfig is classified as personalize, not immersion.
     */
    override val detailClassification: String get() {
        return if (isPersonalization()) "personalize" else if (isImmersion()) "immersion" else "normal"
    }

    fun getForbidDownloadDesc(): String? {
        return appInfo?.forbidDownloadDesc
    }

    /**
     * Falls back to the shared ConfigColor.themeConfig when appInfo or its newDetailThemeConfig is
     * null.
     */
    fun getNewThemeConfig(): ThemeConfig {
        return if (appInfo?.newDetailThemeConfig != null) {
            appInfo!!.newDetailThemeConfig
        } else {
            ConfigColor.themeConfig
        }
    }

    /**
     * A blank or whitespace-only customDetailUrl counts as not personalized, as does a null
     * appInfo.
     */
    fun isPersonalization(): Boolean {
        return appInfo?.customDetailUrl?.isNotBlank() ?: false
    }

    // 内部广告：ads为1且带有广告位标签
    fun isInternalAd(): Boolean {
        // With a null appInfo the ads comparison is false, and a tag id made only of spaces also
        // fails.
        return appInfo?.ads == 1 && !appInfo?.adsTagId.isNullOrBlank()
    }

    /**
     * Follows getDisplayUiConfig, so the style grant's layout overrides uiConfig whenever a style
     * check exists.
     */
    val layoutType: String?
        get() = getDisplayUiConfig()?.layoutType

    /**
     * Matches exactly the two bottom layout strings; any other layout, or null, is false.
     */
    fun isBottomButtonLayoutType(): Boolean {
        return layoutType == "bottomMultiButton" || layoutType == "bottomSingleButton"
    }

    fun isTopButtonLayoutType(): Boolean {
        return layoutType == "topMultiButton" || layoutType == "topSingleButton"
    }

    /**
     * Reads the style grant directly, so uiConfig's layout is never consulted here, unlike in the
     * two checks above.
     */
    fun isTopSingleTabMultiButtonType(): Boolean {
        return dmGrantResult?.styleInfoCheck?.data?.layoutType == "topSingleTabMultiButton"
    }

    fun supportShowCompatAlert(): Boolean {
        return supportShowCompat64bitAlert() || supportShowCompatChildForbidDownloadAlert()
    }

    /**
     * The 64-bit tip needs a non-empty tipsMessage together with the bottomMultiButton layout.
     */
    private fun supportShowCompat64bitAlert(): Boolean {
        return !appInfo?.tipsMessage.isNullOrEmpty() && layoutType == "bottomMultiButton"
    }
    /**
     * A null appInfo gives false.
     */
    fun supportShowCompatChildForbidDownloadAlert(): Boolean {
        return appInfo?.supportShowCompatChildForbidDownloadAlert() == true
    }

    /**
     * The source apk copy must be non-empty. After that, safe-mode styling needs
     * safeModeStyleHint, and otherwise appStoreCopyWriting must be non-empty. For example, a
     * present source copy with safe mode on and an empty safeModeStyleHint gives false even when
     * the store copy is set.
     */
    fun supportShowSourceFileHint(): Boolean {
        return if (!TextUtils.isEmpty(getSourceApkHint())) {
            if (needShowPISafeModeStyle()) {
                !TextUtils.isEmpty(getSafeModeStyleHint())
            } else !TextUtils.isEmpty(getNormalStyleHint())
        } else {
            false
        }
    }

    /**
     * This and the following style getters return raw grant values. Each is null whenever
     * dmGrantResult, its style check or the check's data is missing.
     */
    fun getSourceApkHint(): String? {
        return dmGrantResult?.styleInfoCheck?.data?.sourceApkCopyWriting
    }

    fun getSafeModeStyleHint(): String? {
        return dmGrantResult?.styleInfoCheck?.data?.safeModeStyleHint
    }

    fun getNormalStyleHint(): String? {
        return dmGrantResult?.styleInfoCheck?.data?.appStoreCopyWriting
    }

    /**
     * Only an explicit true in browserAdOff turns these ads off; a missing config keeps them.
     */
    fun isBrowserMarketAdOff(): Boolean {
        return browserAdOff?.market == true
    }

    fun isBrowserSourceFileAdOff(): Boolean {
        return browserAdOff?.sourceFile == true
    }

    fun getSourceApkIcon(): String? {
        return dmGrantResult?.styleInfoCheck?.data?.sourceApkIcon
    }

    fun getDetailStyle(): Int? {
        return dmGrantResult?.styleInfoCheck?.data?.detailStyle
    }

    fun getJsInterfaceConfig(): Int? {
        return dmGrantResult?.styleInfoCheck?.data?.jsInterfaceConfig
    }

    /**
     * Reads the separate autoLoadDeepLinkCheck rather than the style check, and only an explicit
     * true enables it.
     */
    fun supportAutoLoadDeepLink(): Boolean {
        return dmGrantResult?.autoLoadDeepLinkCheck?.data?.autoLoadDeepLink == true
    }

    /**
     * A null needAdjustLayout counts as yes, but the result still requires showRecommend.
     */
    fun needAdjustLayout(): Boolean {
        return dmGrantResult?.styleInfoCheck?.data?.needAdjustLayout != false && showRecommend()
    }

    override val launchSourceType: String? get() {
        var launchSourceType: String? = null
        // Produces a value only for a successful style grant (checkCode 0) on a detail not reached
        // by a jump; otherwise the result is null.
        if (dmGrantResult?.styleInfoCheck?.checkCode == 0 && fromDetailJump != true) {
            // For example, layoutType h5BottomInfo gives detail_page_v3_h5_ followed by the style
            // name from DmDetailStyle. Any other layout drops the _h5 part.
            launchSourceType = (if (layoutType == "h5BottomInfo") "detail_page_v3" + "_h5" else "detail_page_v3") +
                    "_" + DmDetailStyle.getDetailStyleAsString(getDetailStyle())
            // A null hitABTest counts as a miss, so a full value looks like detail_page_v3_ plus
            // the style name plus _miss.
            launchSourceType += if (hitABTest == true) "_hit" else "_miss"
        }
        return launchSourceType
    }

    /**
     * Writes fields in constructor order, and createFromParcel reads them back by position.
     * Adding, removing or reordering a write without the matching read misaligns every later
     * field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each nullable object is written as a 1/0 presence int, followed by the object's own
        // writeToParcel only when present.
        if (appInfo != null) {
            dest.writeInt(1)
            appInfo.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (tabs != null) {
            dest.writeInt(1)
            val _tabs = tabs
            // The element count comes before the elements, so the reader can size the list and
            // loop over it.
            dest.writeInt(_tabs.size)
            for (_item in _tabs) {
                _item.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        if (detailTabList != null) {
            dest.writeInt(1)
            val _detailTabList = detailTabList
            dest.writeInt(_detailTabList.size)
            for (_item in _detailTabList) {
                // Elements have no fixed type, so writeValue tags each one with its kind. Any
                // element type Parcel.writeValue does not support makes it throw.
                dest.writeValue(_item)
            }
        } else {
            dest.writeInt(0)
        }
        if (themeConfig != null) {
            dest.writeInt(1)
            themeConfig!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (uiConfig != null) {
            dest.writeInt(1)
            uiConfig!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (dmMiniCardConfig != null) {
            dest.writeInt(1)
            dmMiniCardConfig!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (jumpDetailUiConfig != null) {
            dest.writeInt(1)
            jumpDetailUiConfig!!.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        // Strings need no presence flag, because writeString and readString carry null themselves.
        dest.writeString(ext_deeplink)
        if (reportParams != null) {
            dest.writeInt(1)
            val _map = reportParams
            // Written as a count followed by alternating key and value strings.
            dest.writeInt(_map!!.size)
            for (_entry in reportParams!!.entries) {
                dest.writeString(_entry.key)
                dest.writeString(_entry.value)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeString(thumbnail)
        dest.writeString(host)
        // Nullable Booleans take two ints, presence then value, so null, false and true all
        // survive the round trip.
        if (success != null) {
            dest.writeInt(1)
            dest.writeInt(if (success) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(useExpId)
        // Non-null Booleans such as fromCache and showOpenScreenAd use a single 1/0 int.
        dest.writeInt(if (fromCache) 1 else 0)
        if (hasAppTags != null) {
            dest.writeInt(1)
            dest.writeInt(if (hasAppTags == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (hasGoldLabel != null) {
            dest.writeInt(1)
            dest.writeInt(if (hasGoldLabel == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (dmGrantResult != null) {
            dest.writeInt(1)
            dmGrantResult.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (showSourceFilePop != null) {
            dest.writeInt(1)
            dest.writeInt(if (showSourceFilePop == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (sourceFileInfo != null) {
            dest.writeInt(1)
            sourceFileInfo.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (showSafeMode != null) {
            dest.writeInt(1)
            dest.writeInt(if (showSafeMode == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (fromDetailJump != null) {
            dest.writeInt(1)
            dest.writeInt(if (fromDetailJump == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (hitABTest != null) {
            dest.writeInt(1)
            dest.writeInt(if (hitABTest == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(topBackgroundColor)
        dest.writeString(sourceFileDialogStyleSuffix)
        dest.writeInt(if (showOpenScreenAd) 1 else 0)
        if (supportShowGrayBtn != null) {
            dest.writeInt(1)
            dest.writeInt(if (supportShowGrayBtn == true) 1 else 0)
        } else {
            dest.writeInt(0)
        }
        if (installInfo != null) {
            dest.writeInt(1)
            installInfo.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (appWidget != null) {
            dest.writeInt(1)
            appWidget.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        if (browserBundleAppInfo != null) {
            dest.writeInt(1)
            browserBundleAppInfo.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        dest.writeString(browserPermissionTip)
        if (browserAdOff != null) {
            dest.writeInt(1)
            browserAdOff.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppDetailV3?> = object : Parcelable.Creator<AppDetailV3?> {
            // Covers the unchecked casts of the read list and map to their non-null element types.
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(source: Parcel): AppDetailV3 {
                // Constructor arguments are positional and evaluated left to right, so each read
                // below consumes the parcel in exactly the order writeToParcel wrote it.
                return AppDetailV3(
                    if (source.readInt() != 0) AppInfoV3.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) {
                        // For example, a tabs section written as 1, then 2, then two tab objects
                        // reads the presence int 1, the length 2 and then two NativeTabInfo
                        // objects.
                        val _tabsLength = source.readInt()
                        ArrayList<NativeTabInfo>(_tabsLength).apply {
                            for (_i in 0 until _tabsLength)
                                add(NativeTabInfo.CREATOR.createFromParcel(source))
                        }
                    } else {
                        null
                    },
                    if (source.readInt() != 0) {
                        val _detailTabListLength = source.readInt()
                        ArrayList<Any?>(_detailTabListLength).apply {
                            for (_i in 0 until _detailTabListLength)
                                add(source.readValue(Any::class.java.getClassLoader()))
                        } as List<Any>
                    } else {
                        null
                    },
                    if (source.readInt() != 0) ThemeConfig.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) UiConfig.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) MiniCardConfig.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) UiConfig.CREATOR.createFromParcel(source) else null,
                    source.readString(),
                    if (source.readInt() != 0) {
                        val _reportParamsLength = source.readInt()
                        // LinkedHashMap keeps pairs in the order they were written, and a repeated
                        // key keeps its last value.
                        LinkedHashMap<String?, String?>(_reportParamsLength).apply {
                            for (_i in 0 until _reportParamsLength)
                                put(source.readString(), source.readString())
                        } as Map<String, String>
                    } else {
                        null
                    },
                    source.readString(),
                    source.readString(),
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    source.readString(),
                    source.readInt() != 0,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) DmGrantResult.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) SourceFileInfo.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    source.readString(),
                    source.readString(),
                    source.readInt() != 0,
                    if (source.readInt() != 0) source.readInt() != 0 else null,
                    if (source.readInt() != 0) InstallInfo.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) AppWidget.CREATOR.createFromParcel(source) else null,
                    if (source.readInt() != 0) BrowserBundleAppInfo.CREATOR.createFromParcel(source) else null,
                    source.readString(),
                    if (source.readInt() != 0) BrowserAdOff.CREATOR.createFromParcel(source) else null,
                )
            }

            // Returns an array of nulls for the framework to fill.
            override fun newArray(size: Int): Array<AppDetailV3?> {
                return arrayOfNulls(size)
            }
        }
    }
}
