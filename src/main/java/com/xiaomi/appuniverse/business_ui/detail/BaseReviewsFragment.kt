/*
 * Base fragment for the review pages of one app. It reads the app detail from its arguments when
 * the view is created, then derives the theme, reference info and tracking refs from it.
 * onCreateView runs initImportantParams before super.onCreateView, so appDetail and appId are set
 * before anything here reads them. Each override that uses them throws
 * UninitializedPropertyAccessException if called earlier.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ColorUtils

abstract class BaseReviewsFragment : NativeFeedFragment() {
    internal lateinit var appDetail: AppDetailV3
    lateinit var appId: String

    fun getAppDetail(): AppDetailV3? {
        return appDetail.afterUpdateSubscribeState()
    }

    override fun getThemeConfig(): ThemeConfig? = appDetail.appInfo?.newDetailThemeConfig

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return pageRefInfo.refs
    }

    override fun createRefInfoOfPage(): RefInfo {
        // Needs a "refInfo" argument, otherwise the !! throws. If appInfo is null, calling
        // toString on versionCode yields the string "null", while the other transmit params pass
        // null.
        return arguments?.getParcelable<RefInfo>("refInfo")!!.apply {
            addExtraParam("appId", appId)
            addTransmitParam("appId", appId)
            addTransmitParam("packageName", appDetail.appInfo?.packageName)
            addTransmitParam("versionCode", appDetail.appInfo?.versionCode.toString())
            addTransmitParam("versionName", appDetail.appInfo?.versionName)
            addTransmitParam("subscribeState", appDetail.appInfo?.subscribeState)
        }
    }


    override fun getOneTrackRef(): String = "detail/$appId"

    /**
     * Returns the same value as getOneTrackRef, "detail/<appId>".
     */
    override fun getOneTrackSubRef(): String = oneTrackRef

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initImportantParams()
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // themeConfig comes from getThemeConfig, so the page background is set only when the app's
        // detail theme has a non-blank background color.
        themeConfig?.let {
            val backgroundColor = it.backgroundColor
            if (!backgroundColor.isNullOrBlank()) {
                val color = ColorUtils.stringToColorInt(backgroundColor)
                view?.setBackgroundColor(color)
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the store drops this fragment's ViewModels along with the view, so later
        // lookups create new instances.
        viewModelStore.clear()
    }

    private fun initImportantParams() {
        // A missing "app_detail" argument, a null appInfo or a null appId throws
        // NullPointerException here.
        appDetail = arguments?.getParcelable<AppDetailV3>("app_detail")!!
        appId = appDetail.appInfo!!.appId!!.toString()
    }

    override fun getUIConfig(): UIConfig {
        return UIConfig()
    }

}
