/*
 * Offers the user a basic mode as an alternative to accepting the full user agreement, then starts
 * the main tab screen in a fresh task. onCreate binds the views and wires the buttons. The cancel
 * button goes through enterBasicMode, the exit button goes to onUserRefuse, and basicConfirm goes
 * through onConfirmAgreement. Both the enterBasicMode and onConfirmAgreement paths write settings
 * and preferences and log a click before or after lunchMainPage. onResume records showTime, and
 * onPause reports the elapsed stay. Two layout passes size the views from the activity height, the
 * font mode and the language.
 */
package com.xiaomi.appuniverse.business_ui.useragreement.basicmode

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.update.self.SelfUpdate
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.business_ui.useragreement.onUserRefuse
import com.xiaomi.appuniverse.business_ui.useragreement.privacy_update.trackClickEvent
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.data.LanguageManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UserAgreement
import com.xiaomi.appuniverse.util.hideIf

@PageSettings(titleRes = R.string.basic_mode_title)
class BasicModeAgreementActivity : BaseActivity() {

    private var baseModeCancel: Button? = null
    private var baseModeExit: Button? = null
    private var baseModeConfirm: Button? = null
    private var noticeIcon: ImageView? = null
    private var privacyScrollView: ScrollView? = null
    private var mPrivacy: TextView? = null
    private var topRootLayout: View? = null
    private var noticeLayout: View? = null
    private var privacyShadow: View? = null
    private var privacySpace: View? = null

    /**
     * Holds the elapsedRealtime value taken at the last onResume; onPause subtracts it to get the
     * stay in milliseconds.
     */
    private var showTime: Long = 0

    /**
     * Screens whose activity height is at most 1824 count as small. On those, the top padding
     * drops from about 21.8 to 7.3 dp, and the notice top margin and scroll bottom margin drop to
     * 14.5 dp. A height of 1800 takes the small values; 1900 keeps the larger ones.
     */
    private fun adjustSmallPhoneUI() {
        val height = UIUtils.getActivityHeightByContext(this)
        var smallPhone = false
        if (height <= 1824) {
            smallPhone = true
        }

        topRootLayout?.let {
            it.setPadding(it.paddingStart, if (smallPhone) 7.2727275f.dp2Px() else 21.818182f.dp2Px(), it.paddingEnd, it.paddingBottom)
        }

        (noticeLayout?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            topMargin = if (smallPhone) 14.545455f.dp2Px() else 21.818182f.dp2Px()
        }

        (privacyScrollView?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            bottomMargin = if (smallPhone) 14.545455f.dp2Px() else 20.363636f.dp2Px()

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs ahead of super.onCreate and setContentView, the order a theme change needs to
        // affect the inflated views.
        DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_HasTitle, R.style.Phone_Theme_HasTitle_Dark)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_agreement_basic_mode)
        baseModeCancel = findViewById(R.id.basic_mode_cancel)
        baseModeExit = findViewById(R.id.basic_mode_exit)
        baseModeConfirm = findViewById(R.id.base_confirm)
        noticeIcon = findViewById(R.id.iv_notice)
        topRootLayout = findViewById(R.id.top_root_layout)
        noticeLayout = findViewById(R.id.notice)
        privacyScrollView = findViewById(R.id.privacy_scroll_view)
        mPrivacy = findViewById(R.id.privacy_top)
        privacyShadow = findViewById(R.id.privacy_shadow)
        privacySpace = findViewById(R.id.privacy_space)

        // Cancel does not just close the screen: it switches the app into basic mode and opens the
        // main page.
        baseModeCancel?.setOnClickListener { enterBasicMode() }
        baseModeExit?.setOnClickListener { onUserRefuse(this) }
        // Bold button text is forced only when Client reports a version not above MIUI 12.
        if (!Client.isAboveMiui12Version()) {
            baseModeConfirm?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            baseModeCancel?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            baseModeExit?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }
        noticeIcon?.setImageResource(DarkUtils.adaptDarkRes(R.drawable.user_agreement_base_mode_tip_icon, R.drawable.user_agreement_base_mode_tip_icon_dark))

        // LinkMovementMethod makes the links in the HTML text clickable. The format call fills the
        // string's placeholders in order with the agreement URL and then the privacy URL.
        mPrivacy?.movementMethod = LinkMovementMethod.getInstance()
        mPrivacy?.text =
            TextUtils.getHtmlStyleText(getString(R.string.basic_mode_privacy_v2_top).format(UserAgreement.getUserAgreementUrl(), UserAgreement.getPrivacyUrl()))
        mPrivacy?.setLinkTextColor(resources.getColor(R.color.base_mode_privacy_or_btn_blue))

