/*
 * Binds a SearchResultModules bean into a search-result row that has a main title, a subtitle, an
 * icon and a clickable container. onFinishInflate must run first: it finds the four child views
 * for the lateinit fields and sets dark or light colors. onBindData then stores the bean and fills
 * the text, the image and the click handler. The titles and the fallback icon are chosen by the
 * bean's type string. A click opens a link through MarketUtils.startSecurityCenter and then sends
 * two analytics events.
 */
package com.xiaomi.appuniverse.common.component.search_result

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.SearchResultModules
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.SizeUnit
import com.xiaomi.appuniverse.util.UriUtils

/**
 * 搜索结果页面 模块view
 *
 * @see SearchResultModules
 */
class NativeSearchResultModuleView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), IBindable,
    ISimpleAnalyticInterface {
    /**
     * Holds the last bound bean, and is null when the bound data was not a SearchResultModules;
     * getItemRefInfoInterface returns it for analytics.
     */
    private var module: SearchResultModules? = null
    /**
     * These lateinit views are assigned only in onFinishInflate, so binding before inflation
     * finishes throws UninitializedPropertyAccessException.
     */
    private lateinit var mainTitle: TextView
    private lateinit var subTitle: TextView
    private lateinit var icon: ImageView
    private lateinit var moduleView: RelativeLayout
    private fun bindImageView(toolBean: SearchResultModules) {
        // The network thumbnail is used only when the bean reports its bannerPic as valid;
        // otherwise a bundled drawable is picked by type.
        if (toolBean.checkBannerPicValid()) {
            //直接读取Thumbnail图片地址：
            val imageUrl = UriUtils.getImageUrl(
                toolBean.thumbnailHost, toolBean
                    .bannerPic, -1, -1, 100
            )
            GlideUtil.load(
                AppGlobals.getContext(), icon,
                imageUrl, -1, -1
            )
        } else {
            //加载客户端预置图片
            setDefaultImage(toolBean.type)
        }
    }

    private fun bindTextView(module: SearchResultModules) {
        // A null or empty title leaves the TextView's current text in place instead of clearing
        // it.
        getTitleText(module)?.let {
            if (it.isNotEmpty()) {
                mainTitle.text = it
            }
        }
        getTitleText(module, isSubTitle = true)?.let {
            if (it.isNotEmpty()) {
                subTitle.text = it
            }
        }
    }

    private fun bindModuleViewClick(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        module: SearchResultModules
    ) {
        // Each bind replaces the listener, so a click uses the module and context from the latest
        // bind.
        setOnClickListener {
            val url = when {
                // link2 wins only if MarketUtils accepts it as a security-center URL; otherwise
                // link is used, even if it is null.
                MarketUtils.securityCenterUrlIsValid(module.link2) -> {
                    module.link2
                }
                else -> {
                    module.link
                }
            }
            // With no usable URL the click does nothing, and no analytics event is sent either.
            if (!url.isNullOrEmpty()) {
                MarketUtils.startSecurityCenter(iNativeContext.uiContext.context, url, module.moudleTitle)
                trackModuleViewClickEvent(iNativeContext, module)
            }
        }
    }

    /**
     * 返回title
     */
    private fun getTitleText(resultModule: SearchResultModules, isSubTitle: Boolean = false): String? {
        // A non-empty type always goes to the localized table; an unknown type there yields null,
        // and the bean's own titles are not used. Only a null or empty type falls back to
        // moudleTitle or moudleSubTitle.
        resultModule.type?.let {
            if (it.isNotEmpty()) {
                return getLocalMultilingual(it, isSubTitle)
            } else if (isSubTitle) {
                return resultModule.moudleSubTitle
            } else {
                return resultModule.moudleTitle
            }
        } ?: let {
            if (isSubTitle) {
                return resultModule.moudleSubTitle
            } else {
                return resultModule.moudleTitle
            }
        }

    }

    /**
     * 获取本地化字符串
     */
    private fun getLocalMultilingual(moduleType: String, isSubTitle: Boolean = false): String? {
        // Each known type maps to a title/subtitle string pair, except trashCleaner, whose
        // subtitle is computed live from storage usage.
        return when (moduleType) {
            "wechatCleaner" -> {
                AppGlobals.getString(
                    if (isSubTitle) R.string.native_search_result_clean_wechat_pic else R.string.native_search_result_clean_wechat
                )
            }
            "memoryCleaner" -> {
                AppGlobals.getString(
                    if (isSubTitle) R.string.native_search_result_clean_memory else R.string.native_search_result_clean_speed
                )
            }
            "trashCleaner" -> {
                if (isSubTitle) {
                    getUseSpaceData()
                } else {
                    AppGlobals.getString(R.string.mine_phone_gar_clear)
                }
            }
            "QQCleaner" -> {
                AppGlobals.getString(
                    if (isSubTitle) R.string.native_search_result_clean_qq_largespace else R.string.native_search_result_clean_qq
                )
            }
            else -> null
        }
    }

    /**
     * 获取本地存储已使用空间的百分比文案；
     * 无法计算时返回"很干净"的文案
     */
    private fun getUseSpaceData(): String {
        // The used percentage is (total - available) * 100 / total; for example, total 200 and
        // available 50 give used 150, and 15000 / 200 = 75.
        val totalSpace = SizeUnit.getTotalMemorySpace()
        val availableSpace = SizeUnit.getAvailableSpace()
        val globalSystemSpace = totalSpace - availableSpace
        // When total is not positive or nothing is used (available >= total), the whole method
        // returns the "very clean" string early from inside this expression.
        val globalUseSpace = if (totalSpace > 0 && globalSystemSpace * 100 > 0) {
            //展示已使用的百分比，向下取整
            globalSystemSpace * 100 / totalSpace
        } else {
            return AppGlobals.getString(R.string.native_search_result_clean_very_clean)
        }
        // The resource format string receives the computed percentage as its only argument.
        return String.format(
            AppGlobals.getString(
                R.string
                    .native_search_result_clean_largespace
            ), globalUseSpace
        )
    }

    /**
     * 网络图片无效时，显示预置图片
     */
    private fun setDefaultImage(type: String?) {
        // -1 marks an unknown or null type, which leaves the icon unchanged.
        val res = when (type) {
            "wechatCleaner" -> {
                R.drawable.native_search_result_tool_clean_wechat
            }
            "memoryCleaner" -> {
                R.drawable.native_search_result_tool_clean_optimize
            }
            "trashCleaner" -> {
                R.drawable.native_search_result_tool_clean_rubbish
            }
            "QQCleaner" -> {
                R.drawable.native_search_result_tool_clean_qq
            }
            else -> -1
        }
        // The drawable is applied as the ImageView's background, not its image source.
        if (res != -1) icon.setBackgroundResource(res)
    }

    /**
     * The two reports are independent: the native ad click needs non-null item params and is
     * merged with the fragment's analyticsParams; the OneTrack "click" event needs its own
     * non-null params.
     */
    private fun trackModuleViewClickEvent(iNativeContext: INativeFragmentContext<BaseFragment>, data: SearchResultModules){
        // analytic
        val itemRefInfo = data.itemRefInfo
        val analyticParams: AnalyticParams? =
            NativeAnalyticUtils.createItemParams(itemRefInfo)
        analyticParams?.let {
            NativeAnalyticUtils.trackNativeAdClickEvent(iNativeContext.analyticsParams, it)
        }
        OneTrackAnalyticUtils.createOneTrackParams(itemRefInfo)?.let {
            OneTrackAnalyticUtils.trackEvent("click", it)
        }
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface? {
        return module
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // The safe cast turns data of another type into null, so nothing is rebound and the views
        // keep their earlier content.
        module = data as? SearchResultModules
        module?.let {
            bindTextView(it)
            bindImageView(it)
            bindModuleViewClick(iNativeContext, it)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mainTitle = findViewById(R.id.mainTitle)
        subTitle = findViewById(R.id.subTitle)
        icon = findViewById(R.id.icon)
        moduleView = findViewById(R.id.module_view)
        // Dark mode is checked once at inflation; later binds do not update these colors or the
        // background.
        if (Client.isEnableDarkMode()) {
            mainTitle.setTextColor(AppGlobals.getContext().getColor(R.color.white))
            subTitle.setTextColor(AppGlobals.getContext().getColor(R.color.white_50_transparent))
            moduleView.setBackgroundResource(R.drawable.native_search_result_query_view_dark_bg)
        } else {
            mainTitle.setTextColor(AppGlobals.getContext().getColor(R.color.black))
            subTitle.setTextColor(AppGlobals.getContext().getColor(R.color.text_color_black_50))
            moduleView.setBackgroundResource(R.drawable.native_search_result_query_view_white_bg)
        }
    }

}
