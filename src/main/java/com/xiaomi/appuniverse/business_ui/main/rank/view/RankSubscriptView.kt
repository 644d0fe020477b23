/*
 * A frame that shows a rank badge image. A styled attribute picks one of two configs, which set
 * the badge's dp size and drawable. init inflates the children and reads the attribute, and
 * onFinishInflate applies the config. setPosition then shows a rank by changing the drawable
 * level, so it needs onFinishInflate to have run and the image to have a drawable.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.utils.dp2Px

class RankSubscriptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val SIZE_120 = 0
        private const val SIZE_168 = 1
    }

    private val itemConfig: SubscriptConfig

    init {
        LayoutInflater.from(context).inflate(R.layout.rank_subscript_app_item, this)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.RankSubscriptView)
        // Reads attribute index 0 and defaults to SIZE_168. createConfig also maps any value other
        // than SIZE_120 to the big config.
        itemConfig =
            createConfig(typedArray.getInt(0,
                SIZE_168))
        typedArray.recycle()
    }

    private fun createConfig(frag_size: Int?): SubscriptConfig {
        return when (frag_size) {
            SIZE_120 -> XSmallSubscriptConfig()
            SIZE_168 -> BigSubscriptConfig()
            else -> BigSubscriptConfig()
        }
    }

    /**
     * Width and height are in dp and are converted to pixels in initView.
     */
    abstract class SubscriptConfig {
        abstract val height: Float
        abstract val width: Float
        @get:DrawableRes abstract val resId: Int
    }

    class XSmallSubscriptConfig: SubscriptConfig() {
        @get:DrawableRes override val resId: Int get() = R.drawable.list_rank_120_subscript
        override val height: Float get() = 15.27f
        override val width: Float get() = 20.36f
    }

    class BigSubscriptConfig: SubscriptConfig() {
        @get:DrawableRes override val resId: Int get() = R.drawable.list_rank_168_subscript
        override val height: Float get() = 16.73f
        override val width: Float get() = 22.18f
    }

    /**
     * Sizes the frame_root child rather than this view, then sets the badge drawable.
     */
    private fun initView(config: SubscriptConfig) {
        val layoutParams = FrameLayout.LayoutParams(
            config.width.dp2Px(),
            config.height.dp2Px()
        )
        findViewById<FrameLayout>(R.id.frame_root).layoutParams = layoutParams
        mRankIV.setImageResource(config.resId)
    }

    fun setPosition(position: Int) {
        val drawable = mRankIV.drawable
        // The rank is passed directly as the drawable level, for example position 3 becomes level
        // 3. The drawable decides what each level shows.
        drawable.level = position
    }
    private lateinit var mRankIV: ImageView

    /**
     * mRankIV is assigned here, so setPosition must not be called before this point.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mRankIV = findViewById(R.id.iv_rank)
        initView(itemConfig)
    }
}