        // Hide the shadow once the privacy text is scrolled to the bottom
        privacyScrollView?.setOnScrollChangeListener { _, _, _, _, _ ->
            privacyScrollView?.let { scrollview ->
                var isScrollToBottom = false
                val child = scrollview.getChildAt(0)
                if (child != null) {
                    // The bottom counts as reached only when content height exactly equals scrollY
                    // plus the viewport height. For example, content 2000, viewport 1200 and
                    // scrollY 800 hide the shadow. Any other position passes false to hideIf.
                    isScrollToBottom = child.measuredHeight == scrollview.scrollY + scrollview.measuredHeight
                }
                privacyShadow?.hideIf(isScrollToBottom)
            }
        }
        // Both sizing passes read the activity height after the content view is set.
        setPrivacyScrollRange()
        adjustSmallPhoneUI()
    }

    /**
     * With rootHeight 2400 px, 800 dp as 2200 px and normal font (91.6 dp as 252 px), the spacer
     * gets 2400 - 2200 + 252 = 452 px. A negative result is clamped to 0, and non-Chinese
     * languages always get 0.
     */
    private fun setPrivacyScrollRange() {
        val rootHeight = UIUtils.getActivityHeightByContext(this)
        val bottomSpaceHeight = if (MarketUtils.isBigFontMode()) 73.454544f.dp2Px() else 91.63636f.dp2Px()
        val defaultHeight = (rootHeight - 800f.dp2Px()) + bottomSpaceHeight
        val defaultRightHeight = maxOf(defaultHeight, 0)

        val rawLanguage = LanguageManager.get().isChineseLanguage()
        val realHeight = if (rawLanguage) defaultRightHeight else 0

        (privacySpace?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
            height = realHeight
            // Reassigning the params makes the view request a new layout with the changed height.
            privacySpace?.layoutParams = this
        }
    }

    /**
     * Turns off reading installed apps and merged self-update and clears the login-permit flag
     * before opening the main page. The click is tracked after the launch.
     */
    private fun enterBasicMode() {
        SettingsUtils.setCanGetInstalledApp(false)
        SelfUpdate.setMergeUpdateSetting(false)
        PrefUtils.setBooleanSync("key_is_permit_login_state", false)
        MarketApp.inBasicMode = true
        lunchMainPage()
        trackClickEvent(TRACK_REF_VALUE, 0, TRACK_ACTION_CANCEL)
    }

    private fun lunchMainPage() {
        MarketApp.initForBasicMode()
        val intent = Intent(this, MarketTabActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes the existing task, this screen included, so Back cannot
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        // Must follow startActivity to replace the transition animations for this launch.
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    /**
     * The view argument is ignored; any caller with a View can trigger confirmation.
     */
    fun basicConfirm(view: View) {
        onConfirmAgreement()
    }

    /**
     * Left empty, so nothing runs here in place of the base implementation; the same holds for
     * initActionBar below.
     */
    override fun applyActionBarTheme() {
    }

    override fun initActionBar(isNewIntent: Boolean) {
    }

    /**
     * Reports the time since the matching onResume each time the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        val stayTime = SystemClock.elapsedRealtime() - showTime
        trackViewEvent(stayTime)
    }

    override fun onResume() {
        super.onResume()
        showTime = SystemClock.elapsedRealtime()
    }

    /**
     * This mirrors enterBasicMode but enables installed-app access and merged update. It also
     * stores the privacy confirmation and notifies UserAgreement. It then reloads local app data
     * before launching the main page.
     */
    private fun onConfirmAgreement() {
        SettingsUtils.setCanGetInstalledApp(true)
        SelfUpdate.setMergeUpdateSetting(true)
        PrefUtils.setBooleanSync("key_is_permit_login_state", false)
        PrefUtils.setBoolean("pref_privacy_already_confirm", true)
        trackClickEvent(TRACK_REF_VALUE, 0, TRACK_ACTION_CONFIRM)
        UserAgreement.notifyUserAgree()
        LocalAppManager.getManager().initDataAgain()
        PrefUtils.setBooleanSync("key_is_permit_login_state", false)
        lunchMainPage()
    }

    /**
     * The duration value is in milliseconds, because both of its timestamps come from
     * elapsedRealtime.
     */
    private fun trackViewEvent(stayTime: Long) {
        val params = HashMap<String, Any>()
        params["ref"] = TRACK_REF_VALUE
        params["sub_ref"] = TRACK_SUB_REF_VALUE
        params["page_title"] = TRACK_SUB_REF_VALUE
        params["item_type"] = "page"
        params["duration"] = stayTime
        OneTrackAnalyticUtils.trackEvent("view", params)
    }

    companion object {
        private const val TRACK_REF_VALUE = "basic_model_info"
        /**
         * Sub-reference and page title reuse the ref value.
         */
        private const val TRACK_SUB_REF_VALUE = TRACK_REF_VALUE
        private const val TRACK_ACTION_CANCEL = "cancel"
        private const val TRACK_ACTION_CONFIRM = "confirm"
    }
}
