/*
 * Builds a horizontally scrolled card for a game node, showing the node's name and description
 * along with the inherited app item. onFinishInflate caches the two node text views and the app
 * content container. Each bind fills them and the brief text from an AppInfoNative and, in dark
 * mode, gives the container a translucent white background. HorizontalGameNodeItemConfig sets the
 * card's fixed size and edge margins in the RecyclerView and reports those same sizes as the video
 * cover dimensions.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client

class HorizontalGameNodeCardsItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : BaseCardsItemView(context, attrs) {
    private var tvNodeTag: TextView? = null
    private var tvNodeDec: TextView? = null
    /**
     * Its background is changed only when dark mode is enabled.
     */
    private var appContentView: FrameLayout? = null

    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        return HorizontalGameNodeItemConfig(this)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        // Throws ClassCastException for a non-AppInfoNative bean; the cast result is stored in the
        // inherited appInfoNative.
        appInfoNative = data as AppInfoNative
        appItemView?.briefTv?.text = appInfoNative.briefShow ?: ""
        (appItemView?.briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            topToTop = 0
            // No dp conversion is applied, so this truncates to 4 raw pixels.
            topMargin = 4.3636365f.toInt()
        }
        // The node name shows mainTitle and the description shows subTitle.
        tvNodeTag?.text = appInfoNative.mainTitle
        tvNodeDec?.text = appInfoNative.subTitle
        // Outside dark mode, the container keeps whatever background it already has.
        if (Client.isEnableDarkMode()) {
            appContentView?.setBackgroundColor(resources.getColor(R.color.white_12_transparent))
        }
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        tvNodeTag = findViewById(R.id.tv_game_node_name)
        tvNodeDec = findViewById(R.id.tv_game_node_desc)
        appContentView = findViewById(R.id.app_content_view)
        contentView.setShadowShown(true)
    }

    class HorizontalGameNodeItemConfig(private val itemView: BaseCardsItemView) : VideoItemConfig() {
        /**
         * With a gap of 0, neighbouring cards touch, and only the outer edges get marginLeft. With
         * count 2: position 0 is left 16.4 dp, right 0; position 1 is left 0, right 16.4 dp.
         */
        private var itemSpace = 0
        private val marginLeft = 16.363636f.dp2Px()
        private val videoViewWidth = 360.0f.dp2Px()
        private val videoViewHeight = 272.72726f.dp2Px()
        override fun adjustViewSize(count: Int, position: Int, nativeItemUiConfig: ComponentUiConfig?) {
            val lp = itemView.layoutParams as? RecyclerView.LayoutParams
            lp?.apply {
                width = videoViewWidth.toInt()
                height = videoViewHeight.toInt()
                leftMargin = if (position != 0) itemSpace else marginLeft
                rightMargin = if (position + 1 == count) marginLeft else 0
            }
            val lpContent = itemView.contentView?.layoutParams as? LinearLayout.LayoutParams
            lpContent?.apply {
                width = videoViewWidth.toInt()
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            val lpIcon = itemView.appItemView?.appIconIv?.layoutParams as? ViewGroup.MarginLayoutParams
            lpIcon?.apply {
                // Sets a fixed 10.9 dp gap after the icon on every layout pass.
                marginEnd = 10.909091f.dp2Px().toInt()
            }

        }

        /**
         * The cover matches the size given to the card itself.
         */
        override fun getVideoCoverHeight(): Int {
            return videoViewHeight
        }

        override fun getVideoCoverWidth(): Int {
            return videoViewWidth
        }

        /**
         * Does nothing, so each position keeps the layout set in adjustViewSize.
         */
        override fun config(data: BaseNativeBean, position: Int) {
        }

        /**
         * A fixed number, not converted from dp like the other sizes.
         */
        override fun getIconSize(): Int {
            return 120
        }
    }


}
