package com.xiaomi.appuniverse.common.component.base

import android.view.View
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Log

interface INativeFragmentContext<T : BaseFragment> {
    val UIContext: T
    val pageRefInfo: RefInfo
    val oneTrackRefs: String get() = pageRefInfo.refs

    /**
     * The default ignores both arguments and returns null. Implementers override this to supply a
     * config.
     */
    fun getActionContainerConfig(itemView: View, actionContainerConfig: ActionContainerConfig?): ActionContainerConfig? {
        return null
    }

    val oneTrackRef: String get() = pageRefInfo.ref

    val oneTrackSubRef: String get() = pageRefInfo.ref

    /**
     * 返回混广分析所需要的参数，用于不同页面之间的区分
     */
    val analyticsParams: AnalyticParams?

    fun needAdjustPrivacyTitle(): Boolean = true

    val imageHost: String?
        get() = pageRefInfo.getTransmitParam("host")

    val emptyResult: String?
        get() = pageRefInfo.getTransmitParam("emptyResult")

    /**
     * The "sid" transmit param wins; the extra param is read only when the transmit param is
     * absent.
     */
    val sid: String?
        get() {
            val paramSid = pageRefInfo.getTransmitParam("sid")
            return paramSid ?: pageRefInfo.getExtraParam("sid")
        }

    val isUseCache: Boolean?
        get() {
            // Returns null when "useCache" is absent. Any other value gives true only for "true"
            // (ignoring case) and false otherwise.
            val useCache = pageRefInfo.getTransmitParam("useCache") ?: return null
            return try {
                useCache.toBoolean()
            } catch (e: NumberFormatException) {
                Log.e("KtExtension", "toBooleanWithSafe catch exception= $e")
                null
            }
        }


    fun needTrackBIEvent(): Boolean =true

    val thumbnail: String? get() = pageRefInfo.getTransmitParam("thumbnail")

    fun notifyExposeEvent()

    val supportSearchMarket: String? get() = pageRefInfo.getTransmitParam("supportMarketList")

    val themeConfig: ThemeConfig? get() = null
}
