/*
 * App card variant with a subscribe button, built on BaseContentView. It sets the icon size and
 * corner radius the base reads, then on bind fills the extra info line, wires the subscribe text
 * and shows the rating. onBindData calls the base first, then fills these views from
 * appInfoNative.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import android.widget.Toast

import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.getExtraInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.widget.CommonRatingBar

class SubscribeContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : BaseContentView(context, attrs) {
  private var extraInfo: TextView? = null
  private var subscribeTv: TextView? = null
  private var ratingBar: CommonRatingBar? = null
  private var ratingTv: TextView? = null

  override fun getAppIconSize(): Int {
    return resources.getDimensionPixelSize(R.dimen.px_158)
  }

  override fun getAppIconRadius(): Int {
    // 14 dp is converted to pixels, so the radius scales with screen density.
    return ResourceUtils.dp2px(14f)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    extraInfo = findViewById(R.id.extra_info)
    subscribeTv = findViewById(R.id.subscribe_text)
    ratingBar = findViewById(R.id.rating_bar)
    ratingTv = findViewById(R.id.rating_text)
  }

  override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: AppInfoNative) {
    super.onBindData(iNativeContext, data)
    // When appInfoNative is null the text is cleared, so a reused view does not keep an earlier
    // app's line.
    extraInfo?.let {
      appInfoNative?.let { appInfoNative ->
        it.text = appInfoNative.getExtraInfo(showApkSize = false, showDldCnt = true, needShowExtraInfo = true)
      } ?: run {
        it.text = null
      }
    }
    // Set again on each bind; a tap only shows a toast and subscribes nothing.
    subscribeTv?.setOnClickListener {
      MarketApp.showToast("探索版暂不支持此功能",Toast.LENGTH_SHORT)
    }
    // A null score sets the bar to 0 and the label to null, while 4.5 shows as "4.5".
    val rating: Float? = appInfoNative?.ratingScore
    ratingBar?.rating = rating ?: 0f
    ratingTv?.text = rating?.toString()
  }
}
