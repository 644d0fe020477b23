/*
 * Renders the community entry as a single text view. Binding stores the GameCommunityInfo bean,
 * adds the page's app id and package name to its tracking params and shows the community name.
 * Theme adaptation ignores the theme config and always applies the shared component background and
 * a fixed color resource.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.NonNullMap

class GameCommunityView(
    context: Context,
    attributeSet: AttributeSet? = null
) : AppCompatTextView(context, attributeSet), IBindable, ISimpleAnalyticInterface {
    companion object {
        /**
         * Same string that the bean uses as item_name in its ref info.
         */
        const val COMMUNITY_ENTRY = "community_entry"
    }

    /**
     * Reading it before onBindData throws UninitializedPropertyAccessException.
     */
    private lateinit var gameCommunityInfo: GameCommunityInfo

    override fun getItemRefInfoInterface(): GameCommunityInfo {
        return gameCommunityInfo
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        setBackgroundResource(R.drawable.app_detail_component_bg_adapt_theme)
        setTextColor(ContextCompat.getColor(context, R.color.white_100_transparent))
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        val gameCommunityInfo = data as GameCommunityInfo
        this.gameCommunityInfo = gameCommunityInfo
        val refInfo = iNativeContext.pageRefInfo
        val appId = refInfo.getTransmitParam("appId")
        val packageName = refInfo.getTransmitParam("packageName")
        val eventParams = NonNullMap(hashMapOf<String, Any>())
        eventParams["item_id"] = appId
        eventParams["package_name"] = packageName
        gameCommunityInfo.itemRefInfo.addLocalOneTrackParams(eventParams)
        // Only leading whitespace is dropped, so "  Forum  " shows as "Forum  ". A null name sets
        // null text, which TextView shows as empty.
        val trimStartText = gameCommunityInfo.communityName?.trimStart()
        text = trimStartText
    }
}
