/*
 * Styles a horizontally scrolling immersive video card. Once it is inflated, it recolors and
 * resizes the app row's texts, install button, mute icons and download/split icons for display
 * over video. It then paints the app row with a black gradient whose bottom corners are rounded.
 * Sizes and per-position margins come from the HorizontalImmersiveMediumItemConfig that
 * createConfig returns, which receives this view and its appItemView. On each bind the base class
 * runs first, and the text views are then re-anchored to the top of their parent.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

class HorizontalImmersiveCardsItemView(
    context: Context, attrs: AttributeSet?
) : BaseCardsItemView(
    context, attrs
) {

    /**
     * Builds the app row background. Alpha goes from 0 at the top, to 153 at 60% of the height, to
     * (0.7 × 255).toInt() = 178 at the bottom, all over black, so the row darkens toward its
     * bottom edge.
     */
    private fun initAppItemBg() {
        val colorStart =
            Color.argb(0, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK))
        val colorMiddle =
            Color.argb(153, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK))
        val colorEnd = Color.argb(
            (0.7f * 255).toInt(),
            Color.red(Color.BLACK),
            Color.green(Color.BLACK),
            Color.blue(Color.BLACK)
        )
        // RoundRectShape reads x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so only the two bottom corners get the 9.52dp rounding.
        val outerRadius =
            floatArrayOf(
                0f,
                0f,
                0f,
                0f,
                9.52f.dp2Px().toFloat(),
                9.52f.dp2Px().toFloat(),
                9.52f.dp2Px().toFloat(),
                9.52f.dp2Px().toFloat()
            )
        val rectShape = RoundRectShape(outerRadius, null, null)
        val shapeDrawable = ShapeDrawable(rectShape)
        // The gradient spans 65.454544dp vertically, the same height the config gives the app row;
        // with REPEAT the pattern would start over if the row were taller.
        shapeDrawable.paint.shader = LinearGradient(
            0f,
            0f,
            0f,
            65.454544f.dp2Px().toFloat(),
            intArrayOf(
                colorStart, colorMiddle, colorEnd
            ),
            floatArrayOf(
                0.0f, 0.6f, 1.0f
            ),
            Shader.TileMode.REPEAT
        )
        appItemView.background = shapeDrawable
    }

    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig =
        HorizontalImmersiveMediumItemConfig(
            this, appItemView
        )

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int
    ) {
        // The base bind runs first, so the constraint changes below override whatever it applied.
        super.onBindData(iNativeContext, data, position)
        // When briefTv is shown, both it and extraInfoTv are pinned to the parent's top with no
        // margin.
        if (appItemView.briefTv?.visibility == View.VISIBLE && appItemView.briefTv?.visibility == View.VISIBLE) {
            (appItemView.briefTv?.layoutParams as ConstraintLayout.LayoutParams).let {
                it.topToTop = ConstraintSet.PARENT_ID
                it.topMargin = 0
            }
            (appItemView.extraInfoTv?.layoutParams as ConstraintLayout.LayoutParams).let {
                it.topToTop = ConstraintSet.PARENT_ID
                it.topMargin = 0
            }
        }


    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        appItemView.displayNameTv?.setTextColor(resources.getColor(R.color.white))
        appItemView.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.545455f)
        appItemView.briefTv?.setTextColor(resources.getColor(R.color.white_80_transparent))
        appItemView.briefTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.909091f)
        appItemView.extraInfoTv?.setTextColor(resources.getColor(R.color.white_80_transparent))
        appItemView.extraInfoTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.909091f)
        ContainerConfigUtils.setWhiteInstallButtonForCardUI(
            appItemView.actionContainer.baseViewConfig, R.color.white
        )

        // Uses the vertical-video mute and voice icons for this card's player.
        playerViewWithCover.muteImageRes = R.drawable.exo_mute_vertical_video
        playerViewWithCover.voiceImageRes = R.drawable.exo_voice_vertical_video

        //重置图标的约束和右边距
        (appItemView.appIconIv.layoutParams as ConstraintLayout.LayoutParams).let {
            // 0 equals ConstraintSet.PARENT_ID, so the icon's start attaches to the parent start,
            // and its end margin is cleared.
            it.startToStart = 0
            it.marginEnd = 0
        }

        appItemView.setDownloadImageRes(R.drawable.vertical_card_download_icon)
        appItemView.setSplitIcon(R.drawable.vertical_card_split_icon)
        initAppItemBg()
    }
}
