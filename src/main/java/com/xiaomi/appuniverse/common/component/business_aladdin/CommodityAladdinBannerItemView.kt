/*
 * Shows a banner item with one title line on top of the base banner item's binding. The title view
 * is looked up once after inflation, then filled on each bind from the bean the base binding
 * holds.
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

class CommodityAladdinBannerItemView(context: Context, attrs: AttributeSet) :
  BusinessAladdinBannerItemView(context, attrs) {

  /**
   * Set in onFinishInflate, so binding before inflation finishes would throw
   * UninitializedPropertyAccessException.
   */
  private lateinit var tvTitle: TextView

  override fun onBindData(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int
  ) {
    super.onBindData(iNativeContext, data, position)
    // Reads bannerPicBean only after the base binding has run.
    tvTitle.setTextOrGone(bannerPicBean.assetTitle)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    tvTitle = findViewById(R.id.tv_title)
  }
}
