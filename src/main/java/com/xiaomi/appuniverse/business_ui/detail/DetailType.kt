/*
 * Decides which detail page style to use for a launch. getDetailType(intent, ...) runs a fixed
 * series of checks on intent extras and device modes. When a layout is needed, it reads a
 * layoutType string through getLayoutType, from the cached JSON item or the AppDetailV3 extra, and
 * maps it with getDetailType(String). Anything left unresolved falls back to the style set in
 * PageConfig. The companion also builds page title strings and holds the layoutType strings as
 * constants.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.isJsInterfaceAllowed
import com.xiaomi.appuniverse.util.preloadappdetail.PreloadAppDetailUtil
import org.json.JSONException
import org.json.JSONObject

enum class DetailType {
    NATIVE,
    H5,

    V2,

    V3,

    V4,

    CARD_BOTTOM,

    CARD_POPUP,

    PERSONALIZATION,

    FLOAT,

    SIMPLIFIED_CARD_BOTTOM,

    ONLY_SOURCE_FILE_DOWNLOAD,
    BOTTOM_WITH_SOURCE_FILE_BUTTON,
    BOTTOM_WITH_SOURCE_FILE,

    GAME_PERSONALIZATION,
    BOTTOM_WITH_BINDING_ON_SHELF_DOWNLOAD,
    BOTTOM_WITH_BINDING_OFF_SHELF_DOWNLOAD,

    EMI_WEB_VIEW,

    UNKNOWN;

    companion object {
        private const val TAG = "DetailType"

        /**
         * The cached JSON takes priority over the AppDetailV3 extra. When the cache has
         * detailInfo.uiConfig, the layout is forced to bottomSingleButton. If the cache lacks
         * either object, the parcelable's layoutType is used, and null is returned when neither
         * gives one. Malformed cache JSON is logged and yields null instead of throwing.
         */
        private fun getLayoutType(intent: Intent): String? {
            return try {
                val cacheVal = intent.getStringExtra("cacheItem")
                if (cacheVal != null) {
                    val cacheJson = JSONObject(cacheVal)
                    val detailInfo = cacheJson.optJSONObject("detailInfo")
                    if (detailInfo != null) {
                        val uiConfig = detailInfo.optJSONObject("uiConfig")
                        if (uiConfig != null) {
                            // 缓存数据统一改写为 bottomSingleButton 样式
                            uiConfig.put("layoutType", "bottomSingleButton")
                            // Writing the edited JSON back keeps later readers of cacheItem on the
                            // same layout this method returns.
                            intent.putExtra("cacheItem", cacheJson.toString())
                            return "bottomSingleButton"
                        }
                    }
                }
                intent.getParcelableExtra<AppDetailV3?>("app_detail")?.let {
                    it.layoutType
                }
            } catch (e: JSONException) {
                Log.e(TAG, "JSON format error=$e")
                null
            }
        }

        private fun isEmiWebViewDetailType(intent: Intent?): Boolean {
            return intent?.let {
                val external = ExtraParser.getBooleanFromIntent(intent, "external", false)
                val detailStyle = ExtraParser.getIntFromIntent(intent, "detailStyle", 0)
                val url = ExtraParser.getStringFromIntent(intent, "url")
                // All three must hold: external is true, detailStyle is exactly 102, and the url
                // is allowed. A null intent gives false through the == true check.
                external && detailStyle == 102 && isJsInterfaceAllowed(url)
            } == true
        }

        /**
         * 解析详情页样式。
         *
         * @return DetailType
         */
        @JvmOverloads
        fun getDetailType(
            intent: Intent? = null,
            autoDownload: Boolean? = null,
            forceFromServer: Boolean? = false
        ): DetailType {
            // Order matters. The EMI check runs first, so an EMI launch stays EMI_WEB_VIEW even
            // when hasAuthenticateFailed is set. Elder mode, TalkBack or forceFromServer force
            // UNKNOWN before any layout is read.
            if (intent != null) {
                // 检测 EMI 页面唤起
                if (isEmiWebViewDetailType(intent)) {
                    return EMI_WEB_VIEW
                }
                if (intent.getBooleanExtra("hasAuthenticateFailed", false)) {
                    return V2
                }
                if (ElderChecker.isElderMode() || TalkBackUtil.isTalkBackEnable() || forceFromServer == true) {
                    return UNKNOWN
                }
                val external = intent.getBooleanExtra("external", false)
                // There are three cases. An external launch without autoDownload always parses the
                // layout. An autoDownload launch parses it only with direct mail or preload
                // support, and otherwise drops to the PageConfig fallback. A launch that is
                // neither returns UNKNOWN when no layoutType is found.
                if (autoDownload == true || external) {
                    if (autoDownload != true || DirectMailUtil.supportDirectMail(intent) || PreloadAppDetailUtil.isPreload(intent)) {
                        val layoutType = getLayoutType(intent)
                        // A missing layout means UNKNOWN only for direct mail or preload launches.
                        // For a plain external launch, null goes to getDetailType(String) and ends
                        // at the PageConfig default.
                        return if (layoutType == null && (DirectMailUtil.supportDirectMail(intent) || PreloadAppDetailUtil.isPreload(intent))) {
                            UNKNOWN
                        } else getDetailType(layoutType)
                    }
                } else {
                    // 不直接跳商店不接受三方唤醒
                    return getDetailType(getLayoutType(intent) ?: return UNKNOWN)
                }
            }
            // Reached for a null intent, or for autoDownload launches without direct mail or
            // preload.
            return PageConfig.get().detailType
        }

        /**
         * Titles are built from itemType and layoutType, plus a suffix picked by detailStyle. For
         * example, itemType app, layoutType bottomMiniCard and style 3 without a top banner give
         * app_detail_page_bottomMiniCard_popup. A toast layout returns early and ignores the
         * style, style 102 replaces the whole title, other styles add nothing, and a null detail
         * gives detail_page.
         */
        fun getPageTitleDetailType(appDetail: AppDetailV3?, detailStyle: Int): String {
            var pageTitle = "detail_page"
            if (appDetail != null) {
                if ("toast" == appDetail.layoutType) return appDetail.appInfo?.itemType + "_" + "toast"
                pageTitle = appDetail.appInfo?.itemType + "_detail_page" + "_" + appDetail.layoutType
                when (detailStyle) {
                    2 -> pageTitle += "_half"
                    3 -> pageTitle += if (appDetail.showTopBanner()) "_popupban" else "_popup"
                    4 -> pageTitle += "_popupads"
                    5 -> pageTitle += "_floatcard"
                    102 -> pageTitle = appDetail.appInfo?.itemType + "_detail_page_emi_landing"
                }
            }
            return pageTitle
        }

        /**
         * True only when the configured default style is NATIVE.
         */
        fun isThirdPartDetailType(): Boolean {
            return PageConfig.get().detailType === NATIVE
        }

        /**
         * Several strings share a result. bottomSingleButton, topSingleButton and
         * topSingleTabMultiButton give V4, and bottomMultiButton and topMultiButton give V3. Null
         * and any unlisted string give the PageConfig default.
         */
        fun getDetailType(layoutType: String?): DetailType = when (layoutType) {
            "bottomSingleButton" -> V4

            "popupMiniCard" -> CARD_POPUP

            "floatCard" -> FLOAT

            "simplifiedBottomMinicard" -> SIMPLIFIED_CARD_BOTTOM

            "bottomCardWithSourceFile" -> {
                BOTTOM_WITH_SOURCE_FILE
            }

            "bottomMiniCard" -> CARD_BOTTOM

            "bottomMultiButton" -> V3

            "h5Immerse", H5_CUSTOM, "h5BottomInfo" -> PERSONALIZATION

            H5_GAME_PERSONALIZATION -> GAME_PERSONALIZATION

            "topSingleButton", "topSingleTabMultiButton" -> V4

            "topMultiButton" -> {
                V3
            }

            "bottomVerticalMultiButton", "bottomHorizontalMultiButton" -> {
                BOTTOM_WITH_SOURCE_FILE_BUTTON
            }

            else -> PageConfig.get().detailType
        }

        /**
         * Most branches above match string literals, so changing a constant here changes the
         * mapping only for H5_CUSTOM and H5_GAME_PERSONALIZATION.
         */
        const val CARD_POPUP_MINI = "popupMiniCard"

        /**
         * 迷你卡片样式
         */
        const val CARD_BOTTOM_MINI = "bottomMiniCard"
        const val SIMPLIFIED_BOTTOM_MINI = "simplifiedBottomMinicard"

        const val FLOAT_CARD = "floatCard"

        const val BOTTOM_SINGLE_BUTTON = "bottomSingleButton"
        const val BOTTOM_MULTI_BUTTON = "bottomMultiButton"
        const val BOTTOM_CARD_WITH_SOURCE_FILE = "bottomCardWithSourceFile"
        const val BOTTOM_HORIZONTAL_MULTI_BUTTON = "bottomHorizontalMultiButton"
        const val BOTTOM_VERTICAL_MULTI_BUTTON = "bottomVerticalMultiButton"
        const val TOP_SINGLE_BUTTON = "topSingleButton"
        const val TOP_SINGLE_TAB_MULTI_BUTTON = "topSingleTabMultiButton"
        const val TOP_MULTI_BUTTON = "topMultiButton"

        const val DIALOG_STYLE_SUFFIX_UNRECORDED = "unrecorded"

        /* -------------------------------------- H5 -------------------------------------------- */
        const val H5_CUSTOM = "h5Custom"
        const val H5_BOTTOM_INFO = "h5BottomInfo"
        const val H5_IMMERSE = "h5Immerse"
        const val H5_GAME_PERSONALIZATION = "h5GamePersonalization"

        /* -------------------------------------------------------------------------------------- */
        const val TOAST = "toast"
    }
}
