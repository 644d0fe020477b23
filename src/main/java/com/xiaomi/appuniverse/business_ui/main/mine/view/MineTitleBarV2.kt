/*
 * Simpler mine page top bar that sizes itself to the status bar and opens the preference screen
 * from a settings icon, with no message badge or update dot. onFinishInflate fixes the heights
 * first. initView then caches the download and settings views, which initDarkMode and
 * initListeners read, so that order must hold. onBindData only records the fragment context and
 * the MineTitleBarData, which the click tracking and getItemRefInfoInterface use later.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.MineTrackUtil
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.MineTitleBarData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.MarketPreferenceActivity
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.widget.MainDownloadView

class MineTitleBarV2(
    context: Context,
    attributeSet: AttributeSet?,
) : LinearLayout(context, attributeSet), ICompatViewContext, IBindable,
    ISimpleAnalyticInterface {
    /**
     * Comes from setNativeContext or from a changed bind; without it, settings clicks send no
     * tracking.
     */
    private var nativeContext: INativeFragmentContext<BaseFragment>? = null
    private var mineTitleBarData: MineTitleBarData? = null
    private val activityContext = getActivityContext(context, 0, 2)
    /**
     * Assigned in initView; initDarkMode and initListeners read it, so they must run after it or
     * they throw UninitializedPropertyAccessException.
     */
    private lateinit var settingView: ImageView

    private lateinit var downloadView: MainDownloadView

    // Returns null until the view has been inflated
    fun getDownloadView(): MainDownloadView? {
        return if (::downloadView.isInitialized) downloadView else null
    }

    private fun trackEvent(itemName: String) {
        // Both events fire only when a context with non-null analyticsParams is present; otherwise
        // the click goes untracked.
        nativeContext?.analyticsParams?.let { analyticsParams ->
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", itemName,
                analyticsParams)
            nativeContext?.let { dataContext ->
                MineTrackUtil.trackOneTrackClick(dataContext,
                    HashMap<String, Any?>().apply {
                        put("item_name", itemName)
                        put("card_title", "top_bar")
                    })
            }
        }
    }

    override fun setBackground(mBackground: Drawable?) {
        // A same-instance check skips the framework setter.
        if (mBackground === background) {
            return
        }
        super.setBackground(mBackground)
    }

    /**
     * The spacer height becomes the status bar height, and this bar's own height becomes the tools
     * dimension plus that, the same value getMineTitleBarHeight returns.
     */
    private fun adjustTitleBarHeight() {
        val params = findViewById<Space>(R.id.status_bar_space).layoutParams
        params.height = MarketUtils.getStatusBarHeight()
        findViewById<Space>(R.id.status_bar_space).layoutParams = params
        layoutParams.height = getMineTitleBarHeight()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        adjustTitleBarHeight()
        initView()
        initDarkMode()
        initListeners()
    }

    fun setNativeContext(iNativeContext: INativeFragmentContext<BaseFragment>) {
        this.nativeContext = iNativeContext
    }

    /**
     * Throws UninitializedPropertyAccessException if called before inflation, because downloadView
     * is lateinit.
     */
    fun setPageTag(pageTag: String) {
        downloadView.initView(pageTag)
    }

    private fun initView() {
        downloadView = findViewById(R.id.t_download_view)
        settingView = findViewById(R.id.setting_icon)
    }

    private fun initDarkMode() {
        settingView.setImageResource(
            DarkUtils.adaptDarkRes(
                R.drawable.native_mine_setting_icon_light,
                R.drawable.native_mine_setting_icon_dark
            )
        )
    }

    private fun initListeners() {
        settingView.setOnClickListener {
            activityContext.startActivity(
                Intent(
                    activityContext,
                    MarketPreferenceActivity::class.java
                )
            )
            trackEvent("openMineSetting")
        }
    }

    /**
     * Public in this class; returns the tools dimension in pixels plus the status bar height, e.g.
     * 132 + 80 = 212.
     */
    fun getMineTitleBarHeight(): Int {
        return activityContext.resources.getDimensionPixelOffset(
            R.dimen.native_mine_title_bar_tools_height
        ) + MarketUtils.getStatusBarHeight()
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        // Equal data or a bean that is not MineTitleBarData is ignored, so the stored context is
        // replaced only together with new data.
        if (data is MineTitleBarData && data != this.mineTitleBarData) {
            this.nativeContext = iNativeContext
            this.mineTitleBarData = data
        }
    }

    /**
     * Null until a MineTitleBarData has been bound.
     */
    override fun getItemRefInfoInterface(): MineTitleBarData? {
        return mineTitleBarData
    }
}
