/*
 * Collection card for game videos, built on BaseSingleCollectionView. It loads its cover from
 * videoInfo.image, shows playCount in the like-count view, and supplies tracking fields whose
 * content type comes from videoInfo.albumType. onFinishInflate finds the extra view, and
 * onBindData fills it after the base bind.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil

import java.util.HashMap

class SingleVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
  BaseSingleCollectionView(context, attrs) {

  private var likeCountView: TextView? = null

  override fun loadCover() {
    videoCover?.apply {
      shapeAppearanceModel = coverShapeAppearanceModel
    }
    // Loads the cover from videoInfo rather than playletInfo, using the same fallback color twice.
    GlideUtil.load(
      context,
      videoCover,
      appInfoNative?.videoInfo?.image,
      R.color.default_image_bg_color,
      R.color.default_image_bg_color
    )
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    likeCountView = findViewById(R.id.like_count)
  }

  override fun onBindData(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int
  ) {
    super.onBindData(iNativeContext, data, position)

    // playCount is shown as is, so 1200 becomes "1200". Without videoInfo the text keeps its
    // previous value.
    appInfoNative?.let { appInfo ->
      appInfo.videoInfo?.let { videoInfo ->
        likeCountView?.text = "${videoInfo.playCount}"
      }
    }
  }

  private fun getContentType(): String {
    // albumType 1 maps to single_game_collection and 2 to new_game_collection; null or any other
    // value gives an empty string.
    return when (appInfoNative?.videoInfo?.albumType) {
      1 -> "single_game_collection"
      2 -> "new_game_collection"
      else -> ""
    }
  }

  override fun getOneTrackParams(): HashMap<String, Any?> {
    return HashMap<String, Any?>().apply {
      put("item_name", "game_collection_" + mPosition)
      put("item_type", "collection")
      put("content_show_type", getContentType())
      put("show_type", appInfoNative?.showType)
      // For id 5 and currentSubCategory "rpg" this gives "5_rpg"; a null part shows as null in the
      // template.
      put("collection_tag", "${appInfoNative?.videoInfo?.id}_${appInfoNative?.currentSubCategory}")
    }
  }
}
