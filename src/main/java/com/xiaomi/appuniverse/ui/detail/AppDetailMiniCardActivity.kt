/*
 * Shows an app's detail as a translucent mini card over whatever launched it. initParams builds a
 * ViewControl from the launch extras, and the backdrop tap handler later asks it whether outside
 * taps may dismiss the card. The close button and the backdrop both store an exit_type on refInfo
 * before calling onBackPressed, so the exit reason is set before the page leaves.
 * adjustContentLayout runs once in initView and again on every configuration change, switching the
 * status-bar spacer and the card's centering between portrait and landscape. Only CARD_POPUP
 * details are placed into fl_content; any other type goes to startDowngradeDetailActivity.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.anotations.IntentFlag
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.ui.minicard.ViewControl
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.MarketUtils

@PageSettings(
    pageTag = "minicard",
    swipeBackSupported = false,
    overrideBackAnim = false,
    needFinishAsTaskRoot = true,
    needShowSplash = false,
    needCheckUpdate = false
)
@IntentFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
class AppDetailMiniCardActivity : BaseDetailActivity() {

    /**
     * Stays null until initParams runs, which is why the backdrop listener checks it before use.
     */
    private var viewControl: ViewControl? = null

    lateinit var flContent: FrameLayout
    var hasTryAutoDownload = false

    /**
     * The ViewControl reads the same extras bundle that the base class returns, so the card's
     * dismiss behaviour follows the launch parameters.
     */
    override fun initParams(): Bundle {
        val extras = super.initParams()
        viewControl = ViewControl(extras)
        return extras
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_app_detail_minicard
    }

    override fun initView() {
        super.initView()
        // Sets the layout for the starting orientation; onConfigurationChanged repeats this after
        // each rotation.
        adjustContentLayout()
        flContent = findViewById(R.id.fl_content)
        val btnClose = findViewById<ImageView>(R.id.btnClose)
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Counted as a "miniCard" click with miniCardAction=closeMiniCard, then exit_type
                // "close" is recorded so it is already present when onBackPressed runs.
                AnalyticsUtils.trackEvent(
                    "COUNT_ONLY_CLICK",
                    "miniCard",
                    analyticsParams.addExt("miniCardAction", "closeMiniCard")
                )
                refInfo?.addTransmitParam(
                    "exit_type",
                    "close"
                )
                onBackPressed()
            }
        })
        val background = findViewById<View>(R.id.background)
        background.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Backdrop taps close the card only when a ViewControl exists and allows
                // cancel-outside; otherwise the tap does nothing.
                if (viewControl != null && viewControl!!.isCancelOutside()) {
                    refInfo?.addTransmitParam(
                        "exit_type",
                        "translucent_area"
                    )
                    onBackPressed()
                }
            }
        })
    }

    override fun getEntranceType(): String {
        return "minicard"
    }

    fun getActivityViewControl(): ViewControl? {
        return viewControl
    }

    /**
     * True only when every condition holds: the launch is external, detailStyle is 4,
     * startDownload is true, either ignoreCancelType is 2 or the client config flag is on, and
     * elder mode is off. For example, ignoreCancelType 1 with the config flag off gives false even
     * if all the other conditions hold.
     */
    val isMiniCardAutoDownloadIgnoreCancel: Boolean
        get() {
            val ignoreCancel =
                ExtraParser.getIntFromIntent(intent, "ignoreCancelType", 0) == 2
            val detailStyle = ExtraParser.getIntFromIntent(intent, "detailStyle", 0)
            return (isFromExternal
                    && detailStyle == 4
                    && ExtraParser.getBooleanFromIntent(intent, "startDownload", false)
                    && (ignoreCancel || ClientConfig.get().enableDirectMiniCardIgnoreCancel)
                    && !ElderChecker.isElderMode())
        }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustContentLayout()
    }

    /**
     * Portrait hides the spacer; landscape shows it at the status bar height plus 10dp. The cast
     * requires viewStatusBar to sit inside a LinearLayout.
     */
    private fun adjustContentLayout() {
        if (DeviceUtils.isScreenOrientationPortrait()) {
            val statusBar = findViewById<View>(R.id.viewStatusBar)
            statusBar.visibility = View.GONE
        } else {
            val statusBar = findViewById<View>(R.id.viewStatusBar)
            val lp = statusBar.layoutParams as LinearLayout.LayoutParams
            lp.height = MarketUtils.getStatusBarHeight() + 10f.dp2Px()
            statusBar.layoutParams = lp
            statusBar.setVisibility(View.VISIBLE)
        }
        val rlContent = findViewById<RelativeLayout>(R.id.rlContent)
        val lpView = rlContent.layoutParams as RelativeLayout.LayoutParams
        // Rules added with addRule stay on the same params object across calls, so landscape must
        // remove CENTER_IN_PARENT left over from portrait, keeping only horizontal centering.
        if (DeviceUtils.isScreenOrientationPortrait()) {
            lpView.addRule(RelativeLayout.CENTER_IN_PARENT)
        } else {
            lpView.removeRule(RelativeLayout.CENTER_IN_PARENT)
            lpView.addRule(RelativeLayout.CENTER_HORIZONTAL)
        }
        // Reassigning the params makes the view lay itself out again with the changed rules.
        rlContent.layoutParams = lpView
    }

    override fun getFragmentContentId(): Int {
        return R.id.fl_content
    }

    /**
     * Only the card-popup layout fits in the mini card; every other detail type is opened in
     * another activity instead.
     */
    override fun showDetailFragment(detailType: DetailType, appDetail: AppDetailV3) {
        when (detailType) {
            DetailType.CARD_POPUP -> commitFragment(
                supportFragmentManager, getDetailFragment(
                    detailType, appDetail
                )
            )

            else -> startDowngradeDetailActivity()
        }
    }

    override fun needBackDirectly(): Boolean {
        return true
    }

    override fun needCheckAppPrivacy(): Boolean {
        return false
    }

    /**
     * The light or dark translucent style is chosen before super.onCreate, so the theme is already
     * set when views are inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        DarkUtils.adaptDarkTheme(
            this,
            R.style.Phone_Theme_NoTitle_Translucent,
            R.style.Phone_Theme_NoTitle_Dark_Translucent
        )
        super.onCreate(savedInstanceState)
    }
}
