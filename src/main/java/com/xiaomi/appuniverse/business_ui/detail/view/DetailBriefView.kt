/*
 * Shows a short app introduction block on an app detail page and opens a fuller info dialog from
 * it. onBindData is the entry point: it stores the fragment context and the DetailTabBriefShow
 * bean, picks elder-mode or regular rows, binds permissions, privacy, version and update time, and
 * then applies the page theme. Tapping the brief line, or a page flag checked at bind time, calls
 * showDetailInfoDialog. That method builds a portrait or a landscape dialog from one inflated
 * bottom-sheet layout, which setDetailInfo fills. The theme stored by adaptTheme is read again
 * each time a dialog is built, and orientation callbacks rebuild an open landscape dialog.
 */
package com.xiaomi.appuniverse.business_ui.detail.view

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailUtils
import com.xiaomi.appuniverse.business_ui.detail.DetailDirectFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.DetailTabBriefShow
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.component.PermissionsTextView
import com.xiaomi.appuniverse.ui.detail.component.PrivacyPolicyTextView
import com.xiaomi.appuniverse.ui.detail.component.UpdateTimeTextView
import com.xiaomi.appuniverse.ui.detail.component.VersionNameTextView
import com.xiaomi.appuniverse.ui.orientation.IOrientationHandler
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ElderChecker
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.TimeUtils
import com.xiaomi.appuniverse.util.finalTextSize

import miuix.appcompat.app.AlertDialog
import miuix.appcompat.internal.widget.DialogParentPanel2

/**
 * 本显示在【应用详情 - 应用介绍】
 */
