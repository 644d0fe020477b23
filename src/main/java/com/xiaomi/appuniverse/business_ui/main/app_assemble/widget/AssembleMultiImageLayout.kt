/*
 * Lays out one, two, three or six rounded image tiles inside a RelativeLayout, chosen by the
 * layout type. It loads the URLs into them and shows a "+N" label for images beyond the layout's
 * limit. onBindImageList rebuilds everything on each call: it clears the old tiles and creates new
 * ones with absolute margins, computed from the usable screen width minus the horizontal margin.
 * Each tile is recorded in imageViewList, and only tiles with a non-empty URL are added to the
 * layout and loaded. Child views are found in onFinishInflate; if binding runs before that,
 * imageListLayout is null and no tile is attached.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.debug.handleDebugInfo
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AssembleMultiImageLayoutType
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleView
import com.xiaomi.appuniverse.business_ui.main.homeV2.initAssembleFeedbackDialog
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.showIf

// 根据图片个数选择不同的布局
class AssembleMultiImageLayout constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var imageListLayout: RelativeLayout? = null
    private var imageOverCountText: TextView? = null
    private var imageCoverIcon: ImageView? = null
    private var imageView01: ImageView? = null
    private var imageView02: ImageView? = null
    private var imageView03: ImageView? = null
    private var imageView04: ImageView? = null
    private var imageView05: ImageView? = null
    private var imageView06: ImageView? = null
    /**
     * Creation order sets each tile's index, which is both its position in multiPicList and the
     * value passed to the click callback.
     */
    private val imageViewList = ArrayList<ImageView>()
    /**
     * Receives the tile index as both arguments.
     */
    var onImageViewClick: ((Int, Int) -> Unit)? = null

    // 创建并管理 ImageView
    private fun getImageView(imageWidth: Int, imageHeight: Int, marginStart: Int, marginTop: Int): AssembleCropImageView {
        // The tile is only created and recorded here; it is attached later, in the loading loop.
        val imageView = AssembleCropImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.layoutParams = RelativeLayout.LayoutParams(imageWidth, imageHeight).apply {
            this.marginStart = marginStart
            topMargin = marginTop
        }
        imageViewList.add(imageView)
        return imageView
    }

    // 删除 imageViewList 记录的所有 ImageView
    private fun resetImageList() {
        // Clears both the views and the list, so tiles from an earlier bind do not pile up and
        // indices restart at 0.
        imageListLayout?.removeAllViews()
        imageViewList.clear()
        imageView01 = null
        imageView02 = null
        imageView03 = null
        imageView04 = null
        imageView05 = null
        imageView06 = null
    }

    // 初始化 ImageView
    internal fun onBindImageList(appInfoNative: AppInfoNative?, multiPicList: List<String>, type: AssembleMultiImageLayoutType) {
        // 重置 imageViewList
        val maxLayoutWidth = DeviceUtils.getUsableScreenWidth(context) - NativeAppAssembleView.oneSourceMarginHorizontal
        resetImageList()
        // Tiles are placed only through marginStart and topMargin, so each position below is an
        // absolute offset within the layout.
        when (type) {
            AssembleMultiImageLayoutType.ONE_IMAGE_HORIZONTAL -> {
                // The height is the width divided by about 16/9; for example, a width of 1000
                // gives 562.
                imageView01 = getImageView(maxLayoutWidth, (maxLayoutWidth / 1.77777778f).toInt(), 0, 0)
                    .setAllRound(IMAGE_ROUND_RADIUS)
            }
            AssembleMultiImageLayoutType.ONE_IMAGE_VERTICAL -> {
                imageView01 = getImageView(ONE_IMAGE_VERTICAL_WIDTH, ONE_IMAGE_VERTICAL_HEIGHT, 0, 0)
                    .setAllRound(IMAGE_ROUND_RADIUS)
            }
            AssembleMultiImageLayoutType.TWO_IMAGE -> {
                // Two squares side by side; for example, width 1000 and padding 10 give tiles 495
                // wide, the second starting at 505 and ending at 1000.
                val imageWidth = (maxLayoutWidth - IMAGE_PADDING) / 2
                imageView01 = getImageView(imageWidth, imageWidth, 0, 0)
                    .setLeftTopRound(IMAGE_ROUND_RADIUS)
                    .setLeftBottomRound(IMAGE_ROUND_RADIUS)
                imageView02 = getImageView(imageWidth, imageWidth, IMAGE_PADDING + imageWidth, 0)
                    .setRightTopRound(IMAGE_ROUND_RADIUS)
                    .setRightBottomRound(IMAGE_ROUND_RADIUS)
            }
            AssembleMultiImageLayoutType.THREE_IMAGE -> {
                // One tall tile on the left and two squares stacked on the right. For example,
                // width 1000 and padding 10 give a big tile of 597 by 796 and squares of 393 at x
                // 607. The lower square starts at y 403 and ends at 796, level with the big tile.
                val imageWidth = (maxLayoutWidth - IMAGE_PADDING / 2) * 3 / 5
                val imageHeight = imageWidth * 4 / 3
                val smallImageSize = maxLayoutWidth - imageWidth - IMAGE_PADDING
                val startX = imageWidth + IMAGE_PADDING
                imageView01 = getImageView(imageWidth, imageHeight, 0, 0)
                    .setLeftTopRound(IMAGE_ROUND_RADIUS)
                    .setLeftBottomRound(IMAGE_ROUND_RADIUS)
                imageView02 = getImageView(smallImageSize, smallImageSize, startX, 0)
                    .setRightTopRound(IMAGE_ROUND_RADIUS)
                imageView03 = getImageView(smallImageSize, smallImageSize, startX, IMAGE_PADDING + smallImageSize)
                    .setRightBottomRound(IMAGE_ROUND_RADIUS)
            }
            AssembleMultiImageLayoutType.SIX_IMAGE -> {
                // A 3-by-2 grid; for example, width 1000 and padding 10 give tiles of 326, columns
                // at 0, 336 and 672, and rows at 0 and 336.
                val imageWidth = (maxLayoutWidth - IMAGE_PADDING * 2) / 3
                val imageHeight = imageWidth
                val topTopY = 0
                val topCenterY = 0
                val topBottomY = 0
                val bottomTopY = imageHeight + IMAGE_PADDING
                val bottomCenterY = imageHeight + IMAGE_PADDING
                val bottomBottomY = imageHeight + IMAGE_PADDING
                val firstColX = 0
                val secondColX = imageWidth + IMAGE_PADDING
                val thirdColX = (imageWidth + IMAGE_PADDING) * 2
                imageView01 = getImageView(imageWidth, imageHeight, firstColX, topTopY)
                    .setLeftTopRound(IMAGE_ROUND_RADIUS)
                imageView02 = getImageView(imageWidth, imageHeight, secondColX, topCenterY)
                imageView03 = getImageView(imageWidth, imageHeight, thirdColX, topBottomY)
                    .setRightTopRound(IMAGE_ROUND_RADIUS)

                imageView04 = getImageView(imageWidth, imageHeight, firstColX, bottomTopY)
                    .setLeftBottomRound(IMAGE_ROUND_RADIUS)
                imageView05 = getImageView(imageWidth, imageHeight, secondColX, bottomCenterY)
                imageView06 = getImageView(imageWidth, imageHeight, thirdColX, bottomBottomY)
                    .setRightBottomRound(IMAGE_ROUND_RADIUS)
            }
            else -> {}
        }

        // 图片超出布局上限的数量
        val overImageCount = multiPicList.size - type.validImageCount
        // For example, two more URLs than type.validImageCount show "+2". At zero or below the
        // label is hidden, but its text is still set.
        imageOverCountText?.showIf(overImageCount > 0)
        imageOverCountText?.text = "+$overImageCount"

        // 加载图片
        imageViewList.forEachIndexed { index, imageView ->
            val url = multiPicList.getOrNull(index)
            // A missing or empty URL leaves that tile out of the layout. Because tiles sit at
            // fixed margins, the others keep their places and a blank gap remains.
            if (url.isNullOrEmpty()) return@forEachIndexed
            imageListLayout?.addView(imageView)
            val defaultDrawableId = defaultImage
            // On the lite device mode, bitmaps decode as RGB_565, which uses 2 bytes per pixel
            // instead of the 4 of ARGB_8888.
            GlideUtil.load(
                context, imageView, url, 0, defaultDrawableId, false,
                if (DeviceUtils.isMiuiLite()) DecodeFormat.PREFER_RGB_565 else DecodeFormat.PREFER_ARGB_8888
            )
            imageView.initAssembleFeedbackDialog(appInfoNative)
            imageView.handleDebugInfo(appInfoNative)
            // Each listener captures its own index, so a click reports the position of the tile
            // that was tapped.
            imageView.setOnClickListener {
                onImageViewClick?.invoke(
                    index,
                    index
                )
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Until this runs both fields are null, and onBindImageList then adds no tile and shows no
        // count.
        imageListLayout = findViewById(R.id.image_list_layout)
        imageOverCountText = findViewById(R.id.image_over_count_text)
    }

    companion object {
        private val ONE_IMAGE_VERTICAL_WIDTH = 218.18182f.dp2Px()
        private val ONE_IMAGE_VERTICAL_HEIGHT = 290.9091f.dp2Px()
        /**
         * The gap between tiles; every size and offset formula above subtracts or adds it, so
         * changing it shifts the whole grid.
         */
        private val IMAGE_PADDING = 3.6363637f.dp2Px()
        private var defaultImage = DarkUtils.adaptDarkRes(R.drawable.native_rich_top_placeholder, R.drawable.native_rich_top_dark_placeholder)
        private var IMAGE_ROUND_RADIUS = 6.5454545f.dp2Px().toFloat()     // 图片圆角值
    }
}
