/*
 * Draws one pinned hot word: its text, a tag image loaded through GlideUtil, and a background and
 * text colour chosen by the bean's isSelected flag. onBindData only acts on a HotWordBean and
 * leaves the view unchanged for any other bean. The bound bean is kept for exposure analytics,
 * which report one item only when the word text is fully on screen and the bean has ref info.
 * onFinishInflate finds the children, then queues the touch-scale feedback setup on the main
 * thread.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.RequestOptions
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.Folme

class PinnedHotWordItemView(context: Context, attributeSet: AttributeSet?) :
    RelativeLayout(context, attributeSet),
    IBindable,
    IAnalyticInterface {

    private lateinit var hotWordView: TextView
    private lateinit var hotTagView: ImageView
    /**
     * Holds the last bound bean so getExposeEventItems can read its ref info.
     */
    private var hotWordData: HotWordBean? = null

    private fun initView() {
        hotWordView = findViewById(R.id.word)
        hotTagView = findViewById(R.id.hot_tag)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // Visibility is judged from the word's own text view, whatever the caller passes.
        if (!UIUtils.isViewCompleteVisible(hotWordView)) return null
        val refInfo = hotWordData?.itemRefInfo ?: return null
        // If createItemParams returns null, the result is an empty list rather than null.
        return ArrayList<AnalyticParams>().apply {
            NativeAnalyticUtils.createItemParams(
                refInfo,
                isExpose = true
            )?.let { add(it) }
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        if (data is HotWordBean) {
            hotWordData = data
            hotWordData?.apply {
                hotWordView.text = hotWord
                // The placeholder and the error image are the same default icon, so the tag slot
                // shows it while loading and when loading fails.
                GlideUtil.load(context, hotTagView, wordBanner,
                    RequestOptions().placeholder(R.drawable.icon_default_hot_word_big)
                        .error(R.drawable.icon_default_hot_word_big)
                )
            }
            // Comparing with true sends both null and false to the unselected look.
            if (hotWordData?.isSelected == true) {
                background = ContextCompat.getDrawable(context, R.drawable.item_hot_word_vertical_bg_selected_shape)
                hotWordView.setTextColor(ContextCompat.getColor(context, R.color.widget_today_publish_text_color))
            } else {
                background = ContextCompat.getDrawable(context, R.drawable.item_hot_word_vertical_bg_shape)
                hotWordView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_light))
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        // The Folme touch handler is set up on the main thread.
        ThreadUtils.runOnMainThread {
            // Touch feedback uses scale 1f and is attached to this whole item view, with no extra
            // animation configs.
            Folme.useAt(*arrayOf<View>()).touch().run {
                setScale(1f)
                handleTouchOf(
                    this@PinnedHotWordItemView,
                    *arrayOf<miuix.animation.base.AnimConfig>()
                )
            }
        }
    }

}
