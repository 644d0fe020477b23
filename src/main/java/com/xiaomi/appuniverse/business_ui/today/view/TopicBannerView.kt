/*
 * Shows a topic banner image and hands back the bound bean for analytics through
 * getItemRefInfoInterface. Glide loads the image only while the shared-element flag is off, so
 * setHasShareElementAnimation must be called before onBindData for the flag to stop the load. That
 * call also sizes the image to the screen width using one of two aspect ratios.
 */
package com.xiaomi.appuniverse.business_ui.today.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.TopicBannerData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.widget.TodayRoundImageView

class TopicBannerView : LinearLayout, IBindable, ISimpleAnalyticInterface {
  lateinit var tvTitle: TextView
  lateinit var tvSubTitle: TextView
  lateinit var image: TodayRoundImageView
  lateinit var llTitle: LinearLayout
  /**
   * Holds the last bound bean for getItemRefInfoInterface; it is null before the first bind.
   */
  private var data: TopicBannerData? = null
  private var hasAnimation: Boolean = false
  constructor(context: Context?) : super(context)
  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

  private fun initView() {
    image = findViewById(R.id.image)
    tvTitle = findViewById(R.id.tv_title)
    tvSubTitle = findViewById(R.id.tv_sub_title)
    llTitle=findViewById(R.id.ll_title)
  }

  override fun onBindData(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int,
  ) {
    if (data is TopicBannerData) {
      this@TopicBannerView.data = data
      // When an animation is flagged, nothing is loaded and whatever the image already shows
      // stays.
      if (!hasAnimation) {
        // Nothing is loaded when bannerInfo or its banner is null.
        data.bannerInfo?.banner?.let {
          GlideUtil.load(
            context,
            image,
            UriUtils.getImageUrl(data.host, it, -1, -1, 80),
            R.drawable.native_banner_placeholder,
            R.drawable.native_banner_placeholder
          )
        }
      }
    }
  }
  override fun getItemRefInfoInterface(): TopicBannerData? {
    return data
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    initView()
  }

  fun setHasShareElementAnimation(hasAnimation: Boolean) {
    this.hasAnimation = hasAnimation
    val screenWidth = UIUtils.getScreenWidth(context)
    // The multiplication comes before the integer division; for a 1080 px width, commonHeight is
    // 960 and specialHeight is 1215.
    val commonHeight=screenWidth*960/1080
    val specialHeight=screenWidth*1080/960
    val height = if (hasAnimation) {
      specialHeight
    } else {
      commonHeight
    }
    // The image's existing params are changed and then assigned back so that a new layout runs;
    // image must already be set by onFinishInflate.
    val params = image.layoutParams
    params.width = screenWidth
    params.height = height
    image.layoutParams = params
  }
}
