/*
 * Renders one app as a shadowed card with a press-scale touch effect. After inflation the child
 * views are looked up once and the touch effect is attached. Each onBindData call then fills the
 * banner, the bold title, up to two tags and the download button from an AppInfoNative. The
 * lateinit view fields are set only in onFinishInflate, so binding must come after inflation.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.Folme

class GameMustPlayCardView(context: Context, attrs: AttributeSet) : ShadowLayout(context, attrs), IBindable {

    private lateinit var cardBanner: ImageView
    private lateinit var cardTitle: TextView
    private lateinit var firstTag: TextView
    private lateinit var secondTag: TextView
    private lateinit var actionContainer: ActionContainer

    /**
     * Beans of any other type are ignored, so the card keeps whatever content it showed before.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("GameMustPlayCardView.onBindData")
        if (data !is AppInfoNative) {
            return
        }
        val bannerUrl = UriUtils.getImageUrl(
            data.host,
            data.bannerPic,
            -1,
            -1,
            100
        )
        // Decodes in ARGB_8888 only on high-end devices. Elsewhere RGB_565 uses two bytes per
        // pixel instead of four, which halves the banner's memory at the cost of alpha and colour
        // depth.
        GlideUtil.load(
            context,
            cardBanner,
            bannerUrl,
            R.drawable.native_banner_placeholder,
            R.drawable.native_banner_placeholder,
            false,
            if (DeviceUtils.isHighendDeviceLevel()) DecodeFormat.PREFER_ARGB_8888 else DecodeFormat.PREFER_RGB_565
        )
        cardTitle.text = data.displayName
        // Null or blank tag names are dropped before the first two are taken. For example, tags
        // ["", "RPG", "Puzzle", "Card"] show RPG in the first slot and Puzzle in the second.
        data.appTags?.filter {
            !it.tagName.isNullOrBlank()
        }?.take(2)?.forEachIndexed { index, tag ->
            if (index == 0) {
                firstTag.text = tag.tagName
            } else if (index == 1){
                secondTag.text = tag.tagName
            }
        }
        // The download button is rebound with this app's reference info from the fragment context,
        // then enabled.
        actionContainer.rebindForNative(data, data.getDownloadRefInfo(iNativeContext))
        actionContainer.isEnabled = true

        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        cardBanner = findViewById(R.id.card_banner)
        cardTitle = findViewById(R.id.card_title)
        // Derives the bold face from the current typeface so the layout's font family is kept.
        cardTitle.typeface = Typeface.create(cardTitle.typeface, Typeface.BOLD)
        firstTag = findViewById(R.id.first_tag)
        secondTag = findViewById(R.id.second_tag)

        actionContainer = findViewById(R.id.download_btn)
        // The shadow paint is black in dark mode and white otherwise.
        val shadowColor = if (Client.isEnableDarkMode()) Color.BLACK else Color.WHITE
        setPaintDefaultColor(shadowColor)
        // The Folme touch style shrinks the card to 95% while pressed, with a transparent tint so
        // no colour overlay appears. It is posted to the main thread.
        ThreadUtils.runOnMainThread {
            val style = Folme.useAt()
                .touch()
            style.setTint(Color.TRANSPARENT)
            style.setScale(0.95f)
            style.handleTouchOf(this@GameMustPlayCardView)
        }
    }
}
