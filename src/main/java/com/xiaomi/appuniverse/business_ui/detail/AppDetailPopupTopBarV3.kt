/*
 * Top bar for the popup mode of an app detail page. It inflates its layout, sends close and report
 * taps to a callback, shows the app icon and sends a delayed exposure event for it. bindData must
 * run first: it builds the callback and stores detailTop, then initView stores the context and
 * detail, loads the icon and sets the starting colors. Scroll handling calls refreshViewAlpha to
 * fade the background and icon. Each time alpha crosses 0.5 it switches between dark-background
 * and default styling and toggles the mantle view, with two flags so each switch runs once per
 * crossing.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.widget.MarketImageView

import java.util.HashMap

/**
 * 详情页-浮层-TopBar (浮层模式, 专为 POPUP TYPE 使用)
 */
class AppDetailPopupTopBarV3  @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) :
    FrameLayout(context, attrs) {
  /**
   * Set only through bindData. exposurePopupAppIcon checks isInitialized because a posted runnable
   * may run before any binding.
   */
  internal lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
  /**
   * Assigned together with iNativeContext in initView, so the isInitialized check also guards
   * reads of this field.
   */
  private lateinit var appDetail: AppDetailV3
  /**
   * Null until bindData. The click listeners use safe calls, so taps before binding do nothing.
   */
  private var topBarCallback: PopupTopBarCallback? = null
  /**
   * Both edge flags start true, so the first refreshViewAlpha call applies styling for whichever
   * side of 0.5 the alpha is on.
   */
  private var needAdjustWithAlphaDown50 = true
  private var needAdjustWithAlphaUp50 = true
  /**
   * When false, refreshViewAlpha still fades the background and icon but leaves the colors and
   * mantle unchanged.
   */
  private var isMantleUpdateEnabled = true
  /**
   * initView and setMantleUpdateEnabled read this field, so calling either before bindData throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var detailTop: IDetailTop

  class PopupTopBarCallback(
      appDetail: AppDetailV3,
      contextWrapper: INativeFragmentContext<BaseFragment>
  ) : AppDetailTopBarV3.BaseTopBarCallback(
      appDetail,
      contextWrapper
  ) {

    /**
     * Adds the close exit type to the page transmit params before the base handler runs.
     */
    override fun onBackIconClick() {
      iNativeContext.pageRefInfo.addTransmitParam("exit_type", "close")
      super.onBackIconClick()
    }
  }

  init {
    val view: View = LayoutInflater.from(context)
        .inflate(R.layout.app_popup_detail_top_bar_view_v3, this)
    view.setOnClickListener(null) // 拦截点击，避免穿透到下层

    val ivClose: MarketImageView = findViewById(R.id.btnClose)
    ivClose.setOnClickListener { topBarCallback?.onBackIconClick() }

    val ivFeedback: MarketImageView = findViewById(R.id.btnReport)
    ivFeedback.setOnClickListener { topBarCallback?.onReportIconClick() }
  }

  /**
   * One shared instance, so cancelRun in tryTrackExposureEvent can remove an earlier pending post.
   */
  private val exposurePopupAppIconRunnable = Runnable { exposurePopupAppIcon() }

  private fun exposurePopupAppIcon() {
    if (!::iNativeContext.isInitialized) {
      return
    }
    val imageView: ImageView = findViewById(R.id.ivPopupTopBarAppIcon)
    // Checked again at run time because the icon may have faded out during the delay.
    if (imageView.alpha <= 0) {
      return
    }

    val appDetail = appDetail
    val map = HashMap<String, Any?>()
    map["item_type"] = "top_bar"
    map["item_name"] = appDetail.appInfo?.displayName
    map["item_id"] = appDetail.appInfo?.appId
    DetailTrackUtils.trackOneTrackEvent(
        iNativeContext,
        "expose",
        map
    )
  }

  private fun initView(
      iNativeContext: INativeFragmentContext<BaseFragment>,
      appDetail: AppDetailV3,
      topBarCallback: PopupTopBarCallback
  ) {
    this.iNativeContext = iNativeContext
    this.appDetail = appDetail
    this.topBarCallback = topBarCallback

    val activity = iNativeContext.uiContext.context()

    val ivAppIcon: ImageView = findViewById(R.id.ivPopupTopBarAppIcon)
    AppDetailUtils.displayAppIcon(
        activity,
        ivAppIcon,
        appDetail,
        dp2Px(29.09f),
        dp2Px(4.36f)
    )
    // Starting styling is dark-background when a banner or video sits at the top, and default
    // otherwise.
    initViewColor(detailTop.isShowTopBanner() || detailTop.isShowTopVideo())
  }

  private fun initViewColor(adapterWithBannerVideo: Boolean) {
    if (adapterWithBannerVideo) {
      // ic_close取深色背景下的图标
      val ivClose: MarketImageView = findViewById(R.id.btnClose)
      ivClose.setImageResource(R.drawable.detail_ic_close_dark)
      // 品牌名取D9FFFFFF的白色
      val brandNameTextColor = ColorUtils.stringToColorInt("D9FFFFFF")
      val tvBrandName: TextView = findViewById(R.id.brandName)
      tvBrandName.setTextColor(brandNameTextColor)
      // 分割线隐藏
      val divider: View = findViewById(R.id.divider)
      divider.visibility = GONE
    } else {
      // ic_close取默认黑色
      val ivClose: MarketImageView = findViewById(R.id.btnClose)
      ivClose.setImageResource(R.drawable.detail_ic_close)
      // 品牌名：深色模式取D9的白色，否则取黑色
      val brandNameTextColor: Int = if (Client.isEnableDarkMode()) {
        ColorUtils.stringToColorInt("D9FFFFFF")
      } else {
        ColorUtils.stringToColorInt("#000000")
      }
      val tvBrandName: TextView = findViewById(R.id.brandName)
      tvBrandName.setTextColor(brandNameTextColor)
      // 分割线默认显示
      val divider: View = findViewById(R.id.divider)
      divider.visibility = VISIBLE
    }
  }

  fun bindData(
      appDetail: AppDetailV3, iNativeContext: INativeFragmentContext<BaseFragment>,
      detailTop: IDetailTop
  ) {
    this.topBarCallback = PopupTopBarCallback(appDetail, iNativeContext)
    this.detailTop = detailTop
    // detailTop is assigned before this call because initView reads it.
    initView(iNativeContext, appDetail, this.topBarCallback!!)
  }

  fun refreshViewAlpha(alpha: Float, popupTopBarMantle: LinearLayout?) {
    val backgroundView: View = findViewById(R.id.backgroundView)
    backgroundView.alpha = alpha

    val ivAppIcon: ImageView = findViewById(R.id.ivPopupTopBarAppIcon)
    ivAppIcon.alpha = alpha

    if (popupTopBarMantle == null) {
      return
    }

    if (!isMantleUpdateEnabled) {
      return
    }

    // Example: alpha 0.4 then 0.6 switches to default colors and hides the mantle. Later calls at
    // 0.7 do nothing until alpha is 0.5 or less again. Exactly 0.5 counts as the lower side.
    if (alpha > 0.5f) {
      if (needAdjustWithAlphaUp50) {
        initViewColor(false)
        popupTopBarMantle.visibility = GONE
        needAdjustWithAlphaUp50 = false
        needAdjustWithAlphaDown50 = true
      }
    } else {
      if (needAdjustWithAlphaDown50) {
        initViewColor(true)
        popupTopBarMantle.visibility = VISIBLE
        needAdjustWithAlphaUp50 = true
        needAdjustWithAlphaDown50 = false
      }
    }
  }

  /**
   * Whether enabled or not, this re-applies the content-based starting colors. The edge flags stay
   * as they are, so the next refreshViewAlpha call styles only if its side's flag is still set.
   */
  fun setMantleUpdateEnabled(enabled: Boolean) {
    this.isMantleUpdateEnabled = enabled
    initViewColor(detailTop.isShowTopBanner() || detailTop.isShowTopVideo())
  }

  fun showReportView() {
    val ivReport: MarketImageView = findViewById(R.id.btnReport)
    ivReport.visibility = VISIBLE
  }

  fun tryTrackExposureEvent() {
    // Cancelling first means repeated calls leave at most one pending exposure, timed from the
    // latest call.
    ThreadUtils.cancelRun(exposurePopupAppIconRunnable)
    val imageView: ImageView = findViewById(R.id.ivPopupTopBarAppIcon)
    if (imageView.alpha > 0) { // 显示才触发Expose打点
      ThreadUtils.runOnMainThreadDelayed(exposurePopupAppIconRunnable, 800)
    }
  }
}
