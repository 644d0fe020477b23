/*
 * Builds a horizontally scrolled category card whose app info bar sits over the card's media area.
 * At inflation, onFinishInflate finds the label view, restyles the bar's texts, install button and
 * icons, and paints a dark gradient behind the bar. Each bind then fills the brief text and the
 * category label from an AppInfoNative. createConfig hands layout to HorizontalCategoryItemConfig,
 * which fixes the card's size and margins inside the RecyclerView and the sizes of the icon,
 * action button and text column. The cover dimensions it reports are the same values it gives the
 * card, so cover and card match.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.CommonLabelData
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.component.downloadbutton.ContainerConfigUtils
import com.xiaomi.appuniverse.common.component.label.GameCategoryLabelView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment

open class HorizontalCategoryCardsItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : BaseCardsItemView(context, attrs) {
    /**
     * Null until onFinishInflate looks it up, and stays null if the layout has no common_label
     * view; binding then skips the label.
     */
    private var commonLabelView: GameCategoryLabelView? = null
    /**
     * The ui config argument is ignored; the returned config shares this card and its app item
     * view.
     */
    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        return HorizontalCategoryItemConfig(this, appItemView)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        // Throws ClassCastException for any bean that is not an AppInfoNative.
        val appInfo = data as AppInfoNative
        appItemView.briefTv?.text = appInfo.briefShow ?: ""
        (appItemView.briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            // 0 is ConstraintLayout's parent id, so the brief text's top is pinned to the parent's
            // top.
            topToTop = 0
            // No dp conversion is applied here, so the margin truncates to 4 raw pixels.
            topMargin = 4.3636365f.toInt()
        }
        // Hidden on every bind, so a recycled card never shows the extra info line.
        appItemView.extraInfoTv?.visibility = View.GONE

        // The label gets the title, main title and subtitle together in one CommonLabelData.
        commonLabelView?.onBindItem(iNativeContext,CommonLabelData(appInfo.title,mainTitle = appInfo.mainTitle,subTitle = appInfo.subTitle))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs after super.onFinishInflate, so the inflated children exist for findViewById and
        // restyling.
        handleView()
        initAppItemBg()
    }

    private fun handleView() {
        commonLabelView = findViewById(R.id.common_label)
        appItemView.displayNameTv?.setTextColor(resources.getColor(R.color.white))
        // The size is read in pixels through the global context, which must be non-null or the !!
        // throws.
        appItemView.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppGlobals.getContext()!!.resources.getDimension(R.dimen.horizontal_category_display_name_text_size))
        appItemView.briefTv?.setTextColor(resources.getColor(R.color.white_80_transparent))
        appItemView.briefTv?.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppGlobals.getContext()!!.resources.getDimension(R.dimen.horizontal_category_brief_text_size))
        // Starts the install button in plain white; config later switches it to the 90% white
        // variant.
        ContainerConfigUtils.setWhiteInstallButtonForCardUI(appItemView.actionContainer.baseViewConfig, R.color.white)

        (appItemView.appIconIv.layoutParams as ConstraintLayout.LayoutParams).apply {
            y = 0f
            // The 0 set here is overwritten by adjustViewSize (8.727 dp) and by config (7.636 dp);
            // whichever of them runs last decides the gap.
            marginEnd = 0
        }
        appItemView.setDownloadImageRes(R.drawable.vertical_card_download_icon)
        appItemView.setSplitIcon(R.drawable.vertical_card_split_icon)
    }

    // Dark gradient behind the app info bar, rounded at the bottom corners only
    private fun initAppItemBg() {
        val startColor = Color.TRANSPARENT
        val color = Color.BLACK
        // 255 × 0.6 = 153 alpha over black's RGB gives a 60% black; endColor works the same way,
        // 255 × 0.7 = 178.5, which truncates to 178.
        val middleColor = Color.argb((255f * 0.6f).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        val endColor = Color.argb((255f * 0.7f).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        val shapeDrawable = ShapeDrawable(RoundRectShape(floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 9.52f.dp2Px().toFloat(), 9.52f.dp2Px().toFloat(), 9.52f.dp2Px().toFloat(), 9.52f.dp2Px().toFloat()), null, null))
        // The gradient spans 87.27273 dp, the same height adjustViewSize gives appItemView. It
        // runs from transparent at the top to 60% black at 0.6 of the height and 70% black at the
        // bottom. REPEAT only takes effect past that height.
        shapeDrawable.paint.shader = LinearGradient(0.0f, 0.0f, 0.0f, 87.27273f.dp2Px().toFloat(), intArrayOf(startColor, middleColor, endColor),
            floatArrayOf(0.0f, 0.6f, 1.0f),
            Shader.TileMode.REPEAT
        )
        appItemView.background = shapeDrawable
    }

    /**
     * The dimensions are converted from dp once, when the config is created; itemView is the whole
     * card and appItemView its info bar.
     */
    class HorizontalCategoryItemConfig(private val itemView: BaseCardsItemView, private val appItemView: CardsAppItemView) : VideoItemConfig() {
        private val marginLeft: Int = 21.818182f.dp2Px()
        private val itemSpace: Int = 10.909091f.dp2Px()
        private val videoViewWidth: Int = 349.0909f.dp2Px()
        private val videoViewHeight: Int = 272.72726f.dp2Px()
        override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
            // The info bar's content fills the height and hugs the bottom of its LinearLayout.
            val lpContent = appItemView.contentView?.layoutParams as? LinearLayout.LayoutParams
            lpContent?.apply {
                height = ViewGroup.LayoutParams.MATCH_PARENT
                gravity = Gravity.BOTTOM
            }
            val lp = itemView.layoutParams as? RecyclerView.LayoutParams
            lp?.apply {
                width = videoViewWidth
                height = videoViewHeight
                // The first card gets the wide edge margin and later cards the narrower gap; the
                // last card also gets the edge margin on its right. With count 3: position 0 is
                // left 21.8 dp, right 0; position 1 is left 10.9 dp; position 2 is left 10.9 dp,
                // right 21.8 dp. With count 1, position 0 gets 21.8 dp on both sides.
                leftMargin = if (position != 0) itemSpace else marginLeft
                rightMargin = if (position + 1 == count) marginLeft else 0
            }
            val lpVideoContent = itemView.contentView?.layoutParams as? LinearLayout.LayoutParams
            lpVideoContent?.apply {
                width = videoViewWidth
                height = ViewGroup.LayoutParams.MATCH_PARENT
                gravity = Gravity.BOTTOM
            }

            itemView.appItemView.setPadding(0,0,0,10.0f.dp2Px())
            // A larger display-name size replaces the one handleView set at inflation.
            itemView.appItemView?.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppGlobals.getContext()!!.resources.getDimension(R.dimen.horizontal_cards_big_display_name_text_size))


            itemView.appItemView.layoutParams.apply {
                // This matches the gradient length in initAppItemBg, so the dark fade covers
                // exactly the bar.
                height = 87.27273f.dp2Px().toInt()
                width = videoViewWidth.toInt()
            }

            val lpIcon = itemView.appItemView?.appIconIv?.layoutParams as? ViewGroup.MarginLayoutParams
            lpIcon?.apply {
                height = 43.636364f.dp2Px().toInt()
                width = 43.636364f.dp2Px().toInt()
                marginStart = 18.181818f.dp2Px().toInt()
                marginEnd = 8.727273f.dp2Px().toInt()
                topMargin = 7.2727275f.dp2Px().toInt()
            }

            val lpAction = itemView.appItemView?.actionContainer?.layoutParams as? ViewGroup.MarginLayoutParams
            lpAction?.apply {
                height = 27.636364f.dp2Px().toInt()
                width = 58.18182f.dp2Px().toInt()
                marginEnd = 18.181818f.dp2Px().toInt()
                topMargin = 15.272727f.dp2Px().toInt()
            }

            // The bar's text column starts 21.8 dp below the bar's top.
            val lpAppContent = itemView.appItemView?.contentView?.layoutParams as? ViewGroup.MarginLayoutParams
            lpAppContent?.apply {
                topMargin = 21.818182f.dp2Px().toInt()
            }
        }

        override fun config(data: BaseNativeBean, position: Int) {
            // Replaces the plain white install button styling from handleView with the 90% white
            // variant.
            ContainerConfigUtils.setWhiteInstallButtonForCardUI(appItemView.actionContainer.baseViewConfig, R.color.white_90_transparent)
            (itemView.appItemView?.appIconIv?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                marginEnd = 7.6363635f.dp2Px().toInt()
            }?.let {
                // Reassigning the params makes the icon request a new layout, so the changed
                // margin is applied.
                itemView.appItemView?.appIconIv?.layoutParams = it
            }
            // Long display names are cut with an ellipsis at the end.
            itemView.appItemView?.displayNameTv?.ellipsize = TextUtils.TruncateAt.END
        }

        /**
         * The cover uses the same height as the card's RecyclerView params.
         */
        override fun getVideoCoverHeight(): Int {
            return videoViewHeight
        }

        override fun getVideoCoverWidth(): Int {
            return videoViewWidth
        }

        /**
         * A fixed number, not converted from dp like the other sizes.
         */
        override fun getIconSize(): Int {
            return 120
        }
    }
}
