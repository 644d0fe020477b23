/*
 * A top bar for an H5-style app detail page that shows the app's icon and title and provides a
 * back button. The layout is inflated when the view is constructed. The back click listener is
 * attached in onFinishInflate. bindData stores the fragment context and detail, tints the back
 * icon, and fills icon and title only when appInfo is non-null. Back taps do nothing until
 * bindData has supplied the context.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.widget.MarketImageView

class AppDetailTopBarH5(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * Assigned in bindData and read by displayAppInfo for the icon, so it must be set before that
     * call.
     */
    private lateinit var appDetail: AppDetailV3

    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    init {
        LayoutInflater.from(context).inflate(R.layout.detail_h5_topbar, this)
    }

    private fun backPressed() {
        findViewById<FrameLayout>(R.id.topBarBackLayout).setOnClickListener {
            // The back button may be tapped before bindData() supplied the context
            if (!this::iNativeContext.isInitialized) {
                return@setOnClickListener
            }
            // Records the exit type on the page reference before navigating back, so it is
            // attached while the page is still active.
            iNativeContext.pageRefInfo.addTransmitParam("exit_type", "top_back")
            // If the fragment has no activity, the safe call skips the back action silently.
            iNativeContext.uiContext.activity?.onBackPressed()
        }
    }

    private fun displayAppInfo(appInfo: AppInfoV3) {
        // The icon is drawn from the stored appDetail rather than the appInfo argument, so
        // bindData assigns appDetail before calling this.
        AppDetailUtils.displayAppIcon(
            context,
            findViewById(R.id.appTitleIcon),
            appDetail,
            dp2Px(29.09f),
            dp2Px(4.36f)
        )
        findViewById<TextView>(R.id.appTitle).run {
            // The display name goes through HTML-style conversion instead of being set as plain
            // text.
            text = TextUtils.getHtmlStyleText(appInfo.displayName)
        }
    }

    fun bindData(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3) {
        this.iNativeContext = iNativeContext
        this.appDetail = appDetail
        initView()

        appDetail.appInfo?.run {
            displayAppInfo(this)
        }
    }

    fun initView(){
        // The back icon's tint depends on whether dark mode is enabled, and the filter is
        // reapplied on each bindData call.
        val color = if(Client.isEnableDarkMode()) ColorUtils.stringToColorInt("D9FFFFFF") else ColorUtils.stringToColorInt("#000000")
        findViewById<MarketImageView>(R.id.topBarBackIv).setColorFilter(color)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        backPressed()
    }
}
