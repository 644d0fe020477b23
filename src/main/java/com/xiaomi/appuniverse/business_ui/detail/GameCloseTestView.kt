/*
 * Shows a game's closed-test banner on a detail page. After XML inflation the three text views are
 * looked up. Each bind stores the GameCloseTestInfo bean, tags its item ref info with the page's
 * app id and package name for tracking, then copies the bean's type text, end-time text and end
 * time into the views. The bean field is lateinit, so getItemRefInfoInterface and initViews work
 * only after onBindData has stored it, and onBindData needs onFinishInflate to have run first.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.NonNullMap

class GameCloseTestView(
    context: Context,
    attributeSet: AttributeSet? = null
) : ConstraintLayout(context, attributeSet), IBindable, ISimpleAnalyticInterface {

    companion object {
        const val CLOSE_TEST_BANNER = "close_test_banner"
    }

    /**
     * Set only in onBindData; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var gameCloseTestInfo: GameCloseTestInfo

    private lateinit var tvTitle: TextView
    private lateinit var tvTimeDesc: TextView
    private lateinit var tvTimeStr: TextView


    override fun getItemRefInfoInterface(): GameCloseTestInfo {
        return gameCloseTestInfo
    }

    /**
     * Views are resolved here rather than in the constructor because the child views exist only
     * once XML inflation has finished.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        tvTitle = findViewById(R.id.tv_game_title_main)
        tvTimeDesc = findViewById(R.id.tv_game_time_desc)
        tvTimeStr = findViewById(R.id.tv_game_time_str)
    }

    private fun initViews() {
        gameCloseTestInfo.run {
            tvTitle.text = typeText
            tvTimeDesc.text = endTimeText
            tvTimeStr.text = endTime
        }
    }

    override fun adaptTheme(themeConfig: ThemeConfig) {
        // The background comes from a fixed drawable, whatever the theme config holds.
        setBackgroundResource(R.drawable.app_detail_component_bg_adapt_theme)
        if (!themeConfig.textColor.isBlank()) {
            ColorUtils.stringToColorInt(themeConfig.textColor, "B3")
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Throws ClassCastException if the binder passes a bean of another type.
        gameCloseTestInfo = data as GameCloseTestInfo
        val refInfo = iNativeContext.pageRefInfo
        val appId = refInfo.getTransmitParam("appId")
        val packageName = refInfo.getTransmitParam("packageName")
        val eventParams = NonNullMap(hashMapOf<String, Any>())
        eventParams["item_id"] = appId
        eventParams["package_name"] = packageName
        // Tracking params are attached to the bean's item ref info, and getItemRefInfoInterface
        // hands out that same bean.
        gameCloseTestInfo.itemRefInfo.addLocalOneTrackParams(eventParams)
        // Runs last so the views show the bean that was just stored.
        initViews()
    }

}
