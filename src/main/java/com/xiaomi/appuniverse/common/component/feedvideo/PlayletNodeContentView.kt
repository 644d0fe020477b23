/*
 * Shows a clickable footer row under a short-drama item that names its mini app and opens it on
 * tap. onFinishInflate finds the child views and sets the click listener, and onBindData later
 * supplies the bean and fragment context that both the click and the tracking read. startOrResume
 * reports a single exposure event. The click path and the exposure event build their tracking
 * fields through the same getOneTrackParams.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment

import java.util.HashMap

/**
 * 短剧选集底部内容展示
 */
class PlayletNodeContentView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {
  private var appInfoNative: AppInfoNative? = null
  private var playletNodeDescTv: TextView? = null
  private var contentView: View? = null
  private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
  private var moreIcon: ImageView? = null
  /**
   * Only ever set to true, so exposure is reported at most once for the life of this view, even if
   * it is later bound to other data.
   */
  private var hasExposed: Boolean = false

  private fun initView() {
    contentView = findViewById(R.id.node_content)
    playletNodeDescTv = findViewById(R.id.tv_drama_node_desc)
    moreIcon = findViewById(R.id.collection_more_icon)
  }

  private fun initEvent() {
    contentView?.setOnClickListener {
      jumpToMinaApp()
    }
  }

  private fun jumpToMinaApp() {
    // Read before launching and passed as needTrack; it is false when no bean has been bound.
    val isRefInfoInitialized = appInfoNative?.isRefInfoInitialized() ?: false
    // The jump needs both playletInfo and iNativeContext, so a tap before onBindData does nothing.
    appInfoNative?.playletInfo?.let { playletInfo ->
      iNativeContext?.let {
        JumpUtils.openMinaApp(context = context, iNativeContext = it, refInfo = appInfoNative?.refInfo, playletInfo = playletInfo, needTrack = isRefInfoInitialized, params = getOneTrackParams())
      }
    }
  }

  fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: AppInfoNative) {
    this.appInfoNative = data
    this.iNativeContext = iNativeContext
    playletNodeDescTv?.apply {
      val playletName = appInfoNative?.playletInfo?.minaAppName
      // For a mini app name "Foo" the row reads "Foo | 观看完整剧集"; a null name is appended as the
      // text null.
      text = buildString {
        append(playletName)
        append(" | ")
        append(ENTRANCE_SUFFIX)
      }
    }
  }

  fun startOrResume() {
    if (!hasExposed) {
      hasExposed = true
      trackExposeEvent()
    }
  }

  private fun trackExposeEvent() {
    // Without itemRefInfo nothing is sent, but hasExposed is already true, so no later retry
    // happens.
    appInfoNative?.itemRefInfo?.let {
      OneTrackAnalyticUtils.trackEvent("expose", getOneTrackParams(), it)
    }
  }

  private fun getOneTrackParams(): HashMap<String, Any?> {
    val params = HashMap<String, Any?>()
    // With no playletInfo the map stays empty; for id 12 and playletName "X" the collection_tag is
    // "12_X".
    appInfoNative?.playletInfo?.let {
      params["item_type"] = "quickapp"
      params["item_name"] = it.minaAppName
      params["content_show_type"] = "normal"
      params["show_type"] = appInfoNative?.showType
      params["collection_tag"] = it.id.toString() + "_" + it.playletName
    }
    return params
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    // Views must be found before initEvent runs, because the listener is attached to contentView.
    initView()
    initEvent()
  }

  companion object {
    const val ENTRANCE_SUFFIX = "观看完整剧集"
  }
}
