/*
 * Static helpers for the app detail page, kept in the companion object: they build Intents for the
 * detail activity variants, color and lay out the download, subscribe and widget buttons, show
 * one-time bubbles and dialogs, and fill analytics parameters on RefInfo. Whether a bubble was
 * "already shown" is kept in PrefUtils keys. One key holds an "appId#" list: recordBubbleShow
 * appends to it, isShowWidgetBubbleOnce reads it and clearWidgetRecord removes from it. Web links
 * opened from the page (rank, feedback, security report) go through handleUrl first, which appends
 * refs, sid and exp_id. The widget bubble puts a mask over the page and darkens the bottom bar,
 * and hidePop must undo both.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.directmail.DetailWithSourceButtonFragment
import com.xiaomi.appuniverse.business_ui.directmail.DetailWithSourceFileFragment
import com.xiaomi.appuniverse.business_ui.directmail.SourceFileAdsFragment
import com.xiaomi.appuniverse.business_ui.directmail.SourceFileDownloadAdsActivity
import com.xiaomi.appuniverse.business_ui.directmail.emi.EmiAdWebActivity
import com.xiaomi.appuniverse.common.analytics.onetrack.CloudGameContent
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionMainDownloadView
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.DownloadButtonTrackUtils
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeButton
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppInfoV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppWidget
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.HeaderCardInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.InstallInfo
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.UiConfig
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.data.AutoDownloadManager
import com.xiaomi.appuniverse.data.LanguageManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.HostConfig
import com.xiaomi.appuniverse.model.PageConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameLaunchManager
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityDirectPost
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner
import com.xiaomi.appuniverse.ui.detail.AppDetailCardActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailMiniCardActivity
import com.xiaomi.appuniverse.ui.detail.AppDetailPopupActivity
import com.xiaomi.appuniverse.ui.detail.BaseDetailActivity
import com.xiaomi.appuniverse.ui.detail.DetailSubscribeButton
import com.xiaomi.appuniverse.ui.detail.DetailWidgetButton
import com.xiaomi.appuniverse.ui.floatminicard.FloatWindowManager
import com.xiaomi.appuniverse.ui.minicard.DetailMiniCardActivity
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.speed.SpeedTestManager
import com.xiaomi.appuniverse.widget.CommonPopWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import miuix.appcompat.app.AlertDialog
import org.json.JSONException
import org.json.JSONObject
import android.content.DialogInterface
import android.os.SystemClock
import android.view.Gravity
import android.widget.Toast
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerHelper
import com.xiaomi.appuniverse.common.utils.OnUnsubscribeConfirmListener
import com.xiaomi.appuniverse.common.utils.RequestSubscribeCallback
import com.xiaomi.appuniverse.util.MiuiUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import kotlin.jvm.internal.Ref

/**
 * Only a holder: the class itself has no members; all helpers live in the companion, next to the
 * nested enum and data class.
 */
class AppDetailUtils {

