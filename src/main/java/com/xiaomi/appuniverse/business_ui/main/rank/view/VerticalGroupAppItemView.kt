/*
 * A row in a vertical app group that adds a rank number, a comment score and app tags to the base
 * item view. onFinishInflate resolves its views and turns off the base touch catching and the
 * content touch listener. Its backgrounds are made transparent under dark mode. Press highlighting
 * comes from onTouchEvent instead. onBindData runs the base bind first, then reads appInfoNative
 * to fill in the extra fields.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.AppTagsViewWithPoint
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.appendSplitIcon
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.getCommentScore
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.getTouchColorIgnoreForceDark
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace

class VerticalGroupAppItemView @JvmOverloads constructor(context: Context,
    attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {
    private lateinit var appRankTv: TextView
    private lateinit var appTagsView: AppTagsViewWithPoint
    override fun onFinishInflate() {
        super.onFinishInflate()
        appRankTv = findViewById(R.id.tv_app_ranking)
        appTagsView = findViewById(R.id.app_tags_view)
        // Base touch handling and the content listener are both removed, so the press color set in
        // onTouchEvent is the only touch feedback.
        setCatchTouchEvent(false)
        DarkUtils.adaptDarkBackgroundColor(contentView, android.R.color.transparent)
        DarkUtils.adaptDarkBackgroundColor(this@VerticalGroupAppItemView,
            android.R.color.transparent)
        contentView.setOnTouchListener(null)
    }

    override fun getAppIconRadius(): Int {
        // The app icon gets a 12dp corner radius.
        return 12f.dp2Px()
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_54_54)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("VerticalGroupAppItemView.onBindData")
        super.onBindData(iNativeContext, data, position)

        appRankTv.visibility = View.VISIBLE
        // Position is zero-based and shown one-based, for example position 0 displays "1".
        appRankTv.text = "${position + 1}"

        // The score span is followed by a split icon. extraInfoTv may be null, and the safe call
        // then skips it.
        val beanScoreInfo = SpannableStringBuilder().append(appInfoNative.getCommentScore(
            10.18f.dp2Px(),
            10.18f.dp2Px(),
            2.91f.dp2Px(),
            0)).appendSplitIcon()
        extraInfoTv?.setTextOrGone(beanScoreInfo)
        val appTags = appInfoNative.appTags
        // The safe cast passes null when the tags are not a MutableList.
        appTagsView.setTags(appTags as? MutableList<AppTagBean>)
        Trace.endSection()
    }

    /**
     * ACTION_DOWN paints the content with the touch color. UP and CANCEL reset both the content
     * and this view to transparent. Other actions leave the colors unchanged. The result always
     * comes from the base class.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                contentView.setBackgroundColor(
                    getTouchColorIgnoreForceDark()
                )
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                contentView.setBackgroundColor(Color.TRANSPARENT)
                setBackgroundColor(Color.TRANSPARENT)
            }
        }
        return super.onTouchEvent(event)
    }
}
