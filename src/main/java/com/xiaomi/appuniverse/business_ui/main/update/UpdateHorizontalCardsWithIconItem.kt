/*
 * Renders one card for a horizontal row on the update page: a rounded banner image, a small app
 * icon, the app name, a short comment and a jump button. onFinishInflate binds the child views and
 * sets theme colours once. On each bind, updateViewContent fills them from appInfoNative, and
 * adjustViewSize sets margins from the card's position in the row. Card and button taps reach
 * UpdatePageUnActiveHelper only after both native init flags are set.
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
import com.google.android.material.imageview.ShapeableImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.loader.UpdatePageUnActiveHelper
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils

import com.google.android.material.shape.ShapeAppearanceModel

import miuix.animation.Folme

class UpdateHorizontalCardsWithIconItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseCardsItemView(context, attrs) {
    private lateinit var imageCover: ShapeableImageView
    private lateinit var recComment: TextView
    private lateinit var recLayout: RelativeLayout
    /**
     * Chosen once at construction, so the placeholder follows the theme active at that moment and
     * does not change with later theme switches.
     */
    private var defaultImage: Int = DarkUtils.adaptDarkRes(R.drawable.native_rich_top_placeholder,
        R.drawable.native_rich_top_dark_placeholder)
    private lateinit var mRecAppIcon: ImageView
    private lateinit var mCheckTextView: TextView
    private lateinit var mAppNameTextView: TextView
    /**
     * Icon URL last handed to the loader; loadIcon skips reloading when a rebind yields the same
     * URL.
     */
    private var appSmallIconUrl: String = ""
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initDarkMode() {
        appItemView.contentView.setBackgroundColor(0)
        shadowLayout.setBorderColor(
            resources.getColor(DarkUtils.adaptDarkRes(R.color.black_12_transparent,
                R.color.black)))
        recComment.setTextColor(
            resources.getColor(DarkUtils.adaptDarkRes(R.color.black_50_transparent,
                R.color.white_60_transparent)))
        mAppNameTextView.setTextColor(
            resources.getColor(DarkUtils.adaptDarkRes(R.color.black_90_transparent,
                R.color.white_80_transparent)))
    }
    private  fun loadIcon(){
        // Nothing loads while appInfo is null. The same size is passed as both width and height,
        // and it comes with the radius from the getAppIconSize and getAppIconRadius overrides.
        appInfo?.let {
            val icon = ImageUtils.getIconUrl(it, appInfoNative.thumbnail, appInfoNative.host)
            if (appSmallIconUrl != icon) {
                appSmallIconUrl = icon
                val size: Int = appIconSize
                ImageUtils.loadNativeAppIcon(
                    mRecAppIcon, size, size, appSmallIconUrl, appIconRadius, borderColor,
                    it.isNeedShowDynamicIcon
                )
            }
        }
    }
    override fun getAppIconRadius(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_4_36)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelOffset(R.dimen.dp_43_64)
    }

    override fun onTrackClick() {
    }

    override fun handleDarkMode() {
        contentView.setBackgroundColor(0)
    }

    override fun onFinishInflate() {
        // Views must be bound before initDarkMode, which writes to recComment and
        // mAppNameTextView; reading those lateinit fields earlier would throw.
        super.onFinishInflate()
        imageCover = findViewById(R.id.image_cover)
        recComment = findViewById(R.id.rec_comment)
        recLayout = findViewById(R.id.rec_layout)
        mRecAppIcon = findViewById(R.id.rec_app_icon)
        mCheckTextView = findViewById(R.id.jump_btn)
        mAppNameTextView = findViewById(R.id.rec_displayname)
        initDarkMode()
        // Touch feedback on shadowLayout: the card scales to 95% while pressed, with tint 0.
        ThreadUtils.runOnMainThread {
            val touchStyle = Folme.useAt()
                .touch()
            touchStyle.setScale(0.95f)
            touchStyle.setTint(0)
            touchStyle.handleTouchOf(shadowLayout)
        }
        // Same guard as performClickAction, but the button passes an extra true to
        // onUnActiveItemClick, so it reaches the helper differently from a card tap.
        mCheckTextView.setOnClickListener { if (isAppInfoNativeInit && isNativeContextInit) UpdatePageUnActiveHelper.onUnActiveItemClick(
            context, mRecommendAppInfo, true) }
    }

    override fun performClickAction() {
        if (isAppInfoNativeInit && isNativeContextInit) {
            UpdatePageUnActiveHelper.onUnActiveItemClick(context, mRecommendAppInfo)
        }
    }

    override fun updateViewContent(appInfo: AppInfo?) {
        Trace.beginSection("UpdateHorizontalCardsWithIconItem.updateViewContent")
        super.updateViewContent(appInfo)
        // Uses thumbnail, falling back to host only when thumbnail is null, and asks for the
        // px_413 by px_232 size that adjustViewSize gives the cover.
        val imageUrl = UriUtils.getImageUrl(
            if (appInfoNative.thumbnail != null) appInfoNative.thumbnail else appInfoNative.host,
            appInfoNative.bannerPic, resources.getDimensionPixelSize(R.dimen.px_413),
            resources.getDimensionPixelSize(R.dimen.px_232), 80
        )
        val radius = resources.getDimensionPixelSize(R.dimen.px_36).toFloat()
        imageCover.shapeAppearanceModel = ShapeAppearanceModel.builder().setAllCornerSizes(radius).build()
        // On isMiuiLite devices the banner decodes as RGB_565, two bytes per pixel instead of
        // four, which halves bitmap memory; defaultImage shows as the placeholder.
        GlideUtil.load(context, imageCover, imageUrl, 0, defaultImage, false,
            if (!DeviceUtils.isMiuiLite()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565)
        loadIcon()
        recComment.setTextOrGone(appInfoNative.briefShow)
        mAppNameTextView.setTextOrGone(appInfoNative.displayName)
        imageCover.contentDescription = resources.getString(
            R.string.native_app_icon_content_description, appInfoNative.adaptDisplayName)
        Trace.endSection()
    }

    override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
        // A negative position leaves margins and sizes untouched.
        if (position < 0) {
            return
        }
        recComment.setLines(1)
        var marginEnd = 0
        val marginStart: Int = resources.getDimensionPixelSize(R.dimen.rich_media_middle_margin_start)
        val negativeMargin = marginStart
        // Every card after the first gets a negative start margin so it overlaps its neighbour;
        // only the first has a positive start and only the last an end margin. With count 3 and
        // margin m: position 0 gets start m, end 0; position 1 gets start -m, end 0; position 2
        // gets start -m, end m. A lone card gets m on both sides.
        if (position + 1 == count) {
            marginEnd = marginStart
        }
        val linearLp = if (position == 0) {
            marginStart
        } else {
            -negativeMargin
        }

        // The cast throws unless the item already has margin layout params; assigning them back
        // triggers a new layout.
        val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginEnd = marginEnd
        layoutParams.marginStart = linearLp
        layoutParams.width = 172.72728f.dp2Px()
        this.layoutParams = layoutParams
        val imageCoverLayoutParams = imageCover.layoutParams
        if (imageCoverLayoutParams != null) {
            imageCoverLayoutParams.width = resources.getDimensionPixelSize(R.dimen.px_413)
            imageCoverLayoutParams.height = resources.getDimensionPixelSize(R.dimen.px_232)
            imageCover.layoutParams = imageCoverLayoutParams
        }
    }
}
