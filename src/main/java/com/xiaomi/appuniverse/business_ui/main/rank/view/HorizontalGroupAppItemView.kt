/*
 * Draws one app tile in a horizontal group with a fixed icon size and corner radius. On bind, the
 * base class fills the common fields first. This view then shows the comment score, sets the rank
 * image level from the tile's position and repaints the background for light or dark mode. The two
 * extra views are looked up in onFinishInflate, which must run before any bind.
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.getCommentScore
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.Trace

/**
 * 横向分组列表应用
 */
class HorizontalGroupAppItemView(context: Context, attrs: AttributeSet?) : BaseHorizontalItemView(context, attrs) {
    /**
     * Assigned in onFinishInflate; binding before inflation finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var extraInfoTv: TextView
    private lateinit var appRankIv: ImageView

    override fun getAppIconSize(): Int {
        // The dp value is converted to pixels, so the actual size depends on screen density.
        return 68.36364f.dp2Px()
    }

    override fun getAppIconRadius(): Int {
        return 13.090909f.dp2Px()
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("HorizontalGroupAppItemView.onBindData")
        super.onBindData(iNativeContext, data, position)

        // The three sizes are given in dp and converted to pixels before being passed to
        // getCommentScore.
        extraInfoTv.setTextOrGone(
                appInfoNative.getCommentScore(
                        9.82f.dp2Px(),
                        9.82f.dp2Px(),
                        2.18f.dp2Px()
                )
        )

        // The tile's position in its row becomes the drawable level, so the first tile uses level
        // 0, the second level 1, and so on.
        appRankIv.drawable.level = position
        // Uses the same colour choice as getBackgroundColor, and repeats it on every bind so a
        // reused tile follows the current light or dark setting.
        backgroundDrawable.setColor(resources.getColor(DarkUtils.adaptDarkRes(R.color.white, R.color.white_10_transparent)))
        Trace.endSection()
    }

    override fun getBackgroundColor(): Int {
        return resources.getColor(DarkUtils.adaptDarkRes(R.color.white, R.color.white_10_transparent))
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        extraInfoTv = findViewById(R.id.extra_info)
        appRankIv = findViewById(R.id.rank_iv)
    }
}
