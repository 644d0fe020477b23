/*
 * Renders one ranked row of a hot-news list, with a one-based rank number, the entry text and an
 * optional hot mark, and turns a click into a search-results jump plus two click analytics events.
 * onFinishInflate must run first, because initView fills the lateinit child views that every bind
 * step writes to. onBindData stores the fragment context and bean, then sets the mark, the number,
 * the text width and the click listener, in that order. getItemRefInfoInterface hands the bound
 * bean to the parent list for exposure tracking.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotNewsBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import miuix.animation.ITouchStyle
import miuix.animation.Folme

class VerticalHotNewsElementView(context: Context, attr: AttributeSet?) :
    RelativeLayout(context, attr),
    IBindable, ISimpleAnalyticInterface {
    private lateinit var numView: TextView
    private lateinit var hotWordView: TextView
    private lateinit var hotMarkView: ImageView
    private var nativeContext: INativeFragmentContext<BaseFragment>? = null
    private var hotWordBean: HotNewsBean? = null
    private var evenNumViewWidth: Int = 0

    @Suppress("DEPRECATION")
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // An incoming bean that equals the bound one skips everything, including renumbering, so a
        // changed position alone does not update the rank text.
        if (data !is HotNewsBean || data == hotWordBean) {
            return
        }
        nativeContext = iNativeContext
        hotWordBean = data
        // Only a hotMark of exactly true shows the mark; false or null hide it and remove its
        // space.
        hotMarkView.visibility = if (hotWordBean?.hotMark == true) View.VISIBLE else View.GONE
        bindNumView(position)
        bindWordView()
        // Each bind replaces the listener, which reads hotWordBean at click time but keeps the
        // iNativeContext from this bind.
        setOnClickListener {
            hotWordBean?.let { bean ->
                val briefShow = bean.briefShow
                // A null or empty briefShow skips the jump, but the click is still tracked below.
                if (!briefShow.isNullOrEmpty()) {
                    val context: BaseActivity = iNativeContext.uiContext.context()
                    JumpUtils.openSearchResultPage(context, briefShow, bean.componentType)
                }
                trackHotWordClickEvent(iNativeContext, bean)
            }
        }
    }

    @SuppressLint("")
    private fun bindNumView(index: Int) {
        with(numView) {
            // Ranks are one-based, so index 0 shows "1".
            text = (index + 1).toString()

            // Indices 0 to 2, the first three ranks, get the highlight colour; adaptDarkRes picks
            // the light or dark variant.
            if (index < 3) {
                setTextColor(
                    AppGlobals.getResources().getColor(
                        DarkUtils.adaptDarkRes(R.color.color_FF4B32, R.color.color_FF6F5B)
                    )
                )
            } else {
                setTextColor(
                    AppGlobals.getResources().getColor(
                        DarkUtils.adaptDarkRes(R.color.text_color_black_40, R.color.white_40_transparent)
                    )
                )
            }
        }
    }

    private fun adjustWordViewWidth(hotWord: String) {
        with(hotWordView) {
            // The text is measured with the view's current paint, and 1 is added to make up for
            // toInt truncating the fraction.
            val wordWidth = paint.measureText(hotWord).toInt() + 1
            val containNumAdjustWidth = dp2Px(251f)
            // Only text wider than the threshold gets a listener; for example, at density 3 the
            // threshold is 753 px, so 800 px text qualifies and 700 px text does not.
            if (wordWidth > containNumAdjustWidth) {
                addOnLayoutChangeListener(object : OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View?,
                        left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        // The listener removes itself on its first call, so the width is fixed
                        // once per bind and not on every later layout.
                        removeOnLayoutChangeListener(this)
                        // Without a text layout the width falls back to 0 and the view keeps
                        // WRAP_CONTENT.
                        val adjustW = hotWordView.layout?.getLineWidth(0)?.toInt() ?: 0
                        if (adjustW > 0) {
                            // Posting defers the width change until after the current layout pass
                            // instead of changing params inside it.
                            hotWordView.post {
                                layoutParams.width = adjustW
                                hotWordView.layoutParams = layoutParams
                            }
                        }
                    }
                })
            }
        }
    }

    private fun bindWordView() {
        with(hotWordView) {
            // The row may be reused, so a pixel width fixed for an earlier long entry is reset to
            // WRAP_CONTENT first.
            layoutParams.width = LayoutParams.WRAP_CONTENT
            hotWordBean?.briefShow?.let {
                text = it
                // The width is narrowed only while the hot mark is shown.
                if (hotWordBean?.hotMark == true) {
                    adjustWordViewWidth(it)
                }
            }
        }
    }

    private fun initView() {
        numView = findViewById<TextView>(R.id.hot_num).also {
            DarkUtils.adaptDarkTextColor(it, R.color.white_40_transparent)
            MiuiTypefaceUtil.adjustBoldStyle(it)
            MiuiTypefaceUtil.adjustFontSize(it, 16.72f)
            evenNumViewWidth = it.paint.measureText("10").toInt()
        }
        hotWordView = findViewById<TextView>(R.id.word).also {
            DarkUtils.adaptDarkTextColor(it, R.color.white_80_transparent)
        }
        hotMarkView = findViewById(R.id.hot_mark)
    }

    private fun trackHotWordClickEvent(iNativeContext: INativeFragmentContext<BaseFragment>, data: HotNewsBean) {
        val itemRefInfo = data.itemRefInfo

        // When createItemParams returns null, no event is sent; the OneTrack event below follows
        // the same rule on its own.
        NativeAnalyticUtils.createItemParams(itemRefInfo)?.let { actParams ->
            NativeAnalyticUtils.trackNativeAdClickEvent(iNativeContext.analyticsParams, actParams)
        }

        //OneTrack
        OneTrackAnalyticUtils.createOneTrackParams(itemRefInfo)?.let { actDataParams ->
            OneTrackAnalyticUtils.trackEvent("click", actDataParams)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        ThreadUtils.runOnMainThread(Runnable {
            // The touch style starts from an empty target array and is attached to this row
            // through handleTouchOf, giving a pressed background colour.
            val style: ITouchStyle = Folme.useAt(*arrayOf<View>()).touch()
            style.setBackgroundColor(getTouchColorIgnoreForceDark())
            style.handleTouchOf(this, *arrayOfNulls<miuix.animation.base.AnimConfig>(0))
        })
    }

    /**
     * This returns null until the first successful bind.
     */
    override fun getItemRefInfoInterface(): HotNewsBean? {
        return hotWordBean
    }
}
