/*
 * Top bar of the mine page that sizes itself to the status bar, shows a settings icon that can
 * carry an update dot, and shows a message badge from bound data. Setup runs in onFinishInflate:
 * the heights are fixed, the download view is looked up, the dark-mode icon is set and the
 * settings click handler is attached, so setPageTag and setSettingDot work only after inflation.
 * onBindData takes MineTitleBarData and keeps it with the fragment context that the click tracking
 * uses later. getItemRefInfoInterface returns that data. The feedback count from each new bind is
 * also saved to preferences under PREF_FEEDBACK_COUNT.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdateManager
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
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.widget.MainDownloadView
import com.xiaomi.appuniverse.widget.NumberTextView

class MineTitleBar(context: Context, attributeSet: AttributeSet?) : LinearLayout(context, attributeSet), ICompatViewContext,
    IBindable, ISimpleAnalyticInterface {
    /**
     * Set by setNativeContext or by a changed bind; while it is null, the settings icon still
     * opens the preference screen but sends no tracking events.
     */
    private var nativeContext: INativeFragmentContext<BaseFragment>? = null
    /**
     * Last bound data; onBindData compares the incoming data against it with equals so that it
     * skips rebinding the same content.
     */
    private var mineTitleBarData: MineTitleBarData? = null
    private val activityContext = getActivityContext(context, 0, 2)

    private lateinit var downloadView: MainDownloadView

    // Returns null until the view has been inflated
    fun getDownloadView(): MainDownloadView? {
        return if (::downloadView.isInitialized) downloadView else null
    }

    fun setNativeContext(iNativeContext: INativeFragmentContext<BaseFragment>) {
        this.nativeContext = iNativeContext
    }

    /**
     * Reads the lateinit downloadView, so calling this before onFinishInflate throws
     * UninitializedPropertyAccessException.
     */
    fun setPageTag(pageTag: String) {
        downloadView.initView(pageTag)
    }

    /**
     * Sends both the count-only click event and the OneTrack click tagged with card_title top_bar.
     * Both are skipped together when the context or its analyticsParams is null.
     */
    private fun trackEvent(itemName: String) {
        val analyticsParams = nativeContext?.analyticsParams
        analyticsParams?.let {
            AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", itemName, it)
            nativeContext?.let {
                MineTrackUtil.trackOneTrackClick(it, HashMap<String,Any?>().apply {
                    put("item_name",itemName);
                    put("card_title","top_bar");
                })
            }
        }
    }

    override fun setBackground(mBackground: Drawable?) {
        // Identity check: passing the same Drawable instance again returns early without calling
        // the framework setter.
        if (mBackground === background) {
            return
        }

        super.setBackground(mBackground)
    }

    /**
     * Makes the spacer exactly as tall as the status bar and the whole bar the tools height plus
     * that, so the tools row sits below the status bar. Reassigning layoutParams makes the spacer
     * request a new layout; changing only the height field would not.
     */
    private fun adjustTitleBarHeight() {
        val backBg = findViewById<Space>(R.id.status_bar_space)
        val params = backBg.layoutParams
        params.height = MarketUtils.getStatusBarHeight()
        findViewById<Space>(R.id.status_bar_space).layoutParams = params
        layoutParams.height = getMineTitleBarHeight()
    }

    /**
     * True only when SelfUpdateManager holds update info and DownloadInstallInfo has no record for
     * that package, so an existing download or install record hides the dot.
     */
    private fun shouldShowSettingDot(): Boolean {
        val selfUpdateApp = SelfUpdateManager.selfUpdateAppInfo
        if (selfUpdateApp != null) {
            if (DownloadInstallInfo.get(selfUpdateApp.packageName) == null) {
                return true
            }
        }
        return false
    }

    /**
     * Public and looks views up by id, so it must be called after inflation. The dot drawable is
     * picked for light or dark mode each time the dot is shown.
     */
    fun setSettingDot() {
        val settingDot = findViewById<ImageView>(R.id.setting_dot)
        if (shouldShowSettingDot()) {
            settingDot.setImageResource(DarkUtils.adaptDarkRes(R.drawable.action_badge_oval_small_bg,
                R.drawable.action_badge_oval_small_bg_dark))
            settingDot.visibility = View.VISIBLE
        } else {
            settingDot.visibility = View.GONE
        }
    }

    /**
     * downloadView is assigned here, so getDownloadView returns null and setPageTag throws until
     * this has run.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        adjustTitleBarHeight()
        downloadView = findViewById(R.id.t_download_view)
        initDarkMode()
        initListeners()
    }

    private fun initDarkMode() {
        val settingView = findViewById<ImageView>(R.id.setting_icon)
        settingView.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_mine_setting_icon_light,
            R.drawable.native_mine_setting_icon_dark))
    }

    private fun initListeners() {
        val settingView = findViewById<ImageView>(R.id.setting_icon)
        settingView.setOnClickListener {
            activityContext.startActivity(
                Intent(activityContext,
                    MarketPreferenceActivity::class.java))
            trackEvent("openMineSetting")
        }
    }

    /**
     * Tools row dimension in pixels plus the status bar height; for example, a 132 px dimen with
     * an 80 px status bar gives 212 px.
     */
    private fun getMineTitleBarHeight(): Int {
        return activityContext.resources.getDimensionPixelOffset(
            R.dimen.native_mine_title_bar_tools_height) + MarketUtils.getStatusBarHeight()
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Only a different MineTitleBarData does any work; equal data or another bean type leaves
        // the context, badge and preference untouched.
        if (data is MineTitleBarData && data != this.mineTitleBarData) {
            this.nativeContext = iNativeContext
            this.mineTitleBarData = data
            // Missing counts count as zero: likes 3, replies null and feedback 2 give a total of
            // 5.
            val totalMessage = (this.mineTitleBarData?.likeCount ?: 0)
                .plus((this.mineTitleBarData?.replyCount ?: 0))
                .plus((this.mineTitleBarData?.feedbackCount ?: 0))
            // Saved on every changed bind, zero included, so the preference holds the latest bound
            // feedback count.
            PrefUtils.setInt(PREF_FEEDBACK_COUNT, this.mineTitleBarData?.feedbackCount ?: 0)
            if (totalMessage <= 0) {
                findViewById<NumberTextView>(R.id.message_badge).apply {
                    this.visibility = View.GONE
                }
            } else {
                findViewById<NumberTextView>(R.id.message_badge).apply {
                    // Totals from 1 to 99 are shown as they are, and anything above is capped: 40
                    // + 50 + 30 = 120 displays 99.
                    this.setNumber(
                        when (totalMessage) {
                            in 1..99 -> {
                                totalMessage.toString()
                            }
                            else -> {
                                if (totalMessage > 99) {
                                    "99"
                                } else {
                                    ""
                                }
                            }
                        }
                    )
                }
                findViewById<NumberTextView>(R.id.message_badge).apply {
                    this.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Null before the first matching bind.
     */
    override fun getItemRefInfoInterface(): MineTitleBarData? {
        return mineTitleBarData
    }

    companion object {
        const val TAG = "MineTitleBar"
        /**
         * Preference key under which onBindData saves the latest feedback count.
         */
        const val PREF_FEEDBACK_COUNT = "prefFeedbackCount"
    }
}
