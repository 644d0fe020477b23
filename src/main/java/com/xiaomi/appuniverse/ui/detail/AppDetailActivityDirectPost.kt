/*
 * A popup-style app detail screen. It reads a backdrop alpha from the intent before the base
 * onCreate and shows V3 or V4 details as popup fragments inside root_popup. It resizes that
 * container and toggles fullscreen whenever the orientation handler reports portrait or landscape.
 * Outside direct-mail mode, it locks the screen to portrait (except on SDK O) and closes when the
 * backdrop is tapped. The handler runs first from onWidgetCreated and then from every
 * onConfigurationChanged.
 */
package com.xiaomi.appuniverse.ui.detail

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppDetailPreFragment
import com.xiaomi.appuniverse.business_ui.detail.DetailAnimationUtil
import com.xiaomi.appuniverse.business_ui.detail.DetailType
import com.xiaomi.appuniverse.business_ui.detail.PopupDetailFragmentV3
import com.xiaomi.appuniverse.business_ui.detail.PopupDetailFragmentV4
import com.xiaomi.appuniverse.business_ui.directmail.DirectMailUtil
import com.xiaomi.appuniverse.common.anotations.IntentFlag
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.orientation.OrientationHandler
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.widget.RoundCornerFrameLayout

@IntentFlag(Intent.FLAG_ACTIVITY_CLEAR_TOP)
@PageSettings(pageTag = "detail", needShowSplash = false,
    needCheckUpdate = false, needFinishAsTaskRoot = true)
open class AppDetailActivityDirectPost : AppDetailActivityInner(), DetailAnimationUtil.AnimationCallback {
  /**
   * Dim level for the black backdrop, always kept within 0..255 and defaulting to 60 when the
   * intent has no "alpha" extra.
   */
  private var alpha = 0
  private var rootPopup: RoundCornerFrameLayout? = null

  private fun initData() {
    alpha = ExtraParser.getIntFromIntent(intent, "alpha", 60)
    // The clamp matches the ColorDrawable alpha range, so 300 becomes 255 and -5 becomes 0.
    alpha = alpha.coerceIn(0, 255)
  }

  override fun getContentViewId()=R.layout.activity_app_detail_direct_post

  override fun getFragmentContentId()=R.id.root_popup

  override fun getDetailFragment(detailType: DetailType, appDetail: AppDetailV3): BaseFragment {
    // Only V3 and V4 get popup fragments, and every other type falls back to the parent's choice.
    return if (detailType == DetailType.V3 || detailType == DetailType.V4) {
      val args = getFragmentArgs()
      args.putParcelable("app_detail", appDetail)
      val fragment: BaseFragment =
          if (detailType == DetailType.V3) {
            // Only the V3 fragment receives the cannot_switch2_rec flag.
            args.putBoolean("cannot_switch2_rec", ExtraParser.getCannotSwitch2Rec(intent))
            PopupDetailFragmentV3()
          } else {
            PopupDetailFragmentV4()
          }
      fragment.arguments = args
      fragment
    } else {
      super.getDetailFragment(detailType, appDetail)
    }
  }

  override fun initView() {
    super.initView()
    val bgPopup = findViewById<FrameLayout>(R.id.bg_popup)
    rootPopup = findViewById(R.id.root_popup)

    val intent = intent

    // 非直投场景下点击背景即关闭页面
    if (!DirectMailUtil.supportDirectMail(intent)) {
      bgPopup.setOnClickListener { finish() }
    }
    val background = ColorDrawable(Color.BLACK)
    // With the default 60, the black layer is about 24% opaque (60/255).
    background.alpha = alpha
    bgPopup.background = background
    rootPopup?.setBackgroundResource(R.drawable.bg_popup_detail_base_landscape)
    rootPopup?.setRadius(0f, 0f, 0f, 0f)
  }

  override fun onAnimationEnd() {
    // The basic-info observer is attached only after the entry animation ends, and only for an
    // AppDetailPreFragment.
    if (fragment is AppDetailPreFragment) {
      (fragment as AppDetailPreFragment).addBasicInfoDataObserver()
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    mOrientationHandler.checkIfOrientationChanged(newConfig)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The portrait lock is skipped in direct-mail mode and on SDK O, where the orientation stays
    // free.
    if (!DirectMailUtil.supportDirectMail(intent) && Build.VERSION.SDK_INT !=
        Build.VERSION_CODES.O) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // This runs before super.onCreate, so alpha already holds the intent value if the base
    // creation reaches initView.
    initData()
    super.onCreate(savedInstanceState)
    // Translucent navigation is kept only while the gesture line is shown.
    if (!DeviceUtils.isGestureLineShow(this)) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
    }
  }

  override fun onWidgetCreated() {
    // This applies the layout for the current configuration, because onConfigurationChanged fires
    // only on later changes.
    mOrientationHandler.checkIfOrientationChanged(resources.configuration)
  }

  private val mOrientationHandler = object : OrientationHandler(baseContext) {
    private fun doUpdate() {
      updateContainerSize()
      updateStatusBarVisibility()
    }

    private fun updateContainerSize() {
      // This relies on initView having set rootPopup, and its parent must give it
      // FrameLayout.LayoutParams.
      val params = rootPopup?.layoutParams as FrameLayout.LayoutParams
      if (isPortrait()) {
        params.width = FrameLayout.LayoutParams.MATCH_PARENT
        params.height = FrameLayout.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.BOTTOM
      } else {
        // In landscape, the popup becomes a fixed 392.73dp side panel pinned to the end edge.
        params.width = ResourceUtils.dp2px(392.73f)
        params.height = FrameLayout.LayoutParams.MATCH_PARENT
        params.topMargin = 0
        params.gravity = Gravity.END
      }
    }

    private fun updateStatusBarVisibility() {
      val window = window
      // The status bar is hidden in landscape and restored in portrait.
      if (isPortrait()) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
      }
    }

    // Both orientations run the same doUpdate, which branches on isPortrait itself.
    override fun handleOnPortrait() {
      doUpdate()
    }

    override fun handleOnLandscape() {
      doUpdate()
    }
  }
}