    companion object {
        /**
         * Values returned by ExperimentManager.getGameBetaTestSubscribeType; showBetaTestDialog
         * shows a confirm dialog for 1, subscribes at once and then shows the hint for 2, and does
         * nothing for any other value.
         */
        private const val CLOSE_TEXT_EXP_DIALOG_ASK_TYPE = 1
        private const val CLOSE_TEXT_EXP_DIALOG_AUTODOWN_TYPE = 2
        /**
         * Authority queried by isMiuiWidgetDetailPageSupported; METHOD_NAME_WIDGET is used both as
         * the provider method and as the Boolean key read from the returned Bundle.
         */
        private const val CONTENT_PERSIONAL_ASSISANT = "content://com.miui.personalassistant.widget.external"
        private const val METHOD_NAME_WIDGET = "isMiuiWidgetDetailPageSupported"
        /**
         * Milliseconds before showPop dismisses the beta test tip.
         */
        private const val betaTestBubbleDelayTime = 3000L
        /**
         * Click codes passed to trackWidgetBubbleClick: detailWidgetContainer marks a click on the
         * bubble body; any other value is tracked as the close button.
         */
        private const val detailWidgetClose = 2
        private const val detailWidgetContainer = 1
        /**
         * appWidget.style is only ever compared with rectangle4x2; any other value, null included,
         * gets the square bubble and the "square_bubble" show type.
         */
        private const val rectangle2x2 = 1
        private const val rectangle4x2 = 2
        /**
         * Milliseconds before showWidgetPop hides its bubble on its own.
         */
        private const val widgetBubbleDelayTime = 5000L

        @JvmStatic
        fun addOnBackPressedListener(activity: BaseActivity?, refInfo: RefInfo, appDetailV3: AppDetailV3? = null) {
            activity?.addOnBackPressedListener {
                // The dialog shows at most once per activity: showPromoteDownloadDialog sets
                // hasShownBackToPromoteDownloadDialog, and supportShowPromoteDownloadDialog checks
                // that flag.
                if (activity is BaseDetailActivity && appDetailV3 != null && supportShowPromoteDownloadDialog(activity)) {
                    showPromoteDownloadDialog(activity, refInfo, appDetailV3)
                    true
                } else {
                    false
                }
            }
        }

        /**
         * Arranges the install and beta-test subscribe buttons side by side and may show a
         * first-time tip. With INSTALL_RIGHT, the buttons in the area swap places, the subscribe
         * button gets the narrow left sizing and the tip points at it. Otherwise the download
         * layout is the narrow one and the tip points at it, with a low-storage text when space is
         * short. Both branches size the views through setLpByView.
         */
        private fun adjustLayoutSubscribeBetaTest(
            rootView: View,
            betaTestBtnStyle: BetaTestBtnStyle,
            context: Context?,
            appDetail: AppDetailV3?
        ) {
            val btnArea = rootView.findViewById<LinearLayout>(R.id.ll_detail_btn_area)
            val downloadLayout = rootView.findViewById<LinearLayout>(R.id.detail_download_layout)
            val btnSubscribeBetaTest = rootView.findViewById<DetailSubscribeButton>(R.id.detailSubscribeButton)
            val iconRes: Int
            val message: PopUpMessage
            val anchor: View
            if (betaTestBtnStyle == BetaTestBtnStyle.INSTALL_RIGHT) {
                if (btnArea != null) {
                    // reverse the button order so the install button ends up on the right
                    val children = Array<View>(btnArea.childCount) { btnArea.getChildAt(it) }
                    // The children are copied before removeAllViews empties the area; re-adding
                    // them in reverse turns [A, B, C] into [C, B, A].
                    btnArea.removeAllViews()
                    for (child in children.reversed()) {
                        btnArea.addView(child)
                    }
                }
                iconRes = R.drawable.ic_detail_beta_test_subscribe
                message = PopUpMessage(AppGlobals.getString(R.string.detail_subscribed_bubble_text))
                anchor = btnSubscribeBetaTest
                // setLpByView gives its first view px_300 width with margins 140 left / 15 right,
                // and its second view px_470 width with margins 15 left / 140 right.
                setLpByView(btnSubscribeBetaTest, downloadLayout)
            } else {
                // isStorageEnough looks the app up by package name, so a null packageName goes
                // into that lookup as well.
                message = if (!isStorageEnough(appDetail?.appInfo?.packageName)) {
                    PopUpMessage(AppGlobals.getString(R.string.detail_install_storage_not_enough_bubble_text))
                } else {
                    PopUpMessage(AppGlobals.getString(R.string.detail_install_bubble_text))
                }
                setLpByView(downloadLayout, btnSubscribeBetaTest)
                iconRes = R.drawable.ic_popup_flash
                anchor = downloadLayout
            }
            // Short-circuit order matters: with a null context, showPopOnceBetaTest is never
            // called, so the one-time flag stays unset and a later call can still show the tip.
            if (context != null && !showPopOnceBetaTest()) {
                showPop(context, anchor, message, iconRes)
            }
        }

        /**
         * Splits the bottom row between the download layout (narrow, left) and the widget button
         * (wide, right). It uses the same dimensions as setLpByView, read from the UIContext
         * resources. hideWidgetButton undoes it.
         */
        private fun adjustLayoutWidget(uiContext: UIContext<*>, btnWidgetButton: DetailWidgetButton, rootView: View) {
            val downloadLayout = rootView.findViewById<LinearLayout>(R.id.detail_download_layout)
            val params = downloadLayout.layoutParams as LinearLayout.LayoutParams
            params.width = uiContext.resources.getDimensionPixelSize(R.dimen.px_300)
            params.rightMargin = uiContext.resources.getDimensionPixelSize(R.dimen.px_15)
            params.leftMargin = uiContext.resources.getDimensionPixelSize(R.dimen.px_140)
            downloadLayout.layoutParams = params
            val widgetParams = btnWidgetButton.layoutParams as LinearLayout.LayoutParams
            widgetParams.width = uiContext.resources.getDimensionPixelSize(R.dimen.px_470)
            widgetParams.leftMargin = uiContext.resources.getDimensionPixelSize(R.dimen.px_15)
            widgetParams.rightMargin = uiContext.resources.getDimensionPixelSize(R.dimen.px_140)
            btnWidgetButton.layoutParams = widgetParams
        }

        /**
         * The stored list is a plain concatenation of "appId#" entries. Every "appId#" occurrence
         * is removed, so for appId 12, "12#345#" becomes "345#". A null appId leaves the
         * preference untouched.
         */
        private fun clearWidgetRecord(appId: Long?) {
            if (appId != null) {
                val listStr = PrefUtils.getString("pref_has_show_detail_widget_appid_list", "")
                if (listStr.contains("$appId#")) {
                    PrefUtils.setString("pref_has_show_detail_widget_appid_list", listStr.replace("$appId#", ""))
                }
            }
        }

        /**
         * Returns the second element of the pair from PkgUtils.getDeeplinkLaunchIntent, or null
         * when either input is null or no pair comes back. The tryLaunch helpers use a non-null
         * result as the sign that the deeplink can be opened.
         */
        private fun getAutoDeeplinkLaunchIntent(deeplink: String?, appInfo: AppInfo?): Intent? {
            var intent: Intent? = null
            if (deeplink != null && appInfo != null) {
                val deeplinkLaunchIntent = PkgUtils.getDeeplinkLaunchIntent(deeplink, appInfo)
                if (deeplinkLaunchIntent != null) {
                    intent = deeplinkLaunchIntent.second as Intent?
                }
            }
            return intent
        }

        /**
         * Only INSTALL_LEFT maps to the subscribe-priority state; INSTALL_RIGHT and NOT_SHOW both
         * report install priority.
         */
        private fun getBetaTestParam(betaTestBtnStyle: BetaTestBtnStyle): String {
            return when (betaTestBtnStyle) {
                BetaTestBtnStyle.INSTALL_LEFT -> "subscribe_priority_state"
                else -> "install_priority_state"
            }
        }

        /**
         * Experiment texts exist only for DOWNLOAD and UPDATE buttons. The null returned for
         * DEFAULT and any other type makes getInstallInfo keep the old InstallInfo texts.
         */
        private fun getCloudInfo(buttonType: CloudGameTypeUtil.ButtonType): CloudGameContent? {
            return when (buttonType) {
                CloudGameTypeUtil.ButtonType.DOWNLOAD -> ExperimentManager.getInstallCloudGameText()
                CloudGameTypeUtil.ButtonType.UPDATE -> ExperimentManager.getUpdateCloudGameText()
                else -> null
            }
        }

        /**
         * Parses an intent: or plain URI string and tightens it before launch. It adds the
         * browsable category and drops component and selector, so resolution goes by action, data
         * and category only. If the string is malformed, Intent.parseUri throws
         * URISyntaxException; this method does not catch it.
         */
        private fun parsePrivacyIntent(privacyUrl: String): Intent {
            val intent = Intent.parseUri(privacyUrl, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            // ANDing with the inverted mask clears only the four URI-grant bits and keeps the
            // rest; NEW_TASK | GRANT_READ_URI_PERMISSION becomes NEW_TASK.
            intent.flags = intent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION).inv()
            return intent
        }

        /**
         * Closes the widget bubble and removes the page mask through showWidgetBgMask, restoring
         * the bottom bar's theme background. Three paths in showWidgetPop call it: the 5-second
         * timer, the close icon and a click on the bubble. Two of them can reach the same popup, a
         * click followed later by the timer, and each call repeats the dismiss.
         */
        internal fun hidePop(
            rootView: View?,
            widgetBgMaskView: View?,
            commonPopWindow: CommonPopWindow?,
            originThemeConfig: ThemeConfig?,
            detailBottomButtonLayout: DetailBottomButtonLayout
        ) {
            commonPopWindow?.dissmiss()
            showWidgetBgMask(rootView, widgetBgMaskView, false, originThemeConfig, detailBottomButtonLayout)
        }

        /**
         * Gives the whole row back to the download layout: MATCH_PARENT width with 140px margins
         * on both sides. It also hides the widget button, undoing adjustLayoutWidget.
         */
        private fun hideWidgetButton(uiContext: UIContext<*>, btnWidgetButton: DetailWidgetButton, rootView: View) {
            val downloadLayout = rootView.findViewById<LinearLayout>(R.id.detail_download_layout)
            val params = downloadLayout.layoutParams as LinearLayout.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.rightMargin = uiContext.resources.getDimensionPixelSize(R.dimen.px_140)
            params.leftMargin = uiContext.resources.getDimensionPixelSize(R.dimen.px_140)
            downloadLayout.layoutParams = params
            btnWidgetButton.visibility = View.GONE
        }

        /**
         * True only when the widget is null or both the dark and the light preview URLs are empty.
         */
        private fun isBubbleBgUrlEmpty(appWidget: AppWidget?): Boolean {
            if (appWidget == null) {
                return true
            }
            return appWidget.darkPreviewUrl.isNullOrEmpty() && appWidget.lightPreviewUrl.isNullOrEmpty()
        }

        /**
         * Checks only the preview URL for the current mode: in dark mode an empty darkPreviewUrl
         * counts as absent even if the light one is set, and the reverse holds in light mode.
         */
        private fun isBubbleUrlAbsent(appWidget: AppWidget?): Boolean {
            if (appWidget == null) {
                return true
            }
            if (Client.isEnableDarkMode() && appWidget.darkPreviewUrl.isNullOrEmpty()) {
                return true
            }
            if (!Client.isEnableDarkMode() && appWidget.lightPreviewUrl.isNullOrEmpty()) {
                return true
            }
            return false
        }

        private fun isCloudBtnDefault(btnType: CloudGameTypeUtil.ButtonType): Boolean {
            return btnType == CloudGameTypeUtil.ButtonType.DEFAULT
        }

        private fun isNetworkSlow(): Boolean {
            return CloudGameTypeUtil.getCurrentSpeed() == CloudGameTypeUtil.SpeedType.Slow
        }

        /**
         * True when the appId text occurs in the preference list written by recordBubbleShow. This
         * gates showWidgetPop and judgeClearWidgetRecord.
         */
        private fun isShowWidgetBubbleOnce(appDetail: AppDetailV3?): Boolean {
            val appId = appDetail?.appInfo?.appId
            val list = PrefUtils.getString("pref_has_show_detail_widget_appid_list", "")
            return list.contains(appId.toString())
        }

        /**
         * Asks AutoDownloadManager about a one-element list holding the locally known AppInfo for
         * the package.
         */
        private fun isStorageEnough(packageName: String?): Boolean {
            val appInfo = AppInfo.getByPackageName(packageName)
            return AutoDownloadManager.getManager().isStorageSpaceEnough(mutableListOf(appInfo))
        }

        /**
         * Appends "appId#", so two records grow "" into "12#" and then into "12#345#". No
         * duplicate check is made; the guard in showWidgetPop is what stops a second append.
         */
        private fun recordBubbleShow(appDetail: AppDetailV3?) {
            val appId = appDetail?.appInfo?.appId
            val listStr = PrefUtils.getString("pref_has_show_detail_widget_appid_list", "")
            PrefUtils.setString("pref_has_show_detail_widget_appid_list", listStr + "$appId#")
        }

        /**
         * Both views must have LinearLayout.LayoutParams, because the casts would otherwise fail.
         * The first view gets the narrow px_300 slot on the left and the second the wide px_470
         * slot on the right, with the 140px outer and 15px inner margins.
         */
        private fun setLpByView(leftView: View, rightView: View) {
            val params = leftView.layoutParams as LinearLayout.LayoutParams
            params.width = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.px_300)
            params.rightMargin = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.px_15)
            params.leftMargin = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.px_140)
            leftView.layoutParams = params
            val rightParams = rightView.layoutParams as LinearLayout.LayoutParams
            rightParams.width = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.px_470)
            rightParams.leftMargin = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.px_15)
            rightParams.rightMargin = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.px_140)
            rightView.layoutParams = rightParams
        }

        /**
         * Decides whether showPopOnce should apply its per-type flags. On a slow network or with
         * low storage, it returns true only when installInfo.type is 1; for example, a slow
         * network with type 2 gives false. In every other case it returns true.
         */
        private fun shouldShowBubbleOnce(pkg: String?, installInfo: InstallInfo? = null): Boolean {
            if (isNetworkSlow() || !isStorageEnough(pkg)) {
                return installInfo?.type == 1
            }
            return true
        }

        /**
         * The listener passed here is AutoDownloadDialogListener, whose callbacks are all empty,
         * so the hint dialog's buttons add no further action from this class.
         */
        private fun showAutoDownloadDialog(appInfo: AppInfo, refInfo: RefInfo, activity: BaseActivity) {
            SubscribeAppManager.manager.showBetaTestHintDialog(appInfo, refInfo, activity, AutoDownloadDialogListener())
        }

        /**
         * Shows a small non-focusable tip above an anchor and dismisses it after
         * betaTestBubbleDelayTime. The background, the triangle and its alpha follow dark mode:
         * alpha 1.0 in dark mode and 0.75 in light mode. A null anchor means the tip is never
         * shown.
         */
        private fun showPop(ctx: Context, anchor: View?, data: PopUpMessage, resId: Int) {
            val contentView = LayoutInflater.from(ctx).inflate(R.layout.pop_detail_beta_test_tip, null)
            val ivTriangle = contentView.findViewById<ImageView>(R.id.iv_triangle)
            val ivTips = contentView.findViewById<ImageView>(R.id.iv_tips)
            // background container of the tip
            val tipsContainer = contentView.findViewById<View>(2131427822)
            val tvMessage = contentView.findViewById<TextView>(R.id.tv_message)
            tvMessage.text = data.message
            tipsContainer.setBackgroundResource(
                DarkUtils.adaptDarkRes(
                    R.drawable.pop_download_list_unfinished_bg,
                    R.drawable.pop_download_list_unfinished_bg_dark
                )
            )
            ivTriangle.setImageResource(
                DarkUtils.adaptDarkRes(R.drawable.popup_down_triangle, R.drawable.popup_down_triangle_dark)
            )
            ivTips.setImageResource(resId)
            if (Client.isEnableDarkMode()) {
                ivTriangle.alpha = 1.0f
            } else {
                ivTriangle.alpha = 0.75f
            }
            val popWindow = CommonPopWindow.PopupWindowBuilder(ctx).setView(contentView).setFocusable(false)
                .setOutsideTouchable(false)
                .size(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).create()
            // Posting waits until the anchor and the message are laid out, so their widths are
            // real. An anchor 400px wide with a 200px message gives xOffset 100, which centres the
            // tip. A y offset of twice the anchor height lifts the tip above the anchor.
            anchor?.post {
                val xOffset = (anchor.width - tvMessage.width) / 2
                popWindow.showAsDropDown(anchor, xOffset, -anchor.height * 2)
                anchor.postDelayed({ popWindow.dissmiss() }, betaTestBubbleDelayTime)
            }
        }

        /**
         * Reads the flag and sets it on the first call. It returns false the first time, meaning
         * the tip may show, and true on every later call.
         */
        private fun showPopOnceBetaTest(): Boolean {
            val hasShown = PrefUtils.getBoolean("pref_has_show_close_test", false)
            if (!hasShown) {
                PrefUtils.setBoolean("pref_has_show_close_test", true)
            }
            return hasShown
        }

        /**
         * Builds the back-press "promote download" dialog. It returns early, without setting the
         * shown flag, when the detail has no V1 AppInfo. The flag is set before the dialog is
         * built, so any later back press skips it. The dialog cannot be cancelled: the user must
         * choose install, which is only tracked, or exit, which is tracked and finishes the
         * activity. The expose event is sent after show with the same showType the buttons report.
         */
        private fun showPromoteDownloadDialog(activity: BaseDetailActivity, refInfo: RefInfo, appDetailV3: AppDetailV3) {
            val appInfoV1 = appDetailV3.getAppInfoV1() ?: return
            activity.hasShownBackToPromoteDownloadDialog = true
            var showType = ""
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(false)
            val extDownloadImgUrl = refInfo.extDownloadImgUrl
            val extDownloadText = refInfo.extDownloadText
            val customTitleView = LayoutInflater.from(AppGlobals.getContext())
                .inflate(R.layout.dialog_promote_download_custom_title_view, null)
            val contentView = LayoutInflater.from(AppGlobals.getContext())
                .inflate(R.layout.dialog_promote_download_content_view, null)
            val contentNormal = contentView.findViewById<LinearLayout>(R.id.ll_promote_download_content_normal)
            val contentMedia = contentView.findViewById<FrameLayout>(R.id.sl_promote_download_content_media)
            // The rich-media layout needs both the image URL and the title text; if either is
            // empty, the normal layout is used, with the app icon as a custom title.
            if (!TextUtils.isEmpty(extDownloadImgUrl) && !TextUtils.isEmpty(extDownloadText)) {
                contentMedia.visibility = View.VISIBLE
                contentNormal.visibility = View.GONE
                val promoteDownloadImageView = contentView.findViewById<ImageView>(R.id.iv_promote_download_content_media)
                val layoutParams = promoteDownloadImageView.layoutParams
                // With a 1080px screen, dp_26_31 at 80px and dp_25 at 70px: mediaWidth = 1080 −
                // 160 = 920, and height = (920 − 140) × 9 / 16 = 438, with integer division.
                val mediaWidth = DeviceUtils.getUsableScreenWidth(AppGlobals.getContext()) -
                        AppGlobals.getContext().resources.getDimensionPixelOffset(R.dimen.dp_26_31) * 2
                // 16:9 image inside the dialog padding
                layoutParams.height =
                    (mediaWidth - AppGlobals.getContext().resources.getDimensionPixelOffset(R.dimen.dp_25) * 2) * 9 / 16
                GlideUtil.load(
                    activity, promoteDownloadImageView, extDownloadImgUrl,
                    RequestOptions().placeholder(R.drawable.native_player_placeholder)
                        .error(R.drawable.native_player_placeholder)
                )
                builder.setTitle(extDownloadText)
                showType = "download_push_rich_media"
            } else {
                contentMedia.visibility = View.GONE
                contentNormal.visibility = View.VISIBLE
                val tvTipsNotInstall = contentView.findViewById<TextView>(R.id.tv_promote_download_content_normal_tips)
                tvTipsNotInstall.text =
                    contentView.context.getString(R.string.promote_download_cancel_tips_title, appInfoV1.displayName)
                val appIcon = customTitleView.findViewById<ImageView>(R.id.image_app_icon)
                val iconUrl = ImageUtils.getIconUrl(appInfoV1, appDetailV3.thumbnail, appDetailV3.host)
                val iconSize = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.dp_65_86)
                val iconRadius = AppGlobals.getContext().resources.getDimensionPixelSize(R.dimen.dp_12)
                // The icon border colour follows dark mode only; the theme config plays no part
                // here, unlike displayAppIcon.
                val borderColorRes = if (Client.isEnableDarkMode()) {
                    R.color.icon_border_color_dark
                } else {
                    R.color.icon_border_color
                }
                ImageUtils.loadNativeAppIcon(
                    appIcon, iconSize, iconSize, iconUrl, iconRadius,
                    AppGlobals.getContext().getColor(borderColorRes), false
                )
                builder.setCustomTitle(customTitleView)
                showType = "download_push_normal"
            }
            builder.setPositiveButton(R.string.promote_download_install_btn) { _, _ ->
                trackPromoteDownloadDialogEvent(refInfo, "click", showType, appInfoV1, "install")
            }
            builder.setNegativeButton(R.string.promote_download_exit) { _, _ ->
                trackPromoteDownloadDialogEvent(refInfo, "click", showType, appInfoV1, "exit")
                activity.finish()
            }
            builder.setView(contentView)
            builder.create()
            builder.show()
            trackPromoteDownloadDialogEvent(refInfo, "expose", showType, appInfoV1)
        }

        /**
         * Does nothing when rootView or the mask view is null. Showing the mask also sets the
         * bottom bar gradient to "000000"; hiding it restores the theme backgroundColor. Both
         * gradient changes need originThemeConfig to be non-null.
         */
        private fun showWidgetBgMask(
            rootView: View?,
            widgetBgMaskView: View?,
            show: Boolean,
            originThemeConfig: ThemeConfig?,
            detailBottomButtonLayout: DetailBottomButtonLayout
        ) {
            if (rootView == null) {
                return
            }
            if (widgetBgMaskView != null) {
                if (show) {
                    widgetBgMaskView.visibility = View.VISIBLE
                    if (originThemeConfig != null) {
                        detailBottomButtonLayout.setBackgroundGradientRefresh("000000", true)
                    }
                } else {
                    widgetBgMaskView.visibility = View.GONE
                    if (originThemeConfig != null) {
                        detailBottomButtonLayout.setBackgroundGradientRefresh(originThemeConfig.backgroundColor)
                    }
                }
            }
        }

        /**
         * Shows the widget preview bubble once per app. It returns early when the appId is already
         * recorded, or when the current-mode preview URL is missing. The record is written before
         * anything is shown, so it also counts when anchor is null and the bubble never appears.
         * The bubble is hidden again by the 5-second timer, the close icon or a body click; a body
         * click also opens the widget deeplink.
         */
        private fun showWidgetPop(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            anchor: View?,
            appDetail: AppDetailV3?,
            rootView: View?,
            widgetBgMaskView: View?,
            detailBottomButtonLayout: DetailBottomButtonLayout,
            originThemeConfig: ThemeConfig?
        ) {
            if (isShowWidgetBubbleOnce(appDetail)) {
                return
            }
            if (isBubbleBgUrlEmpty(appDetail?.appWidget) || isBubbleUrlAbsent(appDetail?.appWidget)) {
                return
            }
            recordBubbleShow(appDetail)
            val appWidget = appDetail?.appWidget
            val context = iNativeContext.uiContext.getContext()
            val contentView = LayoutInflater.from(context).inflate(R.layout.pop_detail_widget, null)
            val ivTriangle = contentView.findViewById<ImageView>(R.id.iv_triangle)
            val container = contentView.findViewById<LinearLayout>(R.id.cl_container)
            val previewUrl = if (Client.isEnableDarkMode()) {
                appWidget?.darkPreviewUrl
            } else {
                appWidget?.lightPreviewUrl
            }
            val ivBg = contentView.findViewById<ImageView>(R.id.iv_widget_bg)
            val style = appWidget?.style
            val layoutParams = ivBg.layoutParams
            val bgHeight: Int
            // A square bubble uses a fixed 418px preview on both sides; only style rectangle4x2
            // takes the screen-wide size below.
            if (style == null || style != rectangle4x2) {
                bgHeight = 418
                layoutParams.width = 418
            } else {
                // The rectangle keeps a 948:440 ratio. For example, a 1080px screen with dp_32_72
                // at 60px gives width 960 and height 960 × 440 / 948 = 445.
                val bgWidth = DeviceUtils.getUsableScreenWidth(AppGlobals.getContext()) -
                        AppGlobals.getContext().resources.getDimensionPixelOffset(R.dimen.dp_32_72) * 2
                bgHeight = bgWidth * 440 / 948
                layoutParams.width = bgWidth
            }
            layoutParams.height = bgHeight
            GlideUtil.load(
                context, ivBg, previewUrl,
                RequestOptions().placeholder(R.drawable.native_player_placeholder)
                    .error(R.drawable.native_player_placeholder)
            )
            val ivClose = contentView.findViewById<ImageView>(R.id.iv_close)
            // The mask goes up before the popup is even posted, and hidePop takes it down; every
            // exit path below calls hidePop.
            showWidgetBgMask(rootView, widgetBgMaskView, true, originThemeConfig, detailBottomButtonLayout)
            val popWindow = CommonPopWindow.PopupWindowBuilder(context).setView(contentView).setFocusable(false)
                .setOutsideTouchable(false)
                .size(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).create()
            anchor?.post {
                val popWidth = if (style == rectangle4x2) layoutParams.width else 418
                // The triangle is centred in the bubble, and the x offset centres the bubble over
                // the anchor. A y offset of −(anchor height + bgHeight) places the whole preview
                // above the anchor.
                ivTriangle.translationX = (popWidth - ivTriangle.width) / 2f
                popWindow.showAsDropDown(anchor, (anchor.width - popWidth) / 2, -(anchor.height + bgHeight))
                trackWidgetBubbleExpose(iNativeContext.pageRefInfo, appDetail)
                anchor.postDelayed({
                    hidePop(rootView, widgetBgMaskView, popWindow, originThemeConfig, detailBottomButtonLayout)
                }, widgetBubbleDelayTime)
            }
            ivClose.setOnClickListener {
                hidePop(rootView, widgetBgMaskView, popWindow, originThemeConfig, detailBottomButtonLayout)
                trackWidgetBubbleClick(iNativeContext.pageRefInfo, appDetail, detailWidgetClose)
            }
            container.setOnClickListener {
                hidePop(rootView, widgetBgMaskView, popWindow, originThemeConfig, detailBottomButtonLayout)
                trackWidgetBubbleClick(iNativeContext.pageRefInfo, appDetail, detailWidgetContainer)
                loadWidgetDialog(iNativeContext.uiContext.getContext(), appWidget?.deeplink)
            }
        }

        /**
         * Both conditions must hold: the activity supports the dialog and has not shown it yet.
         */
        private fun supportShowPromoteDownloadDialog(activity: BaseDetailActivity): Boolean {
            return activity.supportShowPromoteDownloadDialog() && !activity.hasShownBackToPromoteDownloadDialog
        }

        /**
         * Called from BackPressedListener when the "press again to exit" toast appears; nothing is
         * tracked if createOneTrackParams returns null.
         */
        private fun trackExitToastExpose(refInfo: RefInfo) {
            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (params != null) {
                params["item_type"] = "toast"
                params["item_name"] = "toast"
                params["exit_type"] = "back"
                OneTrackAnalyticUtils.trackEvent("expose", params)
            }
        }

        /**
         * Sends one dialog event. click_area is set only for "click" events; for "expose" it is
         * omitted even when passed. A null params map from createOneTrackParams skips the event.
         */
        private fun trackPromoteDownloadDialogEvent(
            refInfo: RefInfo,
            eventName: String,
            showType: String,
            appInfo: AppInfo,
            clickArea: String? = null
        ) {
            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (params != null) {
                if (eventName == "click") {
                    params["click_area"] = clickArea
                }
                params["item_type"] = appInfo.appInfoItemType
                params["item_name"] = appInfo.displayName
                params["show_type"] = showType
                OneTrackAnalyticUtils.trackEvent(eventName, params)
            }
        }

        /**
         * type equal to detailWidgetContainer is tracked as the bubble dialog; every other value
         * is tracked as its close button. show_type comes from getWidgetShowType.
         */
        internal fun trackWidgetBubbleClick(refInfo: RefInfo, appDetail: AppDetailV3?, type: Int) {
            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (params != null) {
                params["show_type"] = getWidgetShowType(appDetail)
                if (type == detailWidgetContainer) {
                    params["item_name"] = "add_widget_bubble_dialog"
                    params["item_type"] = "dialog"
                } else {
                    params["item_name"] = "add_widget_bubble_dialog_close_btn"
                    params["item_type"] = "button"
                }
                params["package_name"] = appDetail?.appInfo?.packageName
                OneTrackAnalyticUtils.trackEvent("click", params)
            }
        }

        internal fun trackWidgetBubbleExpose(refInfo: RefInfo, appDetail: AppDetailV3?) {
            val params = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            if (params != null) {
                params["show_type"] = getWidgetShowType(appDetail)
                params["item_name"] = "add_widget_bubble_dialog"
                params["item_type"] = "dialog"
                params["package_name"] = appDetail?.appInfo?.packageName
                OneTrackAnalyticUtils.trackEvent("expose", params)
            }
        }

        /**
         * Shared by the card, mini-card and popup intents. FORWARD_RESULT passes the caller's
         * result request on to the new page. CLEAR_TASK is added only when
         * ActivityUtil.needClearTask approves the current intent. Transitions on the current
         * activity are zeroed.
         */
        private fun updateNotFullScreenDetailIntent(activity: BaseActivity, intent: Intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            if (ActivityUtil.needClearTask(activity.intent)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Opens a full detail page for the same AppDetailV3 object with fetch_detail_already set
         * to false. Under the existing comment, the style config is swapped for jumpDetailUiConfig
         * only around the start call.
         */
        private fun viewToAppDetail(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3?) {
            val activity: BaseActivity = iNativeContext.uiContext.context()
            val intent = createDetailIntent(activity)
            // the jump config is only used by the opened page, the current one keeps its own
            val originUiConfig: UiConfig? = appDetail?.dmGrantResult?.styleInfoCheck?.data
            appDetail?.dmGrantResult?.styleInfoCheck?.data = appDetail?.jumpDetailUiConfig
            appDetail?.fromDetailJump = true
            intent.putExtra("app_detail", appDetail)
            intent.putExtra("fetch_detail_already", false)
            activity.startActivity(intent)
            // Put back after startActivity, so this page's object holds its original UiConfig
            // again.
            appDetail?.dmGrantResult?.styleInfoCheck?.data = originUiConfig
        }

        /**
         * Switches the empty-state icon, text colour and background to their dark-mode variants
         * when DarkUtils says so.
         */
        fun adaptDarkModeForEmptyView(emptyDetailView: FrameLayout) {
            val emptyIcon = emptyDetailView.findViewById<ImageView>(R.id.iv_empty_icon)
            val emptyText = emptyDetailView.findViewById<TextView>(R.id.empty_detail_view_tv)
            emptyIcon.setImageResource(DarkUtils.adaptDarkRes(R.drawable.icon_empty_detail, R.drawable.icon_empty_detail_dark))
            DarkUtils.adaptDarkTextColor(emptyText, R.color.tertiary_text_dark)
            DarkUtils.adaptDarkBackground(emptyDetailView)
        }

        /**
         * Writes cloud-game parameters straight into refInfo; compare addRefLocalParamCloudPlugin,
         * which writes to a clone. For installType 1, only cloud_play_type is set. For 2, channel,
         * show type, bandwidth and file size are also added. Any other value, or a null refInfo,
         * adds nothing.
         */
        fun addCloudGameLocalParam(
            appDetail: AppDetailV3,
            installType: Int?,
            buttonType: CloudGameTypeUtil.ButtonType,
            refInfo: RefInfo?
        ) {
            if (refInfo == null) {
                return
            }
            if (installType == 1) {
                refInfo.addLocalOneTrackParams("cloud_play_type", "cloud_play_only")
            } else if (installType == 2) {
                refInfo.addLocalOneTrackParams("cloud_play_type", "installable")
                refInfo.addLocalOneTrackParams("apk_channel", appDetail.installInfo?.cloudChannel ?: "")
                refInfo.addLocalOneTrackParams("related_show_type", getShowType(buttonType))
                refInfo.addSourceOneTrackParams("brand_width", SpeedTestManager.instance.speed)
                val appInfo = AppInfo.getByPackageName(appDetail.appInfo?.packageName)
                if (appInfo != null) {
                    // A diffSize of 0 means the full apkSize is reported; otherwise the diff size
                    // is. Dividing by 1024 turns bytes into KB, so 52428800 becomes 51200.
                    val apkSize = if (appInfo.diffSize == 0) appInfo.apkSize else appInfo.diffSize.toLong()
                    refInfo.addSourceOneTrackParams("download_file_size", apkSize / 1024)
                }
            }
        }

        /**
         * Returns a deep clone of refInfoOri with cloud-plugin parameters added, leaving the
         * page's own RefInfo untouched, or null when refInfoOri is null. Unlike
         * addCloudGameLocalParam, the channel, item, package, button word, show type, bandwidth
         * and size are added for every installType; only cloud_play_type depends on it.
         */
        fun addRefLocalParamCloudPlugin(
            installType: Int?,
            appDetail: AppDetailV3,
            buttonType: CloudGameTypeUtil.ButtonType,
            refInfoOri: RefInfo?
        ): RefInfo? {
            val refInfo = refInfoOri?.deepClone()
            if (refInfo != null) {
                if (installType == 1) {
                    refInfo.addLocalOneTrackParams("cloud_play_type", "cloud_play_only")
                } else if (installType == 2) {
                    refInfo.addLocalOneTrackParams("cloud_play_type", "installable")
                }
                refInfo.addLocalOneTrackParams("apk_channel", appDetail.installInfo?.cloudChannel ?: "")
                refInfo.addLocalOneTrackParams("item_id", appDetail.appInfo?.appId)
                refInfo.addLocalOneTrackParams("package_name", appDetail.appInfo?.packageName ?: "")
                refInfo.addSourceOneTrackParams("button_word", getButtonWord(buttonType))
                refInfo.addLocalOneTrackParams("show_type", getShowType(buttonType))
                refInfo.addLocalOneTrackParams("brand_width", SpeedTestManager.instance.speed)
                val appInfo = AppInfo.getByPackageName(appDetail.appInfo?.packageName)
                if (appInfo != null) {
                    val apkSize = if (appInfo.diffSize == 0) appInfo.apkSize else appInfo.diffSize.toLong()
                    refInfo.addLocalOneTrackParams("download_file_size", apkSize / 1024)
                }
            }
            return refInfo
        }

        @JvmStatic
        fun appendLoadingTimeIfNeeded(intent: Intent): Intent {
            if (PageConfig.get().isNewStyleLoadingSupported) {
                intent.putExtra("loadingViewTimeout", 10000)
            }
            return intent
        }

        @JvmStatic
        fun bindDownloadGuideSafetyHint(
            appDetail: AppDetailV3,
            layoutSafetyHint: View,
            safetyHint1: TextView,
            safetyHint2: TextView,
            layoutPISafeModeSafetyHint: View?,
            piSafeModeSafetyHint: TextView?,
            supportShowSafetyHint: Boolean
        ) {
            if (appDetail.needShowPISafeModeStyle()) {
                layoutPISafeModeSafetyHint?.visibility = View.VISIBLE
                layoutSafetyHint.visibility = View.GONE
                val safeModeStyleHint = appDetail.getSafeModeStyleHint()
                if (safeModeStyleHint != null && piSafeModeSafetyHint != null) {
                    piSafeModeSafetyHint.text = safeModeStyleHint
                }
                return
            }
            layoutPISafeModeSafetyHint?.visibility = View.GONE
            if (supportShowSafetyHint) {
                layoutSafetyHint.visibility = View.GONE
                return
            }
            val detailStyleHint = appDetail.dmGrantResult?.styleInfoCheck?.data?.detailStyleHint
            if (detailStyleHint != null) {
                if (detailStyleHint.isEmpty()) {
                    layoutSafetyHint.visibility = View.GONE
                    return
                }
                // forEachIndexed is inline, so "return" leaves bindDownloadGuideSafetyHint itself.
                // ["a", "b", "c"] sets "a" and "b" and stops at index 2; with a single hint,
                // safetyHint2 keeps whatever text it had.
                detailStyleHint.forEachIndexed { index, hint ->
                    when (index) {
                        0 -> safetyHint1.text = hint
                        1 -> safetyHint2.text = hint
                        else -> return
                    }
                }
                return
            }
            layoutSafetyHint.visibility = View.GONE
        }

        /**
         * Overrides installInfo.cloudBubbleText for weak network or low storage, except when
         * installType is 1. The storage check runs second, so when both apply the low-storage text
         * is the one that stays. A null tip or null installInfo leaves the text unchanged.
         */
        fun changeBubbleByNetworkAndStorage(installInfo: InstallInfo?, packageName: String?, installType: Int?) {
            if (installType == 1) {
                return
            }
            if (isNetworkSlow()) {
                val weakNetWorkTips = ExperimentManager.getWeakNetWorkTips()
                if (weakNetWorkTips != null && installInfo != null) {
                    installInfo.cloudBubbleText = weakNetWorkTips
                }
            }
            if (!isStorageEnough(packageName)) {
                val lowStorageTips = ExperimentManager.getLowStorageTips()
                if (lowStorageTips != null && installInfo != null) {
                    installInfo.cloudBubbleText = lowStorageTips
                }
            }
        }

        /**
         * True when the current language, lowercased, is exactly "en" or "bo"; all other languages
         * return false.
         */
        fun checkEnOrBoLocale(): Boolean {
            if (!com.xiaomi.appuniverse.util.TextUtils.equals(LanguageManager.get().language.lowercase(), "en")) {
                if (!com.xiaomi.appuniverse.util.TextUtils.equals(LanguageManager.get().language.lowercase(), "bo")) {
                    return false
                }
            }
            return true
        }

        fun clickRank(iNativeContext: INativeFragmentContext<BaseFragment>, cardInfo: HeaderCardInfo, position: Int) {
            val activity: Activity = iNativeContext.uiContext.context()
            val link = cardInfo.link
            if (link != null && link.startsWith("mimarket://rank")) {
                val uri = Uri.parse(cardInfo.link)
                MarketUtils.startNativeRankActivity(
                    activity,
                    ExtraParser.getStringFromUri(uri, "tab"),
                    ExtraParser.getStringFromUri(uri, "subTab")
                )
            } else {
                val intent = MarketUtils.parseUrlIntoIntentForWeb(
                    activity,
                    handleUrl(iNativeContext, cardInfo.link) + "&back=true"
                ) ?: return
                intent.putExtra("title", activity.getString(R.string.category_rank))
                intent.putExtra(":miui:starting_window_label", activity.getString(R.string.category_rank))
                activity.startActivity(intent)
            }
            DetailTrackUtils.trackClickEvent(iNativeContext, "category_info")
            val params = HashMap<String, Any?>()
            params["item_position"] = position
            params["item_type"] = cardInfo.type
            val cardPosition = cardInfo.cardPosition
            if (cardPosition != null) {
                // card_position is a String on the card and is converted with toInt, so a
                // non-numeric value would throw here.
                params["card_position"] = cardPosition.toInt()
            }
            // item_name joins the two card values with "/", e.g. "4.5/Rating"; a null side is
            // written as the text "null".
            params["item_name"] = cardInfo.topValue + "/" + cardInfo.bottomValue
            DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", params)
        }

        @JvmStatic
        fun createBottomMiniCardIntent(activity: BaseActivity): Intent {
            val intent = Intent(activity.intent)
            intent.setClass(activity, AppDetailCardActivity::class.java)
            updateNotFullScreenDetailIntent(activity, intent)
            return intent
        }

        @JvmStatic
        fun createDetailIntent(activity: BaseActivity, screenOrientation: Boolean? = null): Intent {
            val intent = createWrappedIntent(activity.intent)
            if (screenOrientation == true) {
                intent.setClass(activity, AppDetailActivityDirectPost::class.java)
            } else {
                intent.setClass(activity, AppDetailActivityInner::class.java)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            if (!ExtraParser.getBooleanFromIntent(activity.intent, "back", false) && screenOrientation != true) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.transferCallingPackage(intent)
            return intent
        }

        @JvmStatic
        fun createDetailPopupIntent(activity: BaseActivity, targetPage: String? = null): Intent {
            val intent = createWrappedIntent(activity.intent)
            intent.setClass(activity, AppDetailPopupActivity::class.java)
            intent.putExtra("entrance", "detailpopup")
            if (targetPage != null) {
                intent.putExtra("targetPage", targetPage)
            }
            updateNotFullScreenDetailIntent(activity, intent)
            return intent
        }

        @JvmStatic
        fun createEmiDetailIntent(activity: BaseActivity): Intent {
            val intent = createWrappedIntent(activity.intent)
            intent.setClass(activity, EmiAdWebActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            if (!ExtraParser.getBooleanFromIntent(activity.intent, "back", false)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.transferCallingPackage(intent)
            return intent
        }

        @JvmStatic
        fun createPopupMiniCardIntent(activity: BaseActivity): Intent {
            val intent = Intent(activity.intent)
            intent.setClass(activity, AppDetailMiniCardActivity::class.java)
            updateNotFullScreenDetailIntent(activity, intent)
            return intent
        }

        @JvmStatic
        fun createWrappedIntent(intent: Intent): Intent {
            return appendLoadingTimeIfNeeded(Intent(intent))
        }

        /**
         * Builds the icon URL and border for the detail's own icon. Without a dynamic icon, the
         * URL is thumbnail + "/jpeg/h" + size + quality + "/" + icon, falling back to iconStamp
         * and then to "". With a dynamic icon, "thumbnail" in the host becomes "download" and the
         * icon name is appended. The border is black 10% only in light mode without
         * newDetailThemeConfig, and white 20% otherwise.
         */
        fun displayAppIcon(context: Context, ivAppIcon: ImageView, appDetail: AppDetailV3, size: Int, radius: Int) {
            val quality = if (DeviceUtils.isHighendDeviceLevel()) 100 else 80
            val iconUrl: String
            if (TextUtils.isEmpty(appDetail.appInfo?.dynamicIconByClientConfig)) {
                var icon = appDetail.appInfo?.icon
                if (TextUtils.isEmpty(icon)) {
                    icon = appDetail.appInfo?.iconStamp ?: ""
                }
                // Size and quality are joined with no separator: size 96 with quality 80 gives
                // "…/jpeg/h9680/icon".
                iconUrl = appDetail.thumbnail + "/jpeg/h" + size + quality + "/" + icon
            } else {
                iconUrl = appDetail.thumbnail?.replace("thumbnail", "download") + "/" +
                        appDetail.appInfo?.dynamicIconByClientConfig
            }
            val borderColor = if (!Client.isEnableDarkMode()) {
                if (appDetail.appInfo?.newDetailThemeConfig == null) {
                    context.getColor(R.color.black_10_transparent)
                } else {
                    context.getColor(R.color.white_20_transparent)
                }
            } else {
                context.getColor(R.color.white_20_transparent)
            }
            ImageUtils.loadNativeAppIcon(ivAppIcon, size, size, iconUrl, radius, borderColor)
        }

        /**
         * Same URL format as the detail overload, using the thumbnail host from HostConfig.
         */
        fun displayAppIcon(context: Context, ivAppIcon: ImageView, iconUrl: String, size: Int, radius: Int) {
            val thumbnail = HostConfig.getImageThumbnail()
            displayAppIcon(context, ivAppIcon, thumbnail, iconUrl, size, radius)
        }

        fun displayAppIcon(
            context: Context,
            ivAppIcon: ImageView,
            thumbnail: String,
            icon: String,
            size: Int,
            radius: Int
        ) {
            ImageUtils.loadNativeAppIcon(
                ivAppIcon, size, size,
                thumbnail + "/jpeg/h" + size + (if (DeviceUtils.isHighendDeviceLevel()) 100 else 80) + "/" + icon,
                radius,
                if (Client.isEnableDarkMode()) context.getColor(R.color.white_20_transparent)
                else context.getColor(R.color.black_10_transparent)
            )
        }

        @JvmStatic
        fun ensurePageExitType(pageRefInfo: RefInfo): String {
            var exitType = pageRefInfo.getTransmitParam("exit_type")
            if (TextUtils.isEmpty(exitType)) {
                exitType = "back"
            }
            pageRefInfo.addSourceOneTrackParams("exit_type", exitType)
            return exitType
        }

        /**
         * Builds the launch JSON for a cloud game. A null value handed to JSONObject.put removes
         * that key instead of storing null, so missing fields are simply absent. A JSONException
         * is only logged, and the partly filled object is still returned.
         */
        fun genCloudPlayParam(appDetail: AppDetailV3, buttonType: CloudGameTypeUtil.ButtonType): JSONObject {
            val json = JSONObject()
            val imageUrl = UriUtils.getImageUrl(appDetail.appInfo?.thumbnail, appDetail.appInfo?.icon, -1, -1, 90)
            try {
                json.put("appId", appDetail.appInfo?.appId)
                json.put("displayName", appDetail.appInfo?.displayName)
                json.put("appChannel", appDetail.installInfo?.cloudChannel)
                json.put("appIconUrl", imageUrl)
                json.put("packageName", appDetail.appInfo?.packageName)
                json.put("startType", CloudGameTypeUtil.getStartType(buttonType))
            } catch (e: JSONException) {
                Log.e("SearchAppsAdapter", "genCloudPlayParam failed : $e")
            }
            return json
        }

        @JvmStatic
        fun getBannerImage(appDetail: AppDetailV3): String? {
            if (DeviceUtils.isScreenOrientationPortrait() && appDetail.showTopBanner()) {
                return appDetail.appInfo?.bannerPic
            }
            return null
        }

        fun getBetaTestBtnShowType(refInfo: RefInfo): BetaTestBtnStyle {
            // Returns only INSTALL_LEFT (state 1) or INSTALL_RIGHT (any other state, including
            // none).
            return if (refInfo.betaTestButtonState != 1) BetaTestBtnStyle.INSTALL_RIGHT else BetaTestBtnStyle.INSTALL_LEFT
        }

        fun getButtonType(packageName: String, isBanPlayWhileDownload: Boolean): CloudGameTypeUtil.ButtonType {
            return CloudGameTypeUtil.getButtonType(packageName, isBanPlayWhileDownload)
        }

        fun getButtonWord(btnType: CloudGameTypeUtil.ButtonType): String {
            return when (btnType) {
                CloudGameTypeUtil.ButtonType.DOWNLOAD -> "cloud_play_download"
                CloudGameTypeUtil.ButtonType.UPDATE -> "cloud_play_update"
                else -> "cloud_play"
            }
        }

        /**
         * Estimated tip width in dp: fixed padding of 8 + 27.64 plus 10 per character, so 5
         * characters give 85.64. ShowPopRunnable turns it into px to centre the tip.
         */
        fun getCloudTipsWidthByDp(text: String): Float {
            return 8 + 27.64f + text.length * 10
        }

        @JvmStatic
        fun getIgnoreCancelStatus(intent: Intent): Int {
            val hasDetailStyle = ExtraParser.isKeyExistInIntent(intent, "detailStyle")
            val ignoreCancelType = ExtraParser.getIntFromIntent(intent, "ignoreCancelType", -1)
            if (!hasDetailStyle && ignoreCancelType == 0) {
                return 0
            }
            if (ExtraParser.getIntFromIntent(intent, "detailStyle", 0) == 4) {
                if (ClientConfig.get().enableDirectMiniCardIgnoreCancel || ignoreCancelType == 2) {
                    return 2
                }
                if (ignoreCancelType == 1) {
                    return 1
                }
            }
            return -1
        }

        /**
         * Merges the experiment cloud-game texts into a new InstallInfo. The experiment texts and
         * type 2 are used only when getCloudInfo returns something and the speed is not Middle;
         * for DEFAULT buttons getCloudInfo already returns null. Otherwise the old type, when
         * non-null, and the old texts stay. Channel, cloudGameType and inBlackList are always
         * copied from oldInfo. For example, DOWNLOAD at Fast speed gives type 2 with the
         * experiment texts; at Middle speed it keeps the old ones.
         */
        fun getInstallInfo(btnType: CloudGameTypeUtil.ButtonType, oldInfo: InstallInfo): InstallInfo {
            val cloudInfo = getCloudInfo(btnType)
            val cloudChannel = oldInfo.cloudChannel
            var type: Int
            var buttonText: String
            var bubbleText: String
            if (cloudInfo != null) {
                type = 2
                buttonText = cloudInfo.buttonText.toString()
                bubbleText = cloudInfo.bubbleText.toString()
            } else {
                bubbleText = ""
                type = 0
                buttonText = ""
            }
            if (cloudInfo == null || !isCloudBtnDefault(btnType) &&
                CloudGameTypeUtil.getCurrentSpeed() == CloudGameTypeUtil.SpeedType.Middle
            ) {
                val oldType = oldInfo.type
                if (oldType != null) {
                    type = oldType
                }
                buttonText = oldInfo.cloudButtonText.toString()
                bubbleText = oldInfo.cloudBubbleText.toString()
            }
            return InstallInfo(type, cloudChannel, buttonText, bubbleText, oldInfo.cloudGameType, oldInfo.inBlackList)
        }

        /**
         * Returns −1 when PkgUtils finds no package info.
         */
        fun getPersonalAssistantVersion(): Int {
            val packageInfo = PkgUtils.getPackageInfo("com.miui.personalassistant", 0)
            return packageInfo?.versionCode ?: -1
        }

        /**
         * Gives the plain privacy title unless the fragment context asks for an adjusted one. The
         * adjusted title depends on whether an in-app privacy page exists: a description title
         * when it does, a policy title when it does not.
         */
        fun getPrivacyTitle(iNativeContext: INativeFragmentContext<BaseFragment>, appPrivacy: String?): String {
            return if (!iNativeContext.needAdjustPrivacyTitle()) {
                iNativeContext.uiContext.getString(R.string.privacy)
            } else {
                if (appPrivacy.isNullOrEmpty()) {
                    iNativeContext.uiContext.getString(R.string.app_detail_privacy_policy)
                } else {
                    iNativeContext.uiContext.getString(R.string.app_detail_privacy_description)
                }
            }
        }

        fun getShowType(btnType: CloudGameTypeUtil.ButtonType): String {
            return when (btnType) {
                CloudGameTypeUtil.ButtonType.DOWNLOAD -> "cloudGame_download"
                CloudGameTypeUtil.ButtonType.UPDATE -> "cloudGame_update"
                else -> "cloudGame"
            }
        }

        fun getWidgetShowType(appDetail: AppDetailV3?): String? {
            // Uses the same style rule as the bubble layout, and returns null when the detail has
            // no widget.
            val appWidget = appDetail?.appWidget ?: return null
            val style = appWidget.style
            return if (style == null || style != rectangle4x2) "square_bubble" else "rectangle_bubble"
        }

        /**
         * The URL gets the ref parameters from handleUrl. Nothing opens when MarketUtils cannot
         * turn it into an intent.
         */
        fun handleClickFeedback(iNativeContext: INativeFragmentContext<BaseFragment>, context: Context, url: String) {
            val intent = MarketUtils.parseUrlIntoIntentForWeb(context, handleUrl(iNativeContext, url)) ?: return
            val title = context.getString(R.string.app_detail_security_report)
            intent.putExtra("title", title)
            intent.putExtra(":miui:starting_window_label", title)
            context.startActivity(intent)
        }

        fun handleClickSecurityInfo(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            context: Context,
            appBasicInfo: AppInfoV3
        ) {
            val intent = MarketUtils.parseUrlIntoIntentForWeb(
                context,
                handleUrl(iNativeContext, appBasicInfo.securityInfo?.link)
            ) ?: return
            val title = context.getString(R.string.app_detail_security_report)
            intent.putExtra("title", title)
            intent.putExtra(":miui:starting_window_label", title)
            context.startActivity(intent)
        }

        /**
         * Appends refs, sid and exp_id, in that order, each only when non-empty. It returns ""
         * when the result is null, for instance when originUrl is null and nothing was appended.
         */
        fun handleUrl(iNativeContext: INativeFragmentContext<BaseFragment>, originUrl: String?): String {
            var url = originUrl
            val pageRefInfo = iNativeContext.pageRefInfo
            if (!pageRefInfo.refs.isNullOrEmpty()) {
                url = UriUtils.appendParameter(url, "refs", pageRefInfo.refs)
            }
            if (!pageRefInfo.getSId().isNullOrEmpty()) {
                url = UriUtils.appendParameter(url, "sid", pageRefInfo.getSId())
            }
            val expId = OneTrackParams.getExpId()
            if (!expId.isNullOrEmpty()) {
                url = UriUtils.appendParameter(url, "exp_id", expId)
            }
            return url ?: ""
        }

        fun isDirectMailStyle(view: View): Boolean {
            // Judged purely by the class of the view's context: the popup, card and mini-card
            // detail activities plus the source-file ads activity.
            val context = view.context
            return context is AppDetailPopupActivity || context is AppDetailCardActivity ||
                    context is DetailMiniCardActivity || context is AppDetailMiniCardActivity ||
                    context is SourceFileDownloadAdsActivity
        }

        /**
         * Asks the provider whether it can show the widget detail page. Any exception, for
         * instance when the provider is not present, is printed and treated as false, and so is a
         * null Bundle.
         */
        fun isMiuiWidgetDetailPageSupported(): Boolean {
            val uri = Uri.parse(CONTENT_PERSIONAL_ASSISANT)
            try {
                val bundle = AppGlobals.getContentResolver().call(uri, METHOD_NAME_WIDGET, null, null)
                if (bundle != null) {
                    return bundle.getBoolean(METHOD_NAME_WIDGET)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Runs only while the download button reports STATUS_NORMAL. When the app is no longer
         * installed but its widget bubble was recorded, the record is cleared, so the bubble can
         * show again after a reinstall, and the widget button is hidden.
         */
        fun judgeClearWidgetRecord(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            appDetail: AppDetailV3?,
            rootView: View?,
            btnWidget: DetailWidgetButton?,
            actionContainer: ActionContainer?
        ) {
            val status = actionContainer?.getHelper()?.appInfo?.status
            if (status != AppInfo.AppStatus.STATUS_NORMAL) {
                return
            }
            if (appDetail == null) {
                return
            }
            val packageName = appDetail.appInfo?.packageName
            if (packageName != null && !CloudGameTypeUtil.isInstalled(packageName) && isShowWidgetBubbleOnce(appDetail)) {
                clearWidgetRecord(appDetail.appInfo?.appId)
                if (rootView != null && btnWidget != null) {
                    hideWidgetButton(iNativeContext.uiContext, btnWidget, rootView)
                }
            }
        }

        /**
         * Launches a cloud game from the launchInfo JSON string, but only when its appId text
         * equals the detail's appId. Display fields are filled from the detail, the start type is
         * forced to DEFAULT, and a cloned RefInfo with cloud-plugin parameters is passed along.
         * Malformed JSON or any launch error is logged; a null string or an appId mismatch does
         * nothing.
         */
        fun launchCloudGame(
            uiContext: UIContext<*>,
            appDetail: AppDetailV3,
            launchInfo: String?,
            installType: Int?,
            pageRefInfo: RefInfo?
        ) {
            if (launchInfo == null) {
                return
            }
            try {
                val launchJson = JSONObject(launchInfo)
                if (launchJson.optString("appId") == appDetail.appInfo?.appId.toString()) {
                    val imageUrl = UriUtils.getImageUrl(appDetail.appInfo?.thumbnail, appDetail.appInfo?.icon, -1, -1, 90)
                    launchJson.put("displayName", appDetail.appInfo?.displayName)
                    launchJson.put("appChannel", appDetail.installInfo?.cloudChannel)
                    launchJson.put("appIconUrl", imageUrl)
                    launchJson.put("packageName", appDetail.appInfo?.packageName)
                    launchJson.put("startType", CloudGameTypeUtil.StartType.DEFAULT.value)
                    val refInfo = addRefLocalParamCloudPlugin(
                        installType, appDetail,
                        CloudGameTypeUtil.ButtonType.DEFAULT, pageRefInfo
                    )
                    CloudGameLaunchManager.Instance.launchCloudGame(uiContext, launchJson, refInfo)
                }
            } catch (e: Exception) {
                Log.e("AppDetailUtils", "", e)
            }
        }

        /**
         * Cuts to num characters and adds "..." only when the text is longer: ("abcdef", 4) gives
         * "abcd...", while an empty text or one of num characters or fewer is returned unchanged.
         */
        fun limitTextNumber(s: String, num: Int): String {
            var text = s
            if (!TextUtils.isEmpty(text) && text.length > num) {
                text = text.substring(0, num) + "..."
            }
            return text
        }

        /**
         * Opens the widget deeplink as an ACTION_VIEW intent. This needs a non-empty deeplink and
         * support reported by the provider. NEW_TASK lets a non-activity context start it, and a
         * null context does nothing.
         */
        fun loadWidgetDialog(context: Context?, dp: String?) {
            if (!dp.isNullOrEmpty() && isMiuiWidgetDetailPageSupported()) {
                val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(dp))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context?.startActivity(intent)
            }
        }

        @JvmStatic
        fun onPauseLogI(context: Context?, tag: String, message: String) {
            if (context is AppDetailActivityInner) {
                Log.i("$tag-onPause", message)
            }
        }

        @JvmOverloads
        fun openPrivacyPage(
            context: Context?,
            appPrivacy: String?,
            privacyUrl: String?,
            iNativeContext: INativeFragmentContext<*>? = null
        ) {
            if (context == null) {
                return
            }
            if (!appPrivacy.isNullOrEmpty()) {
                val bundle = Bundle()
                bundle.putBoolean("show_sicon", false)
                bundle.putBoolean("show_dicon", false)
                MarketUtils.startCommonWebActivity(
                    context, appPrivacy,
                    context.getString(R.string.app_detail_privacy_description), bundle
                )
            } else if (!privacyUrl.isNullOrEmpty()) {
                var intent: Intent
                // The browser-webview route applies only to the three source-file fragments, and
                // only when the page was opened by that browser package.
                if ((iNativeContext is DetailWithSourceFileFragment || iNativeContext is DetailWithSourceButtonFragment ||
                            iNativeContext is SourceFileAdsFragment) &&
                    "com.android.browser" == iNativeContext?.uiContext?.callingPackage
                ) {
                    // opened from the browser: show the policy inside the browser's own webview
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse("mibrowser://webview/webview"))
                    // If nothing can handle the webview intent, the URL is parsed like any other
                    // privacy link; the URL extra is added only to the webview intent.
                    if (PkgUtils.isIntentAvailable(intent)) {
                        intent.putExtra("PARAMS_URL", privacyUrl)
                    } else {
                        intent = parsePrivacyIntent(privacyUrl)
                    }
                } else {
                    intent = parsePrivacyIntent(privacyUrl)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                MarketApp.showToast(context.getString(R.string.app_detail_privacy_policy_null_tips), Toast.LENGTH_SHORT)
            }
        }

        /**
         * Copies the ad-related fields of an AppInfoV3 into this RefInfo: tag id, app id, package,
         * rId, ads, ext and both monitor URL lists.
         */
        fun RefInfo.refresh(appInfo: AppInfoV3) {
            addLocalOneTrackParams("tag_id", appInfo.adsTagId)
            addAppId(appInfo.appId)
            addPackageName(appInfo.packageName)
            addRId(appInfo.rId)
            addAd(appInfo.ads)
            addAdEx(appInfo.ext)
            addViewMonitorUrl(appInfo.viewMonitorUrl)
            addClickMonitorUrl(appInfo.clickMonitorUrl)
        }

        /**
         * Calls the refresh extension, as a plain function.
         */
        fun refreshRefInfo(refInfo: RefInfo, appInfo: AppInfoV3) {
            refInfo.refresh(appInfo)
        }

        @JvmOverloads
        fun setDownloadContainerColor(
            actionContainer: ActionContainer,
            themeConfig: ThemeConfig,
            isPersonalizePage: Boolean? = false,
            showGrayBtn: Boolean? = null
        ) {
            if (showGrayBtn == true) {
                ContainerConfigUtils.setDetailV3ChildDisableThemeColor(actionContainer.baseViewConfig)
                return
            }
            val stickOutColor = ColorUtils.stringToColorInt(themeConfig.stickOutColor)
            // stick-out color at 20% alpha laid over the page background
            val backgroundColor = androidx.core.graphics.ColorUtils.compositeColors(
                ColorUtils.stringToColorInt(themeConfig.stickOutColor, "33"),
                ColorUtils.stringToColorInt(themeConfig.backgroundColor)
            )
            ContainerConfigUtils.setDetailV3ThemeColor(
                actionContainer.baseViewConfig, backgroundColor,
                stickOutColor, stickOutColor,
                if (isPersonalizePage == true) ColorUtils.stringToColorInt(themeConfig.textColor) else -1,
                stickOutColor
            )
        }

        /**
         * Each result goes to the subscriber first, then to the button through
         * SubscribeCallbackWrapper. Nothing is set when helper is null.
         */
        fun setSubscribeCallback(
            subscribeButton: SubscribeButton,
            subscribeCallback: SubscribeCallback,
            appInfoJson: String?
        ) {
            val helper = subscribeButton.helper
            helper?.subscribeCallback = SubscribeCallbackWrapper(subscribeCallback, appInfoJson, subscribeButton)
        }

        @JvmOverloads
        fun setSubscribeContainerColor(
            actionContainer: ActionContainer,
            appInfo: AppInfo,
            themeConfig: ThemeConfig,
            isPersonalizePage: Boolean? = false,
            showGrayBtn: Boolean? = null
        ) {
            if (showGrayBtn == true) {
                ContainerConfigUtils.setDetailV3ChildDisableThemeColor(actionContainer.baseViewConfig)
                return
            }
            actionContainer.baseViewConfig.borderWidth = 0.0f
            actionContainer.baseViewConfig.normalTextStyle = 1
            actionContainer.baseViewConfig.subscribeNormalTextColor =
                if (isPersonalizePage == true) ColorUtils.stringToColorInt(themeConfig.textColor) else -1

            actionContainer.baseViewConfig.subscribeBackgroundColor = ColorUtils.stringToColorInt(themeConfig.reserveColor)
            actionContainer.baseViewConfig.subscribedNormalTextColor = ColorUtils.stringToColorInt("#666666")
            actionContainer.baseViewConfig.subscribedBackgroundColor = ColorUtils.stringToColorInt(themeConfig.reservedColor)
        }

        /**
         * Only removable apps are checked. The hidden-state lookup runs on Dispatchers.IO, and it
         * counts only when it returns exactly "true".
         */
        suspend fun shouldShowRestoreHiddenAppButton(context: Context, info: AppInfo): Boolean {
            if (info.isRemovableApp()) {
                return withContext(Dispatchers.IO) {
                    MiuiUtils.isAppHidded(context, info.packageName) == "true"
                }
            }
            return false
        }

        /**
         * Starts beta-test subscription on a clone of the page RefInfo, so the extra parameters
         * stay off the page's own one. Subscribe type 1 shows a confirm dialog; its positive
         * button triggers requestSubscribe on the subscribe button in rootView. Type 2 subscribes
         * at once and shows the auto-download hint on success, while errors are ignored. The
         * method returns early when the context is not a BaseActivity or the detail has no V1
         * AppInfo.
         */
        fun showBetaTestDialog(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3, rootView: View) {
            val activity = iNativeContext.uiContext.context() as? BaseActivity ?: return
            val subscribeType = ExperimentManager.getGameBetaTestSubscribeType()
            val appInfoV1 = appDetail.getAppInfoV1() ?: return
            val refInfo = iNativeContext.pageRefInfo.clone()
            refInfo.addLocalOneTrackParams("current_node_state", getBetaTestParam(getBetaTestBtnShowType(refInfo)))
            refInfo.addLocalOneTrackParams("package_name", appDetail.appInfo?.packageName)
            refInfo.addLocalOneTrackParams("button_word", "can_subscribe")
            if (subscribeType == CLOSE_TEXT_EXP_DIALOG_ASK_TYPE) {
                SubscribeAppManager.manager.showCloseTextSubscribeConfirmDialog(appInfoV1, refInfo, activity, BetaTestDialogListener(rootView))
            } else if (subscribeType == CLOSE_TEXT_EXP_DIALOG_AUTODOWN_TYPE) {
                SubscribeAppManager.manager.subscribe(activity, appInfoV1, refInfo, false, object : RequestSubscribeCallback() {
                    override fun onSuccess() = showAutoDownloadDialog(appInfoV1, refInfo, activity)
                    override fun onError(code: Int) {}
                })
            }
        }

        /**
         * True when the subscribe state is CAN_SUBSCRIBE or SUBSCRIBED, the two states that call
         * for the double-button layout.
         */
        fun showDoubleBtnBetaTest(appDetail: AppDetailV3): Boolean {
            val subscribed = appDetail.appInfo?.isSubscribed
            return subscribed == AppInfo.AppSubscribeState.CAN_SUBSCRIBE.state ||
                    subscribed == AppInfo.AppSubscribeState.SUBSCRIBED.state
        }

        fun showDownloadButton(
            restoreHiddenAppButton: TextView,
            actionContainer: ActionContainer,
            topBar: AppDetailTopBarV3? = null,
            layoutType: String? = null
        ) {
            restoreHiddenAppButton.visibility = View.GONE
            actionContainer.visibility = View.VISIBLE
            if (topBar != null && (layoutType == "topMultiButton" || layoutType == "topSingleButton") &&
                topBar.restoreHiddenAppButton.visibility == View.VISIBLE
            ) {
                topBar.restoreHiddenAppButton.visibility = View.GONE
                topBar.actionContainer.visibility = View.VISIBLE
            }
        }

        /**
         * True when this button type's bubble was already shown, as recorded by its own preference
         * flag. On the first qualifying call, the flag is set and false is returned. The second
         * DOWNLOAD call then returns true. When shouldShowBubbleOnce is false, or the type is none
         * of the three, it returns false and no flag is touched.
         */
        fun showPopOnce(pkg: String?, btnType: CloudGameTypeUtil.ButtonType, installInfo: InstallInfo): Boolean {
            val hasShowDefault = PrefUtils.getBoolean("pref_has_show_cloud_game_popup", false)
            val hasShowDownload = PrefUtils.getBoolean("pref_has_show_cloud_game_popup_download", false)
            val hasShowUpdate = PrefUtils.getBoolean("pref_has_show_cloud_game_popup_update", false)
            if (shouldShowBubbleOnce(pkg, installInfo)) {
                when (btnType) {
                    CloudGameTypeUtil.ButtonType.DEFAULT -> {
                        if (hasShowDefault) {
                            return true
                        }
                        PrefUtils.setBoolean("pref_has_show_cloud_game_popup", true)
                    }
                    CloudGameTypeUtil.ButtonType.DOWNLOAD -> {
                        if (hasShowDownload) {
                            return true
                        }
                        PrefUtils.setBoolean("pref_has_show_cloud_game_popup_download", true)
                    }
                    CloudGameTypeUtil.ButtonType.UPDATE -> {
                        if (hasShowUpdate) {
                            return true
                        }
                        PrefUtils.setBoolean("pref_has_show_cloud_game_popup_update", true)
                    }
                    else -> {
                    }
                }
            }
            return false
        }

        fun showRestoreHiddenAppButton(
            restoreHiddenAppButton: TextView,
            actionContainer: ActionContainer,
            topBar: AppDetailTopBarV3? = null,
            layoutType: String? = null
        ) {
            restoreHiddenAppButton.visibility = View.VISIBLE
            actionContainer.visibility = View.GONE
            if (topBar != null && (layoutType == "topMultiButton" || layoutType == "topSingleButton") &&
                topBar.actionContainer.visibility == View.VISIBLE
            ) {
                topBar.restoreHiddenAppButton.visibility = View.VISIBLE
                topBar.actionContainer.visibility = View.GONE
            }
        }

        fun showWidgetButton(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            rootView: View?,
            appDetail: AppDetailV3?,
            btnWidget: DetailWidgetButton?,
            actionContainer: ActionContainer?
        ) {
            if (appDetail == null) {
                return
            }
            val packageName = appDetail.appInfo?.packageName ?: return
            if (!CloudGameTypeUtil.isInstalled(packageName)) {
                val status = actionContainer?.getHelper()?.appInfo?.status
                if (status != AppInfo.AppStatus.STATUS_INSTALLING) {
                    return
                }
            }
            if (appDetail.appWidget != null && btnWidget != null) {
                btnWidget.bindServerData(iNativeContext, appDetail)
                btnWidget.visibility = View.VISIBLE
                if (rootView != null) {
                    adjustLayoutWidget(iNativeContext.uiContext, btnWidget, rootView)
                }
            }
        }

        fun showWidgetButtonInstalling(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            rootView: View?,
            appDetail: AppDetailV3?,
            btnWidget: DetailWidgetButton?,
            widgetBgMaskView: View?,
            detailBottomButtonLayout: DetailBottomButtonLayout,
            originThemeConfig: ThemeConfig?
        ) {
            if (appDetail != null && appDetail.appWidget != null && btnWidget != null) {
                btnWidget.bindServerData(iNativeContext, appDetail)
                btnWidget.visibility = View.VISIBLE
                if (rootView != null) {
                    adjustLayoutWidget(iNativeContext.uiContext, btnWidget, rootView)
                }
                showWidgetPop(
                    iNativeContext, btnWidget, appDetail, rootView,
                    widgetBgMaskView, detailBottomButtonLayout, originThemeConfig
                )
            }
        }

        fun startAppReviewsPage(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3?) {
            // extra_query_params is the page RefInfo's parameter JSON, parsed and serialized
            // again. The full AppDetailV3 goes along so the reviews page has the app data.
            val activity: Activity = iNativeContext.uiContext.context()
            val intent = Intent(activity, AppReviewsActivity::class.java)
            intent.putExtra("pageType", "reviewList")
            intent.putExtra("title", appDetail?.appInfo?.displayName)
            intent.putExtra("ref", iNativeContext.pageRefInfo.downloadRef)
            intent.putExtra(
                "extra_query_params",
                JSONObject(iNativeContext.pageRefInfo.getAllParamsJSONString(true)).toString()
            )
            intent.putExtra("app_detail", appDetail)
            activity.startActivity(intent)
        }

        /**
         * Same tracking as clickRank without card_position, under the "app_comment" click.
         */
        fun trackCommentClick(iNativeContext: INativeFragmentContext<BaseFragment>, cardInfo: HeaderCardInfo, position: Int) {
            DetailTrackUtils.trackClickEvent(iNativeContext, "app_comment")
            val params = HashMap<String, Any?>()
            params["item_position"] = position
            params["item_type"] = cardInfo.type
            params["item_name"] = cardInfo.topValue + "/" + cardInfo.bottomValue
            DetailTrackUtils.trackOneTrackEvent(iNativeContext, "click", params)
        }

        @JvmStatic
        fun tryLaunchAutoDeeplink(
            iNativeContext: INativeFragmentContext<BaseFragment>,
            appDetailV3: AppDetailV3,
            actionContainer: ActionContainer
        ) {
            if (iNativeContext.uiContext.isFromExternal() && !appDetailV3.isSubscribeApp() &&
                appDetailV3.supportAutoLoadDeepLink() &&
                !TextUtils.isEmpty(iNativeContext.pageRefInfo.autoDeeplink) &&
                getAutoDeeplinkLaunchIntent(iNativeContext.pageRefInfo.autoDeeplink, appDetailV3.getAppInfoV1()) != null
            ) {
                if (actionContainer.getItemAction() !is ActionMainDownloadView) {
                    return
                }
                // Called before the simulated click, so the page skips its usual one-second wait.
                iNativeContext.uiContext.setViewNotNeedWaitOneSecond(true)
                val downloadView = actionContainer.getItemAction() as ActionMainDownloadView
                iNativeContext.pageRefInfo.addOpenType("auto")
                downloadView.callOnClick()
            }
        }

        @JvmStatic
        fun tryLaunchAutoDeeplinkForH5(iNativeContext: INativeFragmentContext<BaseFragment>, appDetailV3: AppDetailV3) {
            if (iNativeContext.uiContext.isFromExternal() && !appDetailV3.isSubscribeApp() &&
                appDetailV3.supportAutoLoadDeepLink() &&
                !TextUtils.isEmpty(iNativeContext.pageRefInfo.autoDeeplink)
            ) {
                val launchIntent = getAutoDeeplinkLaunchIntent(
                    iNativeContext.pageRefInfo.autoDeeplink,
                    appDetailV3.getAppInfoV1()
                )
                if (launchIntent != null) {
                    iNativeContext.uiContext.setViewNotNeedWaitOneSecond(true)
                    DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                        0, iNativeContext.pageRefInfo, appDetailV3.getAppInfoV1(), true
                    )
                    iNativeContext.pageRefInfo.addOpenType("auto")
                    iNativeContext.uiContext.startActivity(launchIntent)
                    DownloadButtonTrackUtils.DownloadTrack.onAdClickOpenAnalyticTrack(
                        1, iNativeContext.pageRefInfo, appDetailV3.getAppInfoV1(), true
                    )
                }
            }
        }

        @JvmStatic
        fun tryLaunchFloatCardAutoDeeplink(appDetailV3: AppDetailV3, actionContainer: ActionContainer) {
            val itemAction = actionContainer.getItemAction()
            if (itemAction != null) {
                val refInfo = actionContainer.getHelper().refInfo
                if (refInfo != null && getAutoDeeplinkLaunchIntent(refInfo.autoDeeplink, appDetailV3.getAppInfoV1()) != null) {
                    refInfo.addOpenType("auto")
                    itemAction.callOnClick()
                    FloatWindowManager.getInstance()?.doFinish(false)
                }
            }
        }

        /**
         * Inflates and binds the beta-test subscribe button, then lays out the button row. After
         * the first inflate the ViewStub is gone from the hierarchy, so later calls find no stub
         * and change nothing. The current_node_state parameter is written to the page RefInfo
         * before inflating.
         */
        fun updateSubscribeBtn(iNativeContext: INativeFragmentContext<BaseFragment>, rootView: View, appDetail: AppDetailV3?) {
            val betaTestBtnShowType = getBetaTestBtnShowType(iNativeContext.pageRefInfo)
            when (betaTestBtnShowType) {
                BetaTestBtnStyle.NOT_SHOW -> {
                }
                else -> {
                    iNativeContext.pageRefInfo
                        .addLocalOneTrackParams("current_node_state", getBetaTestParam(betaTestBtnShowType))
                    val stub = rootView.findViewById<ViewStub>(R.id.btn_close_test_subscribe)
                    val button = stub?.inflate()?.findViewById<DetailSubscribeButton>(R.id.detailSubscribeButton)
                    if (appDetail != null && button != null) {
                        button.bindServerData(iNativeContext, appDetail)
                    }
                    if (button != null) {
                        adjustLayoutSubscribeBetaTest(
                            rootView, betaTestBtnShowType,
                            iNativeContext.uiContext.context(), appDetail
                        )
                    }
                }
            }
        }

        /**
         * Opens the full detail page, then tracks the click with the given text as the button
         * label.
         */
        fun viewToDetail(iNativeContext: INativeFragmentContext<BaseFragment>, appDetail: AppDetailV3?, text: String) {
            viewToAppDetail(iNativeContext, appDetail)
            DetailTrackUtils.detailTrackClick(
                iNativeContext, appDetail?.appInfo?.appId, text,
                "button", "app_detail", "app_detail"
            )
        }

        /**
         * 包装订阅回调，转发到详情页订阅按钮
         */
        class SubscribeCallbackWrapper internal constructor(
            private val subscribeCallback: SubscribeCallback,
            private val appInfoJson: String?,
            private val subscribeButton: SubscribeButton
        ) : SubscribeCallback {
            /**
             * Each callback reaches the caller's subscriber first, then the button. On subscribe
             * success, a non-null appInfoJson is parsed into the button's appJSONObj before the
             * button's own handler runs; a malformed string throws JSONException there.
             */
            override fun handleSubScribeSuccess() {
                subscribeCallback.handleSubScribeSuccess()
                appInfoJson?.let {
                    val appInfo =
                        JSONObject(it)
                    subscribeButton.appJSONObj = appInfo
                }
                subscribeButton.handleSubScribeSuccess()
            }

            override fun handleUnsubscribeSuccess() {
                subscribeCallback.handleUnsubscribeSuccess()
                subscribeButton.handleUnsubscribeSuccess()
            }

            override fun handleUnsubscribeError(code: Int) {
                subscribeCallback.handleUnsubscribeError(code)
                subscribeButton.handleUnsubscribeError(code)
            }

            override fun handleSubScribeError(code: Int) {
                subscribeCallback.handleSubScribeError(code)
                subscribeButton.handleSubScribeError(code)
            }
        }


        /**
         * 处理返回键专用的OnBackListener for baseactivity.
         */
        private class BackPressedListener constructor(
            private val activity: BaseActivity,
            private val refInfo: RefInfo,
            private val appDetailV3: AppDetailV3?
        ) : BaseActivity.OnBackListener {
            /**
             * 0 means no press is waiting for confirmation; otherwise it holds the elapsedRealtime
             * of the press that showed the toast.
             */
            var lastBackPressedTime = 0L
            val backConfirmInterval = 2000L

            /**
             * Two modes. If render or experiment conditions rule out the exit toast, it may show
             * the promote dialog: true when shown, false otherwise. Otherwise a first press shows
             * the toast and returns true; a second press within backConfirmInterval returns false.
             * At 10000ms the toast shows; at 11000ms the result is false; at 13000ms the gap is
             * over 2000, so the toast shows again.
             */
            override fun onBackPressed(): Boolean {
                val intent = activity.intent
                val ignoreRenderSuc =
                    ExtraParser.getBooleanFromIntent(
                        intent,
                        "ignore_render_suc",
                        false
                    )
                // ensurePageExitType also writes exit_type into the RefInfo on every press.
                val ensurePageExitType = ensurePageExitType(refInfo)
                val isPageExitTypeDefault: Boolean = (ensurePageExitType != "translucent_area")
                if (ignoreRenderSuc || !AppDetailABTest.isInToastExperiment(activity) || !isPageExitTypeDefault ||
                        ExtraParser.getBooleanFromIntent(
                            activity.getIntent(), "dm_render_suc", false)) {
                    val resultResponse = appDetailV3 ?: return false
                    if (resultResponse.getAppInfoV1() == null || activity !is BaseDetailActivity || !activity.supportShowPromoteDownloadDialog()) {
                        return false
                    } else {
                        showPromoteDownloadDialog(activity, refInfo, resultResponse)
                        return true
                    }
                }
                var result = true
                //重置最后一次按返回键的时间
                val currentTime = SystemClock.elapsedRealtime()
                // A stale press is forgotten first, so the check below treats this one as a first
                // press.
                if (currentTime - lastBackPressedTime >= backConfirmInterval) {
                    lastBackPressedTime = 0
                }
                if (currentTime - lastBackPressedTime >= backConfirmInterval) {
                    lastBackPressedTime = currentTime
                    Toast.makeText(
                        AppGlobals.getContext(),
                        AppGlobals.getResources().getString(R.string.detail_back_confirm),
                        Toast.LENGTH_LONG
                    )
                        .show()
                    trackExitToastExpose(refInfo)
                    result = true
                } else {
                    result = false
                }
                return result
            }
        }


        /**
         * Passed to the beta-test hint dialog; all three callbacks do nothing.
         */
        class AutoDownloadDialogListener internal constructor() : OnUnsubscribeConfirmListener {
            override fun onPositive() {
            }

            override fun onNegative() {}
            override fun onCancel() {}
        }

        /**
         * On success, shows the auto-download hint on the activity held in activityRef and marks
         * the subscribe button found in rootView as subscribed. Errors are ignored.
         */
        class BetaTestSubscribeCallback internal constructor(
            private val appInfo: AppInfo,
            private val refInfo: RefInfo,
            private val activityRef: Ref.ObjectRef<Any?>,
            private val rootView: View
        ) : RequestSubscribeCallback() {
            override fun onSuccess() {
                showAutoDownloadDialog(appInfo, refInfo, activityRef.element as BaseActivity)
                val btn =
                    rootView.findViewById<DetailSubscribeButton>(
                        R.id.detailSubscribeButton
                    )
                btn.setSubscribed()
            }

            override fun onError(code: Int) {}
        }

        /**
         * Confirming the dialog triggers subscription through the subscribe button found in
         * rootView; negative and cancel do nothing.
         */
        class BetaTestDialogListener internal constructor(private val rootView: View) :
            OnUnsubscribeConfirmListener {
            override fun onPositive() {
                val btn =
                    rootView.findViewById<DetailSubscribeButton>(
                        R.id.detailSubscribeButton
                    )
                btn.requestSubscribe()
            }

            override fun onNegative() {
            }

            override fun onCancel() {
            }
        }

        /**
         * Shows the cloud tip centred over the anchor at absolute screen coordinates. x is the
         * anchor's screen x, plus (anchor width − tip width) / 2, minus px_6. The tip width comes
         * from getCloudTipsWidthByDp: 5 characters give about 85.64dp. y is the anchor's screen y
         * minus its height plus a small dp offset. The tip shows only while the anchor is
         * attached, but the 3000ms dismiss is scheduled in either case.
         */
        class ShowPopRunnable constructor(
            private val commonPopWindow: Ref.ObjectRef<Any?>,
            private val anchor: View,
            private val tvMessage: TextView
        ) : Runnable {
            override fun run() {
                (commonPopWindow.element as CommonPopWindow?)?.let {
                    val popupWindow = it.getPopupWindow()
                    if (popupWindow != null && popupWindow.getContentView() != null) {
                        // 在锚点上方居中显示
                        val screenPos = IntArray(2)
                        anchor.getLocationOnScreen(screenPos)

                        if (anchor.isAttachedToWindow()) {
                            (commonPopWindow.element as CommonPopWindow).showAtLocation(
                                anchor,
                                Gravity.NO_GRAVITY,
                                screenPos[0] + (anchor.measuredWidth - ResourceUtils.dp2px(
                                    getCloudTipsWidthByDp(
                                        tvMessage.text.toString()
                                    )
                                )) / 2 - AppGlobals.getContext().getResources().getDimensionPixelSize(
                                    R.dimen.px_6
                                ),
                                screenPos[1] - anchor.measuredHeight + ResourceUtils.dp2px(1.0909091f)
                            )
                        }
                        //wait until 3s
                        ThreadUtils.runOnMainThreadDelayed(object : Runnable {
                            override fun run() {
                                (commonPopWindow.element as CommonPopWindow).dissmiss()
                            }
                        }, 3000)
                    }
                }
            }
        }

        /**
         * Runs the restore on Dispatchers.IO and returns whatever MiuiUtils.restoreHiddenApp
         * returns.
         */
        suspend fun restoreHiddenApp(context: Context, appInfo: AppInfo) = withContext(Dispatchers.IO) {
            MiuiUtils.restoreHiddenApp(context, appInfo.packageName)
        }

        /**
         * Warms the image cache with the detail's screenshots, video covers and banners; runs on
         * the calling thread, so callers start it off the main thread.
         */
        fun preLoadInfoImage(appDetail: AppDetailV3) {
            PreloadDetailImageRunnable(appDetail).run()
        }

        /**
         * Copies showType into the RefInfo, tracks a "button" click and then hands the app to
         * ActionContainerHelper.handleAutoDownload. showType.element must hold a String.
         */
        class PromoteDownloadClickListener constructor(
            private val refInfo: RefInfo,
            private val showType: Ref.ObjectRef<Any?>,
            private val appInfo: AppInfo
        ) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                refInfo.addLocalOneTrackParams(
                    "show_type",
                    showType.element as String
                )
                trackPromoteDownloadDialogEvent(
                    refInfo,
                    "click",
                    showType.element as String,
                    appInfo,
                    "button"
                )

                ActionContainerHelper.handleAutoDownload(appInfo, refInfo)
            }
        }

        /**
         * Forwards the click as a back press on the activity, then tracks it with click area
         * "back".
         */
        class PromoteDownloadBackListener constructor(
            private val activity: BaseDetailActivity,
            private val refInfo: RefInfo,
            private val showType: Ref.ObjectRef<Any?>,
            private val appInfo: AppInfo
        ) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                activity.onBackPressed()
                trackPromoteDownloadDialogEvent(
                    refInfo,
                    "click",
                    showType.element as String,
                    appInfo,
                    "back"
                )
            }
        }
    }

    /**
     * Order of the beta-test buttons: INSTALL_LEFT comes from betaTestButtonState 1 and
     * INSTALL_RIGHT from any other state; updateSubscribeBtn skips NOT_SHOW.
     */
    enum class BetaTestBtnStyle {
        INSTALL_LEFT,
        INSTALL_RIGHT,
        NOT_SHOW
    }

    /**
     * Text shown in the tip built by showPop.
     */
    data class PopUpMessage(val message: String)
}
