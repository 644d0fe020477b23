/*
 * Shows one rich-media update card: a cover image with rounded top corners, a recommendation
 * comment block and, for big cards only, a recommender avatar. onFinishInflate binds the child
 * views, applies theme-dependent colors and attaches touch feedback. adjustViewSize picks big or
 * small widths, heights, margins and backgrounds. updateViewContent loads the cover and avatar
 * through GlideUtil and fills in the comment. Both adjustViewSize and updateViewContent ask isBig
 * independently, and isBig treats a missing config as big.
 */
package com.xiaomi.appuniverse.business_ui.main.update

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.imageview.CircularImageView
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils

import com.google.android.material.shape.ShapeAppearanceModel

import miuix.animation.ITouchStyle
import miuix.animation.Folme

class UpdateRichMediaCardsItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseCardsItemView(context, attrs) {
    /**
     * Placeholder for the cover, resolved once when the view is constructed and reused on every
     * load.
     */
    private var defaultImage: Int = DarkUtils.adaptDarkRes(
        R.drawable.native_rich_top_placeholder,
        R.drawable.native_rich_top_dark_placeholder
    )
    /**
     * Bound in onFinishInflate; touching any of these before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageCover: ShapeableImageView
    private lateinit var recommendTag: ImageView
    private lateinit var recComment: TextView
    private lateinit var avatar: CircularImageView
    private lateinit var recLayout: RelativeLayout
    override fun adjustViewSize(
        count: Int,
        position: Int,
        nativeItemUiConfig: ComponentUiConfig?
    ) {
        // A negative position leaves every layout param unchanged.
        if (position < 0) return
        val isBig = isBig(nativeItemUiConfig)
        recComment.setLines(if (isBig) 3 else 2)
        val margin = resources.getDimensionPixelSize(R.dimen.rich_media_middle_margin_start)
        // With count 3, the start/end margins are +m/0 for position 0, -m/0 for position 1 and
        // -m/+m for position 2, where m is rich_media_middle_margin_start.
        val defaultStart = if (position + 1 == count) margin else 0
        val leftStart =
            if (position == 0) resources.getDimensionPixelSize(R.dimen.rich_media_middle_margin_start) else -resources.getDimensionPixelSize(
                R.dimen.rich_media_middle_margin_start
            )
        val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginEnd = defaultStart
        layoutParams.marginStart = leftStart
        layoutParams.width =
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_width else R.dimen.rich_media_small_width)
        layoutParams.height =
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_all_height else R.dimen.rich_media_small_all_height)
        setLayoutParams(layoutParams)

        val params = imageCover.getLayoutParams()
        if (null != params) {
            params.height =
                resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_height else R.dimen.rich_media_small_height)
            imageCover.setLayoutParams(params)
        }

        // This replaces the background set in initDarkMode, so small cards get their own light or
        // dark drawable.
        recLayout.background =
            resources.getDrawable(
                DarkUtils.adaptDarkRes(
                    if (isBig) R.drawable.rich_media_light else R.drawable.rich_media_small_light,
                    if (isBig) R.drawable.rich_media_dark else R.drawable.rich_media_small_dark
                )
            )
        // Start, top and end padding follow the card size, but the bottom always uses the small
        // start margin.
        recLayout.setPadding(
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_margin_start else R.dimen.rich_media_small_margin_start),
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_margin_top else R.dimen.rich_media_small_margin_top),
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_margin_start else R.dimen.rich_media_small_margin_start),
            resources.getDimensionPixelSize(R.dimen.rich_media_small_margin_start)
        )
    }

    /**
     * Sets theme-dependent colors and drawables on views that are already bound, so it must run
     * after the findViewById calls; recLayout always receives the big background here.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initDarkMode() {
        appItemView.contentView.setBackgroundColor(0)
        shadowLayout.setBorderColor(
            resources.getColor(
                DarkUtils.adaptDarkRes(
                    R.color.black_12_transparent, R.color.black
                )
            )
        )
        recommendTag.setImageDrawable(
            resources.getDrawable(
                DarkUtils.adaptDarkRes(R.drawable.rec_reason, R.drawable.rec_reason_dark)
            )
        )
        avatar.setBorderColor(
            resources.getColor(
                DarkUtils.adaptDarkRes(R.color.white, R.color.border)
            )
        )
        recComment.setTextColor(
            resources.getColor(
                DarkUtils.adaptDarkRes(R.color.black_75_transparent, R.color.white_75_transparent)
            )
        )
        recLayout.background =
            resources.getDrawable(DarkUtils.adaptDarkRes(R.drawable.rich_media_light, R.drawable.rich_media_dark))
    }

    /**
     * Big unless a config is present and marks the card small.
     */
    private fun isBig(nativeItemUiConfig: ComponentUiConfig?): Boolean {
        if (nativeItemUiConfig != null) return !nativeItemUiConfig.isSmall
        return true
    }

