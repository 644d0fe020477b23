/*
 * Collection card for a short drama, built on BaseSingleCollectionView. It adds an episode-count
 * and abstract line, an optional duration badge, a cover taken from playletInfo, and collection
 * tracking fields. onFinishInflate finds the extra views, and onBindData runs the base bind first
 * and then fills them from appInfoNative.playletInfo.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.TimeUtils

import java.util.HashMap

class SingleShortPlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
  BaseSingleCollectionView(context, attrs) {

  private var playInfoLayout: LinearLayout? = null
  private var playTimeView: TextView? = null
  private var splitView: View? = null
  private var mIvPlay: ImageView? = null

  @SuppressLint("SetTextI18n")
  override fun onBindData(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int
  ) {
    // The views below are filled only after the base bind has run.
    super.onBindData(iNativeContext, data, position)
    appInfoNative?.playletInfo?.let { playletInfo ->
      videoInfoTv?.text = "${
        AppGlobals.getContext().getString(
          R.string.short_play_num,
          playletInfo.videoNumber
        )
      } | ${playletInfo.playletAbstract}"
      // also returns the non-null duration, so the elvis branch runs only when duration is null.
      // For example, 90 is passed to number2Time as 90.0, and the split view and play icon are
      // hidden. When playletInfo is null, none of these visibilities change, so they keep whatever
      // an earlier bind set.
      playletInfo.duration?.also {
        playInfoLayout?.visibility = View.VISIBLE
        playTimeView?.text = TimeUtils.number2Time(it.toDouble())
        splitView?.visibility = View.GONE
        mIvPlay?.visibility = View.GONE
      } ?: let {
        // 带play按钮
        playInfoLayout?.visibility = View.GONE
      }
    }
  }

  override fun getOneTrackParams(): HashMap<String, Any?> {
    return HashMap<String, Any?>().apply {
      // At position 3 this gives "collection_3". collection_tag is added only when playletInfo
      // exists.
      put("item_name", "collection_" + mPosition)
      put("item_type", "collection")
      put("card_position", mPosition)
      put("content_show_type", "collection")
      put("show_type", appInfoNative?.showType)
      appInfoNative?.playletInfo?.let { playletInfo ->
        put(
          "collection_tag",
          playletInfo.id.toString() + "_" + playletInfo.playletName
        )
      }
    }
  }

  override fun loadCover() {
    videoCover?.apply {
      // The shape is applied before the image loads. The same color resource is passed for both of
      // the load's fallback arguments.
      shapeAppearanceModel = coverShapeAppearanceModel
    }
    GlideUtil.load(
      context,
      videoCover,
      appInfoNative?.playletInfo?.image,
      R.color.default_image_bg_color,
      R.color.default_image_bg_color
    )
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    playInfoLayout = findViewById(R.id.play_info)
    playTimeView = findViewById(R.id.play_time)
    splitView = findViewById(R.id.split_view)
    mIvPlay = findViewById(R.id.iv_play)
  }
}
