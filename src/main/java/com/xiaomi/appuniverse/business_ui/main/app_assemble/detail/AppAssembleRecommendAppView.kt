/*
 * Renders one recommended app card in an app-assemble detail list. The base vertical item view
 * binds the icon, name and action container, and this view adds trend text, a source label, a
 * title and an expandable abstract from the bean's assembleInfo. onFinishInflate must run first,
 * because it looks up the child views and wires the expand listener. onBindData then fills those
 * views, registers an AppInfo update listener and sets click handlers. Install state, read at bind
 * time and on every AppInfo update, decides whether the action container or the launch button is
 * shown.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleUtils
import com.xiaomi.appuniverse.business_ui.main.app_assemble.widget.AssembleExpandableTextView
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.JumpMarketDpUtil
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.hide
import com.xiaomi.appuniverse.util.hideIf
import com.xiaomi.appuniverse.util.show
import com.xiaomi.appuniverse.util.showIf
import org.json.JSONObject
import java.util.HashMap
import kotlin.math.min

class AppAssembleRecommendAppView(
    context: Context,
    attrs: AttributeSet? = null
) : BaseVerticalItemView(context, attrs), IBindable {
    companion object {
        const val DEFAULT_SHOW_EXPAND = true
    }

    /**
     * Horizontal space held back from the screen width when judgeAppText works out how wide the
     * name and author texts may grow together.
     */
    private var contentBorderWidth = dp2Px(94.545456f)

    private var cardDescText: AssembleExpandableTextView? = null
    private var appInfoContentView: View? = null

    // Caps the app name width so the author label keeps room on the same line
    private fun judgeAppText() {
        // Measures both texts at their current paint, and any missing view or text counts as 0
        // width.
        val displayNameWidth: Float = getDisplayNameTv()?.paint?.let { paint ->
            getDisplayNameTv()?.text?.toString()?.let { paint.measureText(it) } ?: 0f
        } ?: 0f
        val authorWidth = authorTv?.paint?.measureText(authorTv?.text?.toString() ?: "") ?: 0f

        val screenSize = ScreenUtils.getScreenSize(context)
        // If the screen size cannot be read, the width falls back to 0, so maxContentWidth becomes
        // negative.
        val screenWidth = screenSize?.getOrNull(0) ?: 0
        val maxContentWidth = screenWidth - contentBorderWidth
        val defaultAuthorWidth = dp2Px(101.818184f).toFloat()
        // The name is capped only when both texts overflow the line and the space left after the
        // name is below the default author width. Example in pixels: with maxContentWidth 800,
        // name 700, author 200 and default 280, the sum 900 is over 800 and the leftover 100 is
        // under 280. The name therefore gets 800 - min(280, 200) - gap.
        if (displayNameWidth + authorWidth > maxContentWidth && maxContentWidth - displayNameWidth < defaultAuthorWidth) {
            getDisplayNameTv()?.maxWidth = maxContentWidth - min(defaultAuthorWidth, authorWidth).toInt() - dp2Px(3.6363637f)
        }
    }

    private fun jumpDetail() {
        // If the bean cannot be serialized to JSON, no jump happens.
        val jsonObject = JSONParser.get().objectToJSON(appInfoNative)?.let { JSONObject(it) }
        jsonObject?.also {
            JumpUtils.dealWithBannerJumps(iNativeContext, it, appInfoNative.refInfo)
        }
    }

    private fun onAppInfoViewClick() {
        if (Client.useSelfDownload()) {
            jumpDetail()
        } else {
            appInfoNative.appInfo?.also {
                JumpMarketDpUtil.handleOpenMarketDp(it, 3)
            }
        }
        // The click event is sent whichever jump branch ran.
        val payload = HashMap<String, Any>().apply {
            put("click_area", "app_area")
        }
        OneTrackAnalyticUtils.trackEvent("click", payload, appInfoNative.itemRefInfo)
    }

    /**
     * Update callbacks may arrive off the main thread, so each one posts updateBtnStatus to the
     * main thread before it touches views.
     */
    private val updateListener = object : AppInfo.AppInfoUpdateListener {
        override fun onContentUpdate(newAppInfo: AppInfo) {
            MarketApp.runOnMainThread {
                updateBtnStatus()
            }
        }

        override fun onStatusUpdate(newAppInfo: AppInfo) {
            MarketApp.runOnMainThread {
                updateBtnStatus()
            }
        }
    }

    /**
     * Set by the owner of this view. It receives the new expand state only for changes reported
     * with isSet false, and it is always passed false as its second argument.
     */
    var onDescExpandTrack: ((expand: Boolean, isSet: Boolean) -> Unit)? = null

    private fun onDescExpandChange(isExpand: Boolean, isSet: Boolean) {
        if (!isSet) {
            onDescExpandTrack?.invoke(isExpand, false)
        }
    }

    private var createTimeText: TextView? = null
    private var authorTv: TextView? = null
    private var titleText: TextView? = null
    private var launchBtn: View? = null
    private fun updateBtnStatus() {
        // Bails out until both lazy members exist and while the hosting activity is inactive, so
        // early or late update callbacks do nothing.
        if (!isActionContainerInit() || !isAppInfoNativeInit()) return
        if(!ActivityMonitor.isActive(context)) return
        val packageName = appInfoNative.appInfo?.packageName ?: return
        val isInstalled = LocalAppManager.getManager().isInstalled(packageName)
        // An installed package hides the action container and shows the launch button, and a
        // package that is not installed does the reverse.
        getActionContainer().hideIf(isInstalled)
        launchBtn?.showIf(isInstalled)
    }

    override fun getAppIconSize(): Int {
        return dp2Px(43.636364f)
    }

    override fun getAppIconRadius(): Int {
        return dp2Px(8f)
    }

    override fun isNeedShowExtraInfo(): Boolean {
        return false
    }

    fun isShowDescHintBtn(): Boolean {
        return cardDescText?.isShowHintBtn() ?: false
    }

    override fun onBindData(
        nativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        index: Int
    ) {
        Trace.beginSection("AppAssembleRecommendView.onBindData")
        super.onBindData(nativeContext, data, index)

        // The base bind must have set appInfoNative. Without it, nothing below runs.
        if (!isAppInfoNativeInit()) return
        updateBtnStatus()
        appInfoNative.appInfo?.addUpdateListener(
            updateListener,
            true
        )

        val assembleInfo = appInfoNative.assembleInfo
        if (assembleInfo != null) {
            createTimeText?.also {
                it.setTextOrGone(assembleInfo.trend)
            }

            // Clears any cap judgeAppText set for a previously bound item, so the name is measured
            // again from full width.
            getDisplayNameTv()?.maxWidth = Int.MAX_VALUE
            if (assembleInfo.source.isNullOrEmpty()) {
                authorTv?.hide()
            } else {
                authorTv?.show()
                authorTv?.text = "@${assembleInfo.source}"
                // Runs only after the author text is set, because judgeAppText measures that text.
                judgeAppText()
            }
            titleText?.setTextOrGone(assembleInfo.title)

            cardDescText?.also {
                it.showIf(!assembleInfo.appAbstract.isNullOrEmpty())
            }

            assembleInfo.appAbstract?.also {
                if (it.isNotEmpty()) {
                    cardDescText?.updateForRecyclerView(it, dp2Px(349.0909f), 1)
                }
            }

            // The click handler captures this bind's assembleInfo, so it is replaced on every
            // bind.
            launchBtn?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    AppAssembleUtils.jumpThreePartyAppDp(context, assembleInfo.packageName, assembleInfo.dp, { isOpen, isAuto ->
                        val refInfo = appInfoNative.itemRefInfo.apply {
                            addExtraParam("outerTraceId", appInfoNative.appInfo?.outerTraceId)
                        }
                        appInfoNative.appInfo?.apply {
                            packageName?.let {
                                AppActiveStatService.recordAppLaunch(it, refInfo)
                            }
                        }
                        DownloadButtonTrackUtils.DownloadTrack.onClickOpenTrack(refInfo, appInfoNative.appInfo, isOpen, isAuto)
                    })
                }
            })
        }
        // The icon and the display name share one handler, so both go through the same jump and
        // tracking path.
        appIconIv?.setOnClickListener {
            onAppInfoViewClick()
        }
        getDisplayNameTv()?.setOnClickListener{
            onAppInfoViewClick()
        }
        setBackgroundColor(resources.getColor(R.color.white_0_transparent))
        this.contentView.setBackgroundColor(resources.getColor(R.color.white_0_transparent))
        // Clears any touch listener on contentView, so touches on it are no longer handled by a
        // listener.
        this.contentView.setOnTouchListener(null)
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        createTimeText = findViewById(R.id.create_time_text)
        authorTv = findViewById(R.id.author_text)
        cardDescText = findViewById(R.id.card_desc_text)
        titleText = findViewById(R.id.title_text)
        appInfoContentView = findViewById(R.id.app_info_content_view)
        launchBtn = findViewById(R.id.launch_btn)

        // Registered once here rather than at bind time, so the same listener serves every item
        // later bound to this view.
        cardDescText?.setExpandListener(object : AssembleExpandableTextView.OnExpandListener {
            override fun onExpand(view: AssembleExpandableTextView, isSet: Boolean) {
                onDescExpandChange(true, isSet)
            }

            override fun onShrink(view: AssembleExpandableTextView, isSet: Boolean) {
                onDescExpandChange(false, isSet)
            }
        })
    }

    /**
     * Hides the app info area while a drag is in progress, and onStopDrag shows it again.
     */
    fun onStartDrag() {
        appInfoContentView?.visibility = View.GONE
    }

    fun onStopDrag() {
        appInfoContentView?.visibility = View.VISIBLE
    }
}
