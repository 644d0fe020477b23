/*
 * A card in a horizontal rich-media row that shows a cover image, a recommendation comment and, in
 * the large variant only, the recommender's avatar. onFinishInflate looks up the child views into
 * lateinit fields, applies light/dark colours and attaches a press-scale effect. Those fields must
 * be set before adjustViewSize or onBindData run. adjustViewSize sizes and spaces the card from
 * its position in the row, and onBindData loads the images through GlideUtil and fills in the
 * text. Both choose big or small through isBig, which treats a missing ComponentUiConfig as big.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.IAdjustSize
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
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

class RichMediaAppItemView(context: Context, attrs: AttributeSet?) :
    BaseVerticalItemView(context, attrs), IAdjustSize {

    private lateinit var recLayout: RelativeLayout
    private lateinit var recommendTag: ImageView
    private lateinit var imageCover: ShapeableImageView
    private lateinit var recComment: TextView
    private lateinit var avatar: CircularImageView
    private lateinit var shadowLayout: ShadowLayout
    /**
     * Placeholder for the cover, chosen once when the view is constructed between the light and
     * dark drawables.
     */
    private var defaultImage: Int = DarkUtils.adaptDarkRes(
        R.drawable.native_rich_top_placeholder,
        R.drawable.native_rich_top_dark_placeholder
    )


    /**
     * Each colour and drawable is picked between a light and a dark resource. The background set
     * here is the big variant; adjustViewSize later replaces it with the one matching the size.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initDarkMode() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
        shadowLayout.setBorderColor(
            resources.getColor(
                DarkUtils.adaptDarkRes(R.color.black_12_transparent, R.color.black)
            )
        )
        recommendTag.setImageDrawable(
            resources.getDrawable(
                DarkUtils.adaptDarkRes(R.drawable.rec_reason, R.drawable.rec_reason_dark)
            )
        )
        avatar.setBorderColor(
            resources.getColor(DarkUtils.adaptDarkRes(R.color.white, R.color.border))
        )
        recComment.setTextColor(
            resources.getColor(
                DarkUtils.adaptDarkRes(
                    R.color.black_75_transparent, R.color.white_75_transparent
                )
            )
        )
        recLayout.background = resources.getDrawable(
            DarkUtils.adaptDarkRes(R.drawable.rich_media_light, R.drawable.rich_media_dark)
        )
    }

    /**
     * A null config counts as big; otherwise the result is the inverse of isSmall.
     */
    private fun isBig(nativeItemUiConfig: ComponentUiConfig?): Boolean {
        return nativeItemUiConfig?.let {
            return !it.isSmall
        } ?: true
    }

    /**
     * Requires the current layoutParams to be MarginLayoutParams, otherwise the cast below throws.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun adjustViewSize(
        count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?
    ) {
        // A negative position leaves the size and margins exactly as they were.
        if (position < 0) {
            return
        }

        val isBig = isBig(nativeItemUiConfig)
        recComment.setLines(if (isBig) 3 else 2)
        val padding = resources.getDimensionPixelSize(R.dimen.rich_media_middle_margin_start)
        val padding2 = resources.getDimensionPixelSize(R.dimen.rich_media_middle_margin_start)
        // Every item but the first gets a negative start margin, and only the last gets an end
        // margin. With count 3: position 0 gets start +p and end 0, position 1 gets start -p and
        // end 0, and position 2 gets start -p and end +p.
        val leftPadding = if (position + 1 == count) padding else 0
        val rightPadding = if (position == 0) padding2 else -padding2

        val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginEnd = leftPadding
        layoutParams.marginStart = rightPadding
        layoutParams.width = resources.getDimensionPixelSize(
            if (isBig) R.dimen.rich_media_big_width
            else R.dimen.rich_media_small_width
        )
        layoutParams.height = resources.getDimensionPixelSize(
            if (isBig) R.dimen.rich_media_big_all_height
            else R.dimen.rich_media_small_all_height
        )
        this.layoutParams = layoutParams

        // Only the cover's height changes; its width comes from the layout.
        val relativeParams = imageCover.layoutParams
        relativeParams?.let {
            it.height =
                resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_height else R.dimen.rich_media_small_height)
            imageCover.layoutParams = it
        }
        // Replaces the background from initDarkMode so that its shape matches the size chosen
        // here.
        recLayout.background = resources.getDrawable(
            DarkUtils.adaptDarkRes(
                if (isBig) R.drawable.rich_media_light else R.drawable.rich_media_small_light,
                if (isBig) R.drawable.rich_media_dark else R.drawable.rich_media_small_dark
            )
        )
        // Start and end padding are equal, top depends on size, and bottom always uses the small
        // start margin.
        recLayout.setPadding(
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_margin_start else R.dimen.rich_media_small_margin_start),
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_margin_top else R.dimen.rich_media_small_margin_top),
            resources.getDimensionPixelSize(if (isBig) R.dimen.rich_media_big_margin_start else R.dimen.rich_media_small_margin_start),
            resources.getDimensionPixelSize(R.dimen.rich_media_small_margin_start)
        )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        recommendTag = findViewById(R.id.rec_comment_tag)
        imageCover = findViewById(R.id.image_cover)
        recComment = findViewById(R.id.rec_comment)
        avatar = findViewById(R.id.avatar)
        recLayout = findViewById(R.id.rec_layout)

        shadowLayout = findViewById(R.id.shadow_content_view)

        // Must run after the lookups above, because initDarkMode reads the lateinit views.
        initDarkMode()
        // Scales shadowLayout to 95% while pressed, with a transparent tint, so no colour overlay
        // is added.
        ThreadUtils.runOnMainThread {
            val style: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            style.apply {
                setScale(0.95f)
                setTint(Color.TRANSPARENT)
            }
            style.handleTouchOf(shadowLayout)
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Paired with Trace.endSection at the end of the method; no early return sits between
        // them.
        Trace.beginSection("RichMediaAppItemView.onBindData")
        super.onBindData(iNativeContext, data, position)
        val nativeAppInfo = appInfoNative
        val isBig = isBig(nativeAppInfo.nativeItemUiConfig)
        // Uses thumbnail as the host and falls back to host when it is null. The requested size
        // matches the cover's big or small dimensions.
        val imageUrl = UriUtils.getImageUrl(
            nativeAppInfo.thumbnail ?: nativeAppInfo.host, nativeAppInfo.bannerPic,
            resources.getDimensionPixelSize(
                if (isBig) R.dimen.rich_media_big_width else R.dimen.rich_media_small_width
            ),
            resources.getDimensionPixelSize(
                if (isBig) R.dimen.rich_media_big_height else R.dimen.rich_media_small_height
            ), 80
        )
        val radius = resources.getDimension(R.dimen.dp_13_09)
        // Only the top two corners are rounded, so the cover's bottom edge stays square against
        // the comment area below it.
        val model = ShapeAppearanceModel.builder()
            .setTopLeftCornerSize(radius)
            .setTopRightCornerSize(radius)
            .build()
        imageCover.shapeAppearanceModel = model
        // High-end devices decode at 32 bits per pixel; others use RGB_565, which halves the
        // memory and drops alpha.
        GlideUtil.load(
            context,
            imageCover,
            imageUrl,
            0,
            defaultImage,
            false,
            if (DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565
        )
        // A null comment shows as empty text.
        setSpanString(nativeAppInfo.recommendComment ?: "", recComment, isBig)
        imageCover.contentDescription = resources.getString(
            R.string.native_app_icon_content_description,
            nativeAppInfo.adaptDisplayName
        )

        // The avatar appears only on big cards. Its URL is sized from the avatar's layout params,
        // and the default icon serves as both placeholder and error image.
        if (isBig) {
            avatar.visibility = View.VISIBLE
            val avatarUrl: String = UriUtils.getImageUrl(
                nativeAppInfo.thumbnail ?: nativeAppInfo.host, nativeAppInfo.recommendUserAvatar,
                avatar.layoutParams.width, avatar.layoutParams.height, 80
            )
            GlideUtil.load(
                context, avatar, avatarUrl, RequestOptions().placeholder(R.drawable.mine_default_icon)
                    .error(R.drawable.mine_default_icon)
            )
        } else {
            avatar.visibility = View.GONE
        }
        Trace.endSection()
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_43_64)
    }

    override fun getAppIconRadius(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_9_82)
    }

    /**
     * Keeps contentView transparent when a press ends and when dark mode is handled, matching
     * initDarkMode.
     */
    override fun handlePressEnd() {
        this.contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun handleDarkMode() {
        contentView.setBackgroundColor(Color.TRANSPARENT)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun setSpanString(content: String, textView: TextView, isBig: Boolean) {
        textView.text = "$content";
    }
}
