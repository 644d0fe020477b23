/*
 * A full-width banner card for one Topfeatured bean, with an optional label and an optional ad
 * badge. onFinishInflate looks up the child views, and onBindData stores the bean and calls
 * initView. initView works out the banner size and the image URL from the bean, and it may rewrite
 * some of the bean's fields. Binding must happen before getItemRefInfoInterface is called, because
 * topFeatured is lateinit.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.Topfeatured
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.RoundImageView
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.Folme

class RecommendView constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), IBindable, ISimpleAnalyticInterface {
    private lateinit var bannerIv: RoundImageView
    private lateinit var bannerLayout: FrameLayout
    private lateinit var labelView: CommonLabelView
    private lateinit var adLogoView: FrameLayout
    private lateinit var adLogoTv: TextView

    private lateinit var topFeatured: Topfeatured

    private fun initView(fragmentContext: INativeFragmentContext<*>) {

        // The width is the screen width minus 21.82 dp on each side. The default height keeps a
        // 349.1:97.45 ratio, so a 1000 px width gives a height of 279 px.
        val w = UIUtils.getScreenWidth(context) - ResourceUtils.dp2px(21.82f) * 2
        var h = (w * 97.45 / 349.1).toInt()

        // The label shows the summary when there is one, and otherwise the title.
        val showLabel = !TextUtils.isEmpty(topFeatured.summary) || topFeatured.showTitle == true

        if (showLabel) {
            labelView.onBindItem(
                fragmentContext, CommonLabelData(topFeatured.summary ?: topFeatured.title)
            )
            labelView.visibility = View.VISIBLE
        } else {
            labelView.visibility = View.GONE
        }
        // The badge is hidden by default. It is shown only when ads is 1 and adType is not 2. If
        // tagStyle has no non-empty "text", the text view keeps whatever text it already had.
        adLogoView.visibility = View.GONE
        if (topFeatured.ads == 1) {
            if (topFeatured.adType != 2) {
                adLogoView.visibility = View.VISIBLE
                topFeatured.tagStyle?.let {
                    val text = it["text"]
                    if (!TextUtils.isEmpty(text)) {
                        adLogoTv.text = text
                    }

                }

            }
        }
        val bannerUrl: String
        var destWidth = 0
        var destHeight = 0

        // When both the web-view picture and the web-view URL are present, the bean itself is
        // rewritten with the web-view title and link and with featuredType 3. Later readers of the
        // same bean, including getItemRefInfoInterface, see these changed values.
        if (!TextUtils.isEmpty(topFeatured.webViewPic) && !TextUtils.isEmpty(topFeatured.webViewUrl)) {
            val webViewTitle = topFeatured.webViewTitle
            val webViewUrl = topFeatured.webViewUrl
            topFeatured.title = webViewTitle
            topFeatured.featuredType = 3
            topFeatured.link = webViewUrl
            destWidth = topFeatured.webViewPicWidth ?: 0
            destHeight = topFeatured.webViewPicHeight ?: 0
            // A bannerUrl set on the bean wins. Otherwise the URL is built from the thumbnail and
            // the icon (or the web-view picture) at the source size.
            bannerUrl = topFeatured.bannerUrl ?: UriUtils.getImageUrl(
                topFeatured.thumbnail,
                topFeatured.mticon ?: topFeatured.webViewPic,
                destWidth,
                destHeight,
                80
            )

        } else {
            destWidth = topFeatured.mticonWidth ?: 0
            destHeight = topFeatured.mticonHigh ?: 0
            bannerUrl = topFeatured.bannerUrl ?: UriUtils.getImageUrl(
                topFeatured.thumbnail,
                topFeatured.mticon,
                destWidth, destHeight, 80
            )
        }


        // When both source sizes are known, they replace the default ratio. This uses integer
        // math: w 1000, width 1200 and height 300 give 1000 * 300 / 1200 = 250.
        if (destWidth != 0 && destHeight != 0) {
            h = w * destHeight / destWidth

        }
        // The source size, which may be 0, is passed to the image loader. The displayed size comes
        // from the layout params set below.
        UIUtils.LoadImageBuilder(bannerIv).setIconFullUrl(
            bannerUrl
        )
            .setDefaultImage(R.drawable.native_banner_placeholder)
            .setErrorImage(R.drawable.native_banner_placeholder)
            .setWidth(destWidth)
            .setHeight(destHeight)
            .load(context)
        // The frame and the image both get the same computed size.
        val layoutParams = bannerLayout.layoutParams
        layoutParams?.width = w
        layoutParams?.height = h
        bannerLayout.layoutParams = layoutParams

        val params = bannerIv.layoutParams
        params?.width = w
        params?.height = h
        bannerIv.layoutParams = params
    }

    override fun getItemRefInfoInterface(): ItemRefInfoInterface = this.topFeatured

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // data must be a Topfeatured, or the cast throws.
        this.topFeatured = data as Topfeatured
        initView(iNativeContext)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        this.bannerIv = findViewById(R.id.component_recommend_banner_iv)
        this.bannerLayout = findViewById(R.id.component_recommend_banner)
        this.labelView = findViewById(R.id.label)
        this.adLogoView = findViewById(R.id.ad_logo_label)
        this.adLogoTv = findViewById(R.id.ad_logo_tv)
        // Unlike the whole-view touch feedback of the big-icon card, this feedback is attached to
        // the banner image only.
        ThreadUtils.runOnMainThread {
            Folme.useAt().touch().apply {
                setScale(0.95f)
                setTint(Color.TRANSPARENT)
                handleTouchOf(bannerIv)
            }
        }
    }
}