class DetailBriefView(context: Context, attributeSet: AttributeSet) :
    RelativeLayout(context, attributeSet), IBindable, ISimpleAnalyticInterface,
    IOrientationHandler {

    /**
     * Set by adaptTheme and read later by generateAppInfoContentView and setDetailInfo. When a
     * later bind gets a null theme, the value from the earlier bind stays in place.
     */
    private var themeConfig: ThemeConfig? = null

    /**
     * Assigned only in onBindData, and nearly every other method reads it. Calling those methods
     * before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    /**
     * The bound bean, assigned in onBindData. It supplies the dialog text, the analytics item ref
     * and getItemRefInfoInterface, so those also need a bind first.
     */
    private lateinit var detailTabBriefShow: DetailTabBriefShow

    /**
     * Holds the portrait dialog so that the close button's listener can dismiss it. The
     * orientation callbacks do not look at it.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Holds only the landscape dialog. dismissAppInfoDialogIfNeeded checks it when the orientation
     * changes.
     */
    private var appInfoDialog: Dialog? = null

    /**
     * Stays null until the first TalkBack bind inflates the stub. Keeping the result stops a
     * second inflate of the same ViewStub, which has already been replaced in the layout.
     */
    private var aboutAppView: View? = null

    /**
     * Gives the portrait dialog's scroll container a fixed height by writing back the changed
     * layout params.
     */
    private fun adapterLandscapeAndPortraitView(contentView: View) {
        if (context != null) {
            contentView.findViewById<NestedScrollView>(R.id.bottom_sheet).run {
                (layoutParams as RelativeLayout.LayoutParams).apply {
                    // The height is set in raw pixels, not dp, so its visual size depends on
                    // screen density.
                    height = 1840
                    layoutParams = this
                }
            }
        }
    }

    /**
     * Shows exactly one pair of permission and privacy rows, the elder pair or the regular pair,
     * or neither pair, and binds data only into the pair it shows.
     */
    private fun bindPermissionsPrivacyPolicy(dataBean: DetailTabBriefShow) {
        // For an app that AppInfo reports as a subscribe app, all four rows are hidden and nothing
        // is bound. A null id skips this check and goes on to the normal branches.
        if (dataBean.id != null && AppInfo.get(dataBean.id.toString()).isSubscribeApp) {
            findViewById<PermissionsTextView>(R.id.permissionsForElder).visibility = GONE
            findViewById<PrivacyPolicyTextView>(R.id.privacyPolicyForElder).visibility = GONE
            findViewById<PermissionsTextView>(R.id.permissions).visibility = GONE
            findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).visibility = GONE
        } else {
            // Elder rows need both elder mode and a DetailDirectFragment host. This is the same
            // test onBindData uses, so the two methods stay in step.
            if (ElderChecker.isElderMode() && iNativeContext is DetailDirectFragment) {
                findViewById<PermissionsTextView>(R.id.permissionsForElder).visibility = VISIBLE
                findViewById<PrivacyPolicyTextView>(R.id.privacyPolicyForElder).visibility =
                    VISIBLE

                findViewById<PermissionsTextView>(R.id.permissions).visibility = GONE
                findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).visibility = GONE

                findViewById<PermissionsTextView>(R.id.permissionsForElder).bindData(
                    iNativeContext,
                    dataBean.id,
                    detailTabBriefShow.itemRefInfo,
                    dataBean.componentType
                )

                findViewById<PrivacyPolicyTextView>(R.id.privacyPolicyForElder).bindData(
                    iNativeContext, dataBean.appPrivacy,
                    dataBean.privacyUrl,
                    dataBean.componentType,
                    detailTabBriefShow.itemRefInfo
                )
            } else {
                // The regular branch explicitly hides the elder pair. This matters because a
                // reused view may have shown the elder pair after an earlier bind.
                findViewById<PermissionsTextView>(R.id.permissionsForElder).visibility = GONE
                findViewById<PrivacyPolicyTextView>(R.id.privacyPolicyForElder).visibility = GONE

                findViewById<PermissionsTextView>(R.id.permissions).visibility = VISIBLE
                findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).visibility = VISIBLE

                findViewById<PermissionsTextView>(R.id.permissions).bindData(
                    iNativeContext,
                    dataBean.id,
                    detailTabBriefShow.itemRefInfo,
                    dataBean.componentType
                )

                findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).bindData(
                    iNativeContext, dataBean.appPrivacy,
                    dataBean.privacyUrl,
                    dataBean.componentType,
                    detailTabBriefShow.itemRefInfo
                )
            }
        }
    }

    /**
     * Rebuilds the info dialog for the new orientation, but only when one was showing. For
     * example, an open landscape dialog is dismissed, and showDetailInfoDialog then picks the
     * portrait builder.
     */
    private fun checkIfRecreateAppInfoDialog() {
        if (dismissAppInfoDialogIfNeeded()) {
            showDetailInfoDialog()
        }
    }

    /**
     * Returns true only when a held dialog was showing and has now been dismissed. It returns
     * false when no dialog is held or the held dialog is hidden.
     */
    private fun dismissAppInfoDialogIfNeeded(): Boolean {
        return appInfoDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                return true
            }
            return false
        } ?: false
    }

    /**
     * Inflates a fresh sheet on every call with a null parent, so nothing is reused between
     * dialogs. It tints the background and picks the close icon from the theme and dark mode, then
     * fills in the text.
     */
    private fun generateAppInfoContentView(): View {
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.bottom_sheet_detail_info, null)
        val backgroundColor = themeConfig?.backgroundColor
        // A blank or null themed background leaves the layout's own background and divider color
        // in place.
        if (!backgroundColor.isNullOrBlank()) {
            ViewCompat.setBackgroundTintList(
                contentView,
                ColorStateList.valueOf(ColorUtils.stringToColorInt(themeConfig?.backgroundColor))
            )
            ViewCompat.setBackgroundTintMode(contentView, PorterDuff.Mode.SRC_IN)
            contentView.findViewById<TextView>(R.id.line)
                .setBackgroundColor(ContextCompat.getColor(context, R.color.white_10_transparent))
        }
        // The light close icon is used only when dark mode is off and the theme gives no
        // background color. Every other case uses the dark icon.
        if (!Client.isEnableDarkMode()) {
            if (TextUtils.isEmpty(themeConfig?.backgroundColor)) {
                contentView.findViewById<ImageView>(R.id.close)
                    .setImageResource(R.drawable.close_bottom_sheet)
            } else {
                contentView.findViewById<ImageView>(R.id.close)
                    .setImageResource(R.drawable.close_bottom_sheet_dark)
            }
        } else {
            contentView.findViewById<ImageView>(R.id.close)
                .setImageResource(R.drawable.close_bottom_sheet_dark)
        }
        setDetailInfo(contentView)
        return contentView
    }

    /**
     * Opens the dialog first and then sends two analytics events. If createItemParams or
     * createOneTrackParams returns null, that event is skipped.
     */
    private fun handleDetailClick() {
        showDetailInfoDialog()
        val itemRef = detailTabBriefShow.itemRefInfo
        NativeAnalyticUtils.createItemParams(itemRef)?.apply {
            add("pos", detailTabBriefShow.pos)
            add(
                "item_name",
                resources.getString(R.string.app_detail_introduction)
            )
            add("actionMode", "detail_app_detail_more")

            NativeAnalyticUtils.trackNativeClickEvent(
                iNativeContext.analyticsParams, this
            )
        }
        OneTrackAnalyticUtils.createOneTrackParams(itemRef)?.let {
            OneTrackAnalyticUtils.trackEvent("click", it)
        }
    }

    /**
     * 绑定弹窗内数据到view上。
     */
    private fun setDetailInfo(contentView:View) {
        // Each field is written only when it is non-null. A null field keeps whatever the inflated
        // layout already contains. In elder mode the font sizes are scaled through finalTextSize.
        detailTabBriefShow.displayName?.let { name: String ->
            contentView.findViewById<TextView>(R.id.displayName).run {
                if (ElderChecker.isElderMode()) {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        finalTextSize(17.45f)
                    )
                }
                text = name
            }
        }

        if (ElderChecker.isElderMode()) {
            contentView.findViewById<TextView>(R.id.aboutThisApp).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(14.55f)
                )
            }
        }

        // The brief text is trimmed before it is shown, so "  Hi  " is displayed as "Hi". Inside
        // run, this@apply refers to the trimmed string rather than the TextView.
        detailTabBriefShow.briefShow?.trim()?.apply {
            contentView.findViewById<TextView>(R.id.biref).run {
                if (ElderChecker.isElderMode()) {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        finalTextSize(11.64f)
                    )
                }
                text = this@apply
            }
        }

        detailTabBriefShow.introduction?.let { introduction: String ->
            contentView.findViewById<TextView>(R.id.introduction).run {
                if (ElderChecker.isElderMode()) {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        finalTextSize(11.64f)
                    )
                }
                text = introduction
            }
        }

        // A null or empty change log hides both the header and the body. For example, "" makes
        // both rows GONE.
        if (detailTabBriefShow.changeLog.isNullOrEmpty()) {
            contentView.findViewById<TextView>(R.id.changeLogHeader).visibility = GONE
            contentView.findViewById<TextView>(R.id.changeLog).visibility = GONE
        } else {
            contentView.findViewById<TextView>(R.id.changeLog).run {
                if (ElderChecker.isElderMode()) {
                    contentView.findViewById<TextView>(R.id.changeLogHeader).run {
                        setTextSize(
                            TypedValue.COMPLEX_UNIT_DIP,
                            finalTextSize(14.55f)
                        )
                    }
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        finalTextSize(11.64f)
                    )
                }
                text = detailTabBriefShow.changeLog
            }
        }

        if (ElderChecker.isElderMode()) {
            contentView.findViewById<TextView>(R.id.otherInfo).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(14.55f)
                )
            }
        }
        detailTabBriefShow.publisherName?.let {
            contentView.findViewById<TextView>(R.id.publisherName).run {
                if (ElderChecker.isElderMode()) {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        finalTextSize(11.64f)
                    )
                }
                // The publisher name fills the placeholder in the string resource through
                // String.format.
                val template = resources.getString(R.string.app_detail_other_publish)
                val publisherText = String.format(template, it)
                text = publisherText
            }
        }

        detailTabBriefShow.updateTime?.let {
            contentView.findViewById<UpdateTimeTextView>(R.id.updateTime).run {
                if (ElderChecker.isElderMode()) {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        finalTextSize(11.64f)
                    )
                }
                // The update time is passed to the custom view as a Long, and UpdateTimeTextView
                // does its own formatting.
                bindData(iNativeContext, it.toLong())
            }
        }

        detailTabBriefShow.versionName?.let {
            contentView.findViewById<VersionNameTextView>(R.id.versionName).run {
                if (ElderChecker.isElderMode()) {
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_DIP,
                        finalTextSize(11.64f)
                    )
                }
                bindData(iNativeContext, it)
            }
        }
        // Theme text colors are applied last, so they override any colors set earlier in this
        // method. Titles use plain stringToColorInt, and body rows use the variant with the "80"
        // argument.
        val textColor = themeConfig?.textColor
        if (!textColor.isNullOrBlank()) {
            val textColorTitle = ColorUtils.stringToColorInt(themeConfig?.textColor)
            val textColorLowPrecision = ColorUtils.stringToColorInt(themeConfig?.textColor, "80")
            contentView.findViewById<TextView>(R.id.displayName).setTextColor(textColorTitle)
            contentView.findViewById<TextView>(R.id.aboutThisApp).setTextColor(textColorTitle)
            contentView.findViewById<TextView>(R.id.biref).setTextColor(textColorLowPrecision)
            contentView.findViewById<TextView>(R.id.introduction)
                .setTextColor(textColorLowPrecision)
            contentView.findViewById<TextView>(R.id.changeLogHeader).setTextColor(textColorTitle)
            contentView.findViewById<TextView>(R.id.changeLog)
                .setTextColor(textColorLowPrecision)
            contentView.findViewById<TextView>(R.id.otherInfo).setTextColor(textColorTitle)
            contentView.findViewById<TextView>(R.id.publisherName)
                .setTextColor(textColorLowPrecision)
            contentView.findViewById<TextView>(R.id.updateTime).setTextColor(textColorLowPrecision)
            contentView.findViewById<TextView>(R.id.versionName).setTextColor(textColorLowPrecision)
        }
    }

    /**
     * The portrait dialog uses the DayNight alert theme. Its parent panel padding is set to zero
     * after show(), because the panel can only be found once the dialog has been shown.
     */
    private fun showAlertDialogAtPortrait() {
        val builder = AlertDialog.Builder(
            context,
            R.style.AlertDialog_Theme_DayNight
        )

        val contentView = generateAppInfoContentView()
        contentView.findViewById<ImageView>(R.id.close).setOnClickListener {
            alertDialog?.dismiss()
        }
        adapterLandscapeAndPortraitView(contentView)
        setDetailInfo(contentView)
        builder.setView(contentView)
        alertDialog = builder.create()
        alertDialog?.show()
        alertDialog?.findViewById<DialogParentPanel2>(R.id.parentPanel)?.setPadding(0, 0, 0, 0)
    }

    /**
     * Chooses the dialog style from the current configuration, so the same tap gives a different
     * dialog after rotation.
     */
    private fun showDetailInfoDialog() {
        val configuration = context.resources.configuration
        if (DeviceUtils.isScreenOrientationPortrait(configuration)) {
            showAlertDialogAtPortrait()
        } else {
            showDetailInfoDialogAtLandscape()
        }
    }

    /**
     * The landscape dialog is stored in appInfoDialog so the orientation callbacks can find it.
     * Its sheet background is removed, and the title's top margin is set to zero when its layout
     * params support margins.
     */
    private fun showDetailInfoDialogAtLandscape() {
        val contentView = generateAppInfoContentView()
        val builder = AlertDialog.Builder(context)
        builder.setView(contentView)
        val dialog = builder.create()
        appInfoDialog = dialog
        contentView.setBackground(null)

        contentView.findViewById<ImageView>(R.id.close)?.apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }


        contentView.findViewById<View>(R.id.title_layout)?.apply {
            (layoutParams as? MarginLayoutParams)?.let {
                it.topMargin = 0
            }
        }

        dialog.show()
    }

    /**
     * Used instead of the dialog when TalkBack adaptation is on. The detail text is written into
     * views inside this layout, so a screen reader can reach it without a tap.
     */
    private fun showDetailInfoInTalkBackMode() {
        if (aboutAppView == null) {
            val viewStub = findViewById<ViewStub>(R.id.aboutAppViewStub)
            aboutAppView = viewStub.inflate()
        }
        findViewById<TextView>(R.id.introduction).text = detailTabBriefShow.introduction
        findViewById<TextView>(R.id.publisherName).text =
            resources.getString(R.string.app_detail_other_publish).format(
                detailTabBriefShow.publisherName
            )
        // A null update time skips millis2String and passes null to format. A value is printed
        // with the "yyyy-MM-dd" pattern.
        findViewById<TextView>(R.id.updateTimeDetail).text =
            resources.getString(R.string.app_detail_other_update_time).format(
                detailTabBriefShow.updateTime?.let {
                    TimeUtils.millis2String(
                        it.toLong(),
                        "yyyy-MM-dd"
                    )
                }
            )
        findViewById<TextView>(R.id.versionNameDetail).text =
            resources.getString(R.string.app_detail_other_version).format(
                detailTabBriefShow.versionName
            )
        // The change log rows are shown only for a non-empty log. They are never hidden here, so
        // their visibility comes from the layout or from an earlier bind.
        detailTabBriefShow.changeLog?.let {
            if (it.isNotEmpty()) {
                findViewById<TextView>(R.id.changeLog).text = detailTabBriefShow.changeLog
                findViewById<TextView>(R.id.changeLog).visibility = VISIBLE
                findViewById<TextView>(R.id.changeLogHeader).visibility = VISIBLE
            }
        }
    }

    /**
     * The direct-mail style gets its own background resource. Every other case uses the detail
     * window color read from resources.
     */
    override fun adaptDarkMode() {
        if (AppDetailUtils.isDirectMailStyle(this)) {
            setBackgroundResource(R.color.direct_mail_view_bg_color)
        } else {
            setBackgroundColor(resources.getColor(R.color.app_detail_window_bg_color))
        }
    }

    /**
     * Stores the theme for later dialogs and recolors the inline rows. Each group of changes runs
     * only when its own color string is non-empty.
     */
    override fun adaptTheme(themeConfig: ThemeConfig) {
        this.themeConfig = themeConfig
        if (!TextUtils.isEmpty(themeConfig.backgroundColor)) {
            DarkUtils.adaptDarkBackground(this, android.R.color.transparent)
            findViewById<TextView>(R.id.briefShow).setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                R.drawable.arrow_right_detail_dark, 0
            )
        }
        if (!TextUtils.isEmpty(themeConfig.textColor)) {
            // The secondary and low colors come from the same theme text color, passed with
            // different second arguments.
            val textColorSecondary = ColorUtils.stringToColorInt(themeConfig.textColor, "cc")
            val textColorLowPrecision = ColorUtils.stringToColorInt(themeConfig.textColor, "80")
            findViewById<VersionNameTextView>(R.id.versionName)
                .setTextColor(textColorLowPrecision)
            findViewById<UpdateTimeTextView>(R.id.updateTime)
                .setTextColor(textColorLowPrecision)
            findViewById<TextView>(R.id.briefShow).setTextColor(textColorSecondary)
        }
        // The stick-out color is applied only to the regular permission and privacy rows, not to
        // the elder pair.
        if (!TextUtils.isEmpty(themeConfig.stickOutColor)) {
            val textColor = ColorUtils.stringToColorInt(themeConfig.stickOutColor, "FF")
            findViewById<PrivacyPolicyTextView>(R.id.privacyPolicy).setTextColor(textColor)
            findViewById<PermissionsTextView>(R.id.permissions).setTextColor(textColor)
        }
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return detailTabBriefShow
    }

    override fun handleOnLandscape() {
        checkIfRecreateAppInfoDialog()
    }

    override fun handleOnPortrait() {
        checkIfRecreateAppInfoDialog()
    }

    /**
     * The order matters here. The context and bean are stored first because the later helpers read
     * them, and adaptTheme runs after binding so that its colors win. The auto-show check comes
     * last, after themeConfig has been set.
     */
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        dataBean: BaseNativeBean,
        pos: Int
    ) {
        this.iNativeContext = iNativeContext
        // This unchecked cast throws ClassCastException for any bean type other than
        // DetailTabBriefShow.
        detailTabBriefShow = dataBean as DetailTabBriefShow
        dataBean.initRefInfo(iNativeContext, pos.toLong(), dataBean.componentType)
        // Elder mode enlarges the inline rows, shows the elder update-time row, and shows the
        // developer row only when publisherName is non-null.
        if (ElderChecker.isElderMode() && iNativeContext is DetailDirectFragment) {
            findViewById<VersionNameTextView>(R.id.versionName).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(11.64f)
                )
            }
            findViewById<UpdateTimeTextView>(R.id.updateTimeForElder).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(11.64f)
                )
            }
            findViewById<PrivacyPolicyTextView>(R.id.privacyPolicyForElder).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(11.64f)
                )
            }
            findViewById<PermissionsTextView>(R.id.permissionsForElder).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(11.64f)
                )
            }
            findViewById<TextView>(R.id.developerForElder).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(11.64f)
                )
            }
            findViewById<TextView>(R.id.briefShow).run {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    finalTextSize(14.55f)
                )
            }
            findViewById<UpdateTimeTextView>(R.id.updateTimeForElder).visibility = VISIBLE
            findViewById<VersionNameTextView>(R.id.versionName).setPadding(0, 0, 0, 0)
            findViewById<UpdateTimeTextView>(R.id.updateTimeForElder).bindData(
                iNativeContext,
                dataBean.updateTime
            )

            if (dataBean.publisherName != null) {
                findViewById<TextView>(R.id.developerForElder).visibility = VISIBLE
                findViewById<TextView>(R.id.developerForElder).text = dataBean.publisherName
            }
        } else {
            // Outside elder mode, the version text width is capped at a dp value converted to
            // pixels, and the regular update-time row is used.
            findViewById<VersionNameTextView>(R.id.versionName)
                .maxWidth = ResourceUtils.dp2px(100.35f)
            findViewById<UpdateTimeTextView>(R.id.updateTime).visibility =
                VISIBLE
            findViewById<UpdateTimeTextView>(R.id.updateTime).bindData(
                iNativeContext,
                dataBean.updateTime
            )
        }
        bindPermissionsPrivacyPolicy(dataBean)
        findViewById<VersionNameTextView>(R.id.versionName).bindData(
            iNativeContext, dataBean.versionName
        )
        // TalkBack mode always hides the brief line, even when briefShow has text. For other
        // cases, text that trims to empty, such as "   ", also hides it.
        if (TalkBackUtil.needAdaptTalkbackMode()) {
            findViewById<TextView>(R.id.briefShow).visibility = GONE
            showDetailInfoInTalkBackMode()
        } else if (dataBean.briefShow?.trim().isNullOrEmpty()) {
            findViewById<TextView>(R.id.briefShow).visibility = GONE
        } else {
            findViewById<TextView>(R.id.briefShow).visibility = VISIBLE
            findViewById<TextView>(R.id.briefShow).text = dataBean.briefShow?.trim()
            findViewById<TextView>(R.id.briefShow).setOnClickListener {
                handleDetailClick()
            }
        }
        // The theme is applied only when the context provides one. Otherwise the view keeps its
        // current colors.
        iNativeContext.themeConfig?.apply {
            adaptTheme(this)
        }
        // When the page's ref info asks for it, the dialog opens straight after binding, with no
        // tap and no click analytics.
        if (iNativeContext.pageRefInfo.isNeedAutoShowBrief) {
            showDetailInfoDialog()
        }
    }
}