    @SuppressLint("UseCompatLoadingForDrawables", "")
    private fun setSpanString(text: String, tv: TextView) {
        tv.text = "" + text
    }

    override fun getAppIconRadius(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_9_82)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_43_64)
    }

    /**
     * Color 0 is fully transparent, so the content view shows what lies behind it.
     */
    override fun handleDarkMode() {
        contentView.setBackgroundColor(0)
    }

    /**
     * The binding order matters only in that every field must be assigned before initDarkMode
     * reads it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        recommendTag = findViewById(R.id.rec_comment_tag)
        imageCover = findViewById(R.id.image_cover)
        recComment = findViewById(R.id.rec_comment)
        avatar = findViewById(R.id.avatar)
        recLayout = findViewById(R.id.rec_layout)
        initDarkMode()
        // Touch feedback is attached to shadowLayout, scaling the card to 0.95 while it is
        // pressed.
        ThreadUtils.runOnMainThread {
            val style: ITouchStyle = Folme.useAt().touch()
            style.setScale(0.95f)
            style.setTint(0)
            style.handleTouchOf(shadowLayout)
        }
    }

    override fun updateViewContent(appInfo: AppInfo?) {
        Trace.beginSection("UpdateRichMediaCardsItem.updateViewContent")
        super.updateViewContent(appInfo)
        val appInfoNative = appInfoNative
        val isBig = isBig(appInfoNative.nativeItemUiConfig)
        // 上图加载
        val thumbnail = appInfoNative.thumbnail ?: appInfoNative.host
        // The requested image size matches the card's cover dimensions for the same big or small
        // choice.
        val cover = UriUtils.getImageUrl(
            thumbnail,
            appInfoNative.bannerPic,
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_width else R.dimen.rich_media_small_width),
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_height else R.dimen.rich_media_small_height),
            80
        )
        val mRadius = resources.getDimension(R.dimen.dp_13_09)
        // Only the two top corners are rounded, so the cover meets the comment block below it with
        // square corners.
        val shapeAppearanceModel = ShapeAppearanceModel.builder()
            .setTopLeftCornerSize(mRadius)
            .setTopRightCornerSize(mRadius).build()
        imageCover.setShapeAppearanceModel(shapeAppearanceModel)
        // High-end devices decode the cover as ARGB_8888; other devices use RGB_565, which takes
        // half the memory per pixel and has no alpha channel.
        GlideUtil.load(
            context,
            imageCover,
            cover,
            0, defaultImage, false,
            if (DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565
        )
        // A null comment becomes empty text, so the text from a previously bound card is cleared.
        setSpanString(
            appInfoNative.recommendComment ?: "", recComment
        )
        imageCover.contentDescription =
            resources.getString(
                R.string.native_app_icon_content_description,
                appInfoNative.adaptDisplayName
            )
        // The avatar's requested image size is read from its current layout params, and the same
        // drawable serves as both placeholder and error image.
        if (isBig) {
            avatar.visibility = VISIBLE
            val thumbnail = appInfoNative.thumbnail ?: appInfoNative.host
            val url = UriUtils.getImageUrl(
                thumbnail,
                appInfoNative.recommendUserAvatar,
                avatar.layoutParams.width,
                avatar.layoutParams.height,
                80
            )
            GlideUtil.load(
                context,
                avatar,
                url,
                RequestOptions().placeholder(R.drawable.mine_default_icon)
                    .error(R.drawable.mine_default_icon)
            )
        } else {
            avatar.visibility = GONE
        }
        // Closes the section opened at the top of this method, and the two calls must stay paired.
        Trace.endSection()
    }
}
