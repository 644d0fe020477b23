/*
 * Builds analytics parameter maps for speed-download dialogs and toasts and passes them to
 * OneTrackAnalyticUtils under the given event name. Every event carries the fixed ref plus the
 * item name and type, and the toast variant adds a show_type entry through the same general
 * method.
 */
package com.xiaomi.appuniverse.util

import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import java.util.HashMap

object MultiLinkTracker {
  private const val KEY_SHOW_TYPE = "show_type"

  const val KEY_DEPLOYED_TOAST = "deployed_toast"

  const val KEY_DEPLOYED_TOAST_WLAN_SETPAGE_BTN = "deployed_toast_wlan_setpage_btn"

  const val KEY_SPEED_DOWNLOAD_WLAN_DIALOG = "speed_download_wlan_dialog"

  const val KEY_SPEED_DOWNLOAD_WLAN_DIALOG_OPEN_BTN = "speed_download_wlan_dialog_open_btn"

  const val KEY_SPEED_DOWNLOAD_WLAN_DIALOG_CLOSE_BTN = "speed_download_wlan_dialog_close_btn"

  const val KEY_CUR_DIALOG_DISPLAY_CNT = "dialog_display_cnt"

  const val KEY_IS_NO_PROMPT = "is_no_prompt"

  const val REF = "speed_download_setting"

  const val SHOW_TYPE_DUAL_WLAN = "dual_wifi_accelerate_mode"

  const val SHOW_TYPE_DUAL_WLAN_FAIL = "fail_dual_wifi_accelerate_mode"

  /**
   * Lets Java callers leave out extraParams.
   */
  @JvmOverloads
  fun trackMultiLinkEvent(
    eventName: String,
    itemName: String,
    itemType: String,
    extraParams: Map<String, Any>? = null
  ) {
    val paramsMap = HashMap<String, Any?>()
    paramsMap["ref"] = REF
    paramsMap["item_name"] = itemName
    paramsMap["item_type"] = itemType
    // Extra entries go in after the base keys, so an extra "ref", "item_name" or "item_type"
    // replaces the default value.
    extraParams?.apply { paramsMap.putAll(this) }
    OneTrackAnalyticUtils.trackEvent(eventName, paramsMap)
  }

  fun trackMultiLinkToast(
    eventName: String,
    itemName: String,
    itemType: String,
    showType: String
  ) {
    // Wraps the single show_type value so toasts reuse the general event path.
    val extraParams = HashMap<String, Any>()
    extraParams[KEY_SHOW_TYPE] = showType
    trackMultiLinkEvent(eventName, itemName, itemType, extraParams)
  }
}
