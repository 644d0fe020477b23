/*
 * Decides whether to offer the dual-WLAN accelerated download prompt and reports the outcome with
 * toasts, all on top of a NetworkBoostManager that only setup creates and binds. Until setup has
 * bound the manager, or when its conditions fail, the manager stays null and every network query
 * here answers false. shouldShowMultiLinkDialog combines UI state, where the download came from,
 * network capability and rate limits kept in preferences. Each toast logs an expose event through
 * MultiLinkTracker before it is shown, and the single shared object is reached through instance.
 */
package com.xiaomi.appuniverse.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.xiaomi.NetworkBoost.NetworkBoostManager
import com.xiaomi.NetworkBoost.ServiceCallback
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.compat.SettingsCompat
import com.xiaomi.appuniverse.data.ActiveAppManager
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.widget.showClickableToast
import com.xiaomi.appuniverse.widget.showCommonToast

class MultiLinkChecker private constructor() {

  /**
   * Null until setup passes its checks; on older Android, in child or X space, or with the config
   * flag off it stays null for good.
   */
  private var networkBoostManager: NetworkBoostManager? = null

  /**
   * Set by callers; shouldShowMultiLinkDialog refuses while it is true, and this class never
   * changes it.
   */
  var isShowing = false

  private val callBack: ServiceCallback =
    object : ServiceCallback {
      override fun onServiceConnected() {
        Log.i(TAG, "network boost manager service connected")
      }

      override fun onServiceDisconnected() {
        // On disconnect, setup runs again, which builds a new manager and binds it.
        setup(AppGlobals.getContext())
      }
    }

  private fun isAutoDownload(refInfo: RefInfo): Boolean {
    // Only the exact string "true" counts; any other value or a missing one is false.
    val transmitParamAutoDownload = refInfo.getTransmitParam("auto_download") == "true"
    val controlParamAutoDownload = refInfo.getControlParamAsBoolean("marketClientControlParam_auto_download")
    return transmitParamAutoDownload || controlParamAutoDownload
  }

  private fun isForeground(): Boolean {
    return ActiveAppManager.isForegroundApp(AppGlobals.getPkgName())
  }

  private fun isFromExternal(context: UIContext<*>?): Boolean {
    // A null context counts as external, which rules out the dialog.
    return context?.isFromExternal() ?: true
  }

  private fun isManualDownloadWithoutDualWlan(
    refInfo: RefInfo, context: UIContext<*>?
  ): Boolean {
    val supportMultiLink =
      ConnectivityManagerCompat.isFreeNetworkConnected() && supportMultiLink() && !SettingsCompat.isUseP2PConnect()
    return !isAutoDownload(refInfo) && !isFromExternal(context) && supportMultiLink && !hasConnectedDualWlan()
  }

  private fun isPortrait(context: UIContext<*>?): Boolean {
    // Without a context the screen is treated as not portrait, so no dialog is offered.
    val androidContext = context?.context() ?: return false
    return !UIUtils.isLandscape(androidContext)
  }


  private fun meetTimeIntervalLimit(): Boolean {
    // A missing key gives -1, which passes at once; for example, a last showing 10 hours ago fails
    // the 86400000 ms check.
    val lastMultiLinkDialogTime =
      PrefUtils.getLong("lastMultiLinkDialogTime", -1)
    // shown at most once every 24 hours
    return lastMultiLinkDialogTime == -1L || System.currentTimeMillis() - lastMultiLinkDialogTime > 86400000L
  }

  private fun notReachedMaxTimes(): Boolean {
    val multiLinkDialogCounts = PrefUtils.getInt("multiLinkDialogCounts", 0)
    val neverShowMultiLinkDialog =
      PrefUtils.getBoolean("neverShowMultiLinkDialog", false)
    // For example, with a cap of 3 and a stored count of 3 this is false; the never-show flag
    // blocks the dialog regardless of the count.
    return multiLinkDialogCounts < ClientConfig.get().maxMultiLinkDialogCountV2
      && !neverShowMultiLinkDialog
  }

