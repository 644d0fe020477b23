/*
 * Shows one ranked app as a header row above up to three screenshot tiles. After inflation,
 * onFinishInflate finds the header and the three ImageViews and gives each tile a press-scale
 * touch style. onBindData then casts the bean to AppInfoNative, passes header binding to
 * RankHeaderView and sends each of the first three screenshots through loadImage. loadImage sizes
 * the tile from the screen width before GlideUtil fetches the image. The bound AppInfoNative is
 * what getItemRefInfoInterface returns for analytics.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.ITouchStyle

class NativeRankVerticalCardView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    IBindable, ISimpleAnalyticInterface {
    private lateinit var appItemView: RankHeaderView
    private lateinit var screenShotIv1: ImageView
    private lateinit var screenShotIv2: ImageView
    private lateinit var screenShotIv3: ImageView

    /**
     * Set only in onBindData, so getItemRefInfoInterface throws
     * UninitializedPropertyAccessException if it is called before the first bind.
     */
    private lateinit var appInfoNative: AppInfoNative
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return appInfoNative
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int,
    ) {
        // The cast throws ClassCastException for any other bean type, so only AppInfoNative data
        // may be routed to this view.
        appInfoNative = data as AppInfoNative
        this.iNativeContext = iNativeContext
        appItemView.onBindData(iNativeContext, data, position)

        // A null screenShotList loads nothing, and entries past index 2 fall through the when, so
        // at most three URLs are built from the thumbnail with 720, 720 and 80.
        appInfoNative.screenShotList?.forEachIndexed { i, screenShot ->
            when (i) {
                0 -> {
                    loadImage(
                        screenShotIv1, UriUtils.getImageUrl(
                            appInfoNative.thumbnail,
                            screenShot,
                            720,
                            720,
                            80
                        )
                    )
                }
                1 -> {
                    loadImage(
                        screenShotIv2, UriUtils.getImageUrl(
                            appInfoNative.thumbnail,
                            screenShot,
                            720,
                            720,
                            80
                        )
                    )
                }
                2 -> {
                    loadImage(
                        screenShotIv3, UriUtils.getImageUrl(
                            appInfoNative.thumbnail,
                            screenShot,
                            720,
                            720,
                            80
                        )
                    )
                }
            }
        }
    }

    private fun loadImage(imageView: ImageView, url: String) {
        // Subtracts two 21.82dp and two 7.64dp margins from the usable screen width to get the
        // space the three tiles share.
        val total = DeviceUtils.getUsableScreenWidth(imageView.context) -
                dp2Px(21.82f) * 2 - dp2Px(7.64f) * 2
        // Integer math: with a total of 900 px the width is 900/3+3 = 303 and the height is
        // 300*550/306 = 539, a 306:550 portrait ratio taken from the unpadded third.
        imageView.layoutParams.width = total / 3 + 3
        imageView.layoutParams.height = total / 3 * 550 / 306
        // The rounded background drawable fills both drawable arguments, followed by a 13.09dp
        // value, 1 and the board color.
        GlideUtil.load(
            context, imageView, url,
            R.drawable.shape_app_detail_video_round_bg,
            R.drawable.shape_app_detail_video_round_bg,
            dp2Px(13.09f), 1, resources.getColor(R.color.market_imageView_board)
        )
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // These ids must exist in the inflated layout, because onBindData uses the lateinit views
        // set here.
        appItemView = findViewById(R.id.app_item_view)
        screenShotIv1 = findViewById(R.id.rank_pic1)
        screenShotIv2 = findViewById(R.id.rank_pic2)
        screenShotIv3 = findViewById(R.id.rank_pic3)
        // 截图按下时的缩放触摸效果
        ThreadUtils.runOnMainThread {
            // Each tile gets its own ITouchStyle from Folme.useAt(), scaled to 0.97 with tint 0,
            // so pressing one tile animates only that tile.
            val touchStyle1: ITouchStyle = miuix.animation.Folme.useAt().touch()
            touchStyle1.setScale(0.97f)
            touchStyle1.setTint(0)
            touchStyle1.handleTouchOf(screenShotIv1)
            val touchStyle2: ITouchStyle = miuix.animation.Folme.useAt().touch()
            touchStyle2.setScale(0.97f)
            touchStyle2.setTint(0)
            touchStyle2.handleTouchOf(screenShotIv2)
            val touchStyle3: ITouchStyle = miuix.animation.Folme.useAt().touch()
            touchStyle3.setScale(0.97f)
            touchStyle3.setTint(0)
            touchStyle3.handleTouchOf(screenShotIv3)
        }
    }
}
