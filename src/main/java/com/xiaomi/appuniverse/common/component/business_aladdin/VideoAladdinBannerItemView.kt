/*
 * Shows a banner item with a title and a subtitle on top of the base banner item's binding. Both
 * views are looked up once after inflation and then filled on each bind from the asset fields of
 * the bean the base binding holds.
 */
package com.xiaomi.appuniverse.common.component.business_aladdin

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment

class VideoAladdinBannerItemView(context: Context, attrs: AttributeSet) :
  BusinessAladdinBannerItemView(context, attrs) {

  /**
   * Both lateinit views stay unset until onFinishInflate, so an earlier bind would throw.
   */
  private lateinit var tvTitle: TextView
  private lateinit var tvSubTitle: TextView

  override fun onBindData(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int
  ) {
    super.onBindData(iNativeContext, data, position)

    // Title and subtitle are set independently, so either one can be shown without the other.
    tvTitle.setTextOrGone(bannerPicBean.assetTitle)
    tvSubTitle.setTextOrGone(bannerPicBean.assetSubTitle)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    tvTitle = findViewById(R.id.tv_title)
    tvSubTitle = findViewById(R.id.tv_sub_title)
  }
}