  private fun showDualWlanFailedToast(context: UIContext<Activity?>) {

    MultiLinkTracker.trackMultiLinkToast(
      "expose",
      MultiLinkTracker.KEY_DEPLOYED_TOAST, "toast",
      MultiLinkTracker.SHOW_TYPE_DUAL_WLAN_FAIL
    )
    val spannableStringBuilder = SpannableStringBuilder()
    spannableStringBuilder.append(AppGlobals.getString(R.string.multi_link_dual_wlan_failed))
    val drawable = ResourcesCompat.getDrawable(
      AppGlobals.getResources(),
      R.drawable.ic_arrow_right,
      null
    )
    if (drawable != null) {
      drawable.setBounds(
        0,
        0,
        ResourceUtils.dp2px(5.53f),
        ResourceUtils.dp2px(10.18f)
      )

      val arrowSpan = ImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
      // The arrow image is laid over the last character of the message.
      spannableStringBuilder.setSpan(
        arrowSpan,
        spannableStringBuilder.length - 1,
        spannableStringBuilder.length,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
      )
    }


    val clickableSpan: ClickableSpan = object : ClickableSpan() {
      override fun onClick(widget: View) {
        MultiLinkTracker.trackMultiLinkToast(
          "click",
          MultiLinkTracker.KEY_DEPLOYED_TOAST_WLAN_SETPAGE_BTN,
          "button",
          MultiLinkTracker.SHOW_TYPE_DUAL_WLAN_FAIL
        )
        // The settings page opens from the current activity, not from the toast's context.
        jumpToSystemSetting(ActivityMonitor.getCurrentActivity())
      }

      override fun updateDrawState(textPaint: TextPaint) {
        textPaint.setColor(ColorUtils.parseColor("#0D84FF"))
        textPaint.setUnderlineText(false)
      }
    }

    // The clickable range is the end of the message, as long as the jump text, so the message must
    // end with that text; it is clamped at 0 if the jump text is longer.
    val startIndex = spannableStringBuilder.length -
      AppGlobals.getString(R.string.multi_link_dual_wlan_failed_jump).length
    showClickableToast(
      context,
      spannableStringBuilder, clickableSpan,
      if (startIndex >= 0) startIndex else 0,
      spannableStringBuilder.length
    )
  }

  private fun showDualWlanSuccessToast(context: UIContext<Activity?>) {
    MultiLinkTracker.trackMultiLinkToast(
      "expose",
      MultiLinkTracker.KEY_DEPLOYED_TOAST,
      "toast",
      MultiLinkTracker.SHOW_TYPE_DUAL_WLAN
    )
    val spannableStringBuilder = SpannableStringBuilder()
    spannableStringBuilder.append(AppGlobals.getString(R.string.multi_link_dual_wlan_success))
    showCommonToast(context, spannableStringBuilder)
  }

  val multiLinkType: Int
    get() = if (hasConnectedDualWlan()) {
      Constants.SpeedDownloadMode.DUAL_WLAN_ACCELERATE.index
    } else {
      Constants.SpeedDownloadMode.NORMAL.index
    }

  fun hasConnectedDualWlan(): Boolean {
    val availableIfaces = networkBoostManager?.getAvailableIfaces()
    val code = availableIfaces?.get(KEY_CODE)
    val result = availableIfaces?.get(KEY_RESULT)
    Log.i(TAG, "get available wlan interfaces, code: $code, result: $result")
    // True only when the code equals "1000" and the result contains "wlan1"; with no manager both
    // values are null, so it returns false.
    return CODE_SUCCESS == code && (result?.contains(KEY_WLAN1) ?: false)
  }

  fun isDualWlanOpened(): Boolean {
    return networkBoostManager?.isSlaveWifiEnabled() ?: false
  }

  fun jumpToSystemSetting(context: Context) {
    val intent = Intent("android.settings.DUAL_WIFI.WIFI_SETTINGS")
    // The intent is started only if something resolves it, and a failed start is logged instead of
    // thrown.
    if (PkgUtils.isIntentAvailable(intent)) {
      try {
        context.startActivity(intent)
      } catch (e: Exception) {
        Log.e(TAG, "jump to system setting with exception " + e.message)
      }
    } else {
      Log.i(TAG, "system setting action not available: " + intent.action)
    }
  }

  fun setDualWlanEnabled(enabled: Boolean) {
    networkBoostManager?.setSlaveWifiEnable(enabled)
  }

  fun setup(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && !MarketUtils.isChildSpace()
      && !MarketUtils.isXSpace()
      && ClientConfig.get().useMultiLinkSdk
    ) {
      // Each call replaces the stored manager reference with a new instance; a failed bind is only
      // logged.
      networkBoostManager = NetworkBoostManager(context, callBack)
      try {
        networkBoostManager?.bindService()
      } catch (e: Exception) {
        Log.e(TAG, "bind network boost service with exception " + e.message)
      }
    }
  }

  fun shouldShowMultiLinkDialog(
    refInfo: RefInfo,
    context: UIContext<*>?
  ): Boolean {
    // Because && short-circuits, preferences and network state are only read after the cheaper UI
    // checks pass.
    return !isShowing && isPortrait(context) && isForeground()
      && isManualDownloadWithoutDualWlan(refInfo, context) && notReachedMaxTimes() && meetTimeIntervalLimit()
  }

  fun showDualWlanToast(context: UIContext<Activity?>) {
    // The toast is picked from the interface state at the moment of the call.
    if (hasConnectedDualWlan()) {
      showDualWlanSuccessToast(context)
    } else {
      showDualWlanFailedToast(context)
    }
  }

  fun supportMultiLink(): Boolean {
    return networkBoostManager?.isSupportDualWifi() ?: false
  }

  companion object {
    const val CODE_SUCCESS = "1000"

    const val KEY_CODE = "code"

    const val KEY_RESULT = "result"

    const val KEY_WLAN1 = "wlan1"

    const val RESULT_CANCEL = 1000

    const val RESULT_START_DUAL_WLAN = 1001

    @JvmStatic
    val instance: MultiLinkChecker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      MultiLinkChecker()
    }

    private const val TAG = "MultiLinkChecker"
  }
}
