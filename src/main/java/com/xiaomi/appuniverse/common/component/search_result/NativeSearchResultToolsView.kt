/*
 * Binds a SearchResultToolBean into a search-result tool entry with one title and an icon. The
 * order is the same as in the module view: onFinishInflate finds the views and sets the title
 * color, and then onBindData stores the bean and sets the title, the icon and the click handler.
 * The title comes from a localized string chosen by the bean's type, or from toolTitle when the
 * type is null or empty. A click opens the preferred link and sends the analytics click events.
 */
package com.xiaomi.appuniverse.common.component.search_result

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.SearchResultToolBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.UriUtils

/**
 * 搜索结果页面 工具view
 *
 * @see SearchResultToolBean
 */
class NativeSearchResultToolsView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), IBindable,
    ISimpleAnalyticInterface {
    /**
     * The bean from the last bind, or null if the data had another type; getItemRefInfoInterface
     * exposes it for analytics.
     */
    private var toolBean: SearchResultToolBean? = null
    /**
     * Assigned in onFinishInflate; using it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var title: TextView
    private lateinit var icon: ImageView

    private fun bindImageView(toolBean: SearchResultToolBean) {
        // A valid bannerPic loads the network thumbnail; otherwise a bundled drawable is chosen
        // from the four known tool types.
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

    private fun bindTextView(module: SearchResultToolBean) {
        // A null or empty title keeps the text the view already shows.
        getTitle(module)?.let {
            if (it.isNotEmpty()) {
                title.text = it
            }
        }
    }

    private fun bindToolsViewClick(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        toolBean: SearchResultToolBean
    ) {
        setOnClickListener {
            val url = when {
                // link2 is used only if MarketUtils validates it as a security-center URL;
                // otherwise link is used.
                MarketUtils.securityCenterUrlIsValid(toolBean.link2) -> {
                    toolBean.link2
                }
                else -> {
                    toolBean.link
                }
            }
            // An empty or null URL makes the click a no-op, and tracking is skipped too.
            if (!url.isNullOrEmpty()) {
                MarketUtils.startSecurityCenter(iNativeContext.uiContext.context, url, toolBean.toolTitle)
                trackToolsViewClickEvent(iNativeContext, toolBean)
            }
        }
    }

    private fun getTitle(toolBean: SearchResultToolBean?): String? {
        // toolBean is nullable here, so a null bean returns null. A non-empty but unknown type
        // also returns null rather than toolTitle.
        toolBean?.type?.let {
            if (it.isNotEmpty()) {
                return getLocalMultilingual(it)
            } else {
                return toolBean.toolTitle
            }
        } ?: let {
            return toolBean?.toolTitle
        }
    }

    /**
     * 获取本地化字符串
     */
    private fun getLocalMultilingual(moduleType: String): String? {
        // These four types have only a single title string each, with no subtitle.
        return when (moduleType) {
            "appDataCleaner" -> {
                AppGlobals.getString(
                    R.string.native_search_result_clean_app_data
                )
            }
            "largeFileCleaner" -> {
                AppGlobals.getString(
                    R.string.native_search_result_clean_big_files
                )
            }
            "videoCleaner" -> {
                AppGlobals.getString(
                    R.string.native_search_result_clean_vedio
                )
            }
            "packageCleaner" -> {
                AppGlobals.getString(
                    R.string.native_search_result_clean_package
                )
            }
            else -> null
        }
    }

    /**
     * 网络图片无效时，显示预置图片
     */
    private fun setDefaultImage(type: String?) {
        // -1 stands for an unknown type and leaves the icon as it was.
        val res = when (type) {
            "appDataCleaner" -> {
                R.drawable.native_search_result_tool_clean_app
            }
            "largeFileCleaner" -> {
                R.drawable.native_search_result_tool_clean_file
            }
            "videoCleaner" -> {
                R.drawable.native_search_result_tool_clean_vedio
            }
            "packageCleaner" -> {
                R.drawable.native_search_result_tool_clean_apk
            }
            else -> -1
        }
        // The drawable is set as the ImageView's background.
        if (res != -1) icon.setBackgroundResource(res)
    }

    /**
     * The native ad click and the OneTrack "click" event are sent separately, each only when its
     * params builder returns non-null.
     */
    private fun trackToolsViewClickEvent(iNativeContext: INativeFragmentContext<BaseFragment>, data: SearchResultToolBean){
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
        return toolBean
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // A failed cast sets toolBean to null and skips all binding.
        toolBean = data as? SearchResultToolBean
        toolBean?.let {
            bindTextView(it)
            bindImageView(it)
            bindToolsViewClick(iNativeContext, it)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The title view is looked up by an id from the com.youth.banner resource class, not from
        // the app's own R.
        title = findViewById(com.youth.banner.R.id.title)
        icon = findViewById(R.id.icon)
        // The theme color is fixed at inflation and is not rechecked on later binds.
        if (Client.isEnableDarkMode()) {
            title.setTextColor(AppGlobals.getContext().getColor(R.color.white_80_transparent))
        } else {
            title.setTextColor(AppGlobals.getContext().getColor(R.color.black_80_transparent))
        }
    }
}
