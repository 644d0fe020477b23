/*
 * Item view for rank cards that, once inflated, sizes its content view to the usable screen width
 * minus both side margins, with a 16:9 height. It uses RankViewItemConfig for its config and lets
 * video play only while the whole item is on screen.
 */
package com.xiaomi.appuniverse.common.component.cards

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.LinearLayout

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.Trace

class RankCardsItemView : BaseCardsItemView {

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    override fun createConfig(nativeItemUiConfig: ComponentUiConfig?): VideoItemConfig {
        return RankViewItemConfig(this, appItemView)
    }

    override fun isSuitablePositionToPlay(): Boolean {
        val visibleRect = Rect()
        // getGlobalVisibleRect is false when no part is visible. A visible height at least equal
        // to the full height means the item is not clipped vertically, and the player's own check
        // must also pass.
        return getGlobalVisibleRect(visibleRect) && visibleRect.height() >= height && playerViewWithCover.isSuitablePositionToPlay()
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // Begin and end must pair around the super call so the bind time is traced as its own
        // section.
        Trace.beginSection("RankCardsItemView.onBindData")
        super.onBindData(iNativeContext, data, position)
        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val marginLeft = 21.818182f.dp2Px()
        val itemLayoutWidth = DeviceUtils.getUsableScreenWidth(context) - marginLeft * 2
        val contentViewLp = (contentView.layoutParams as LinearLayout.LayoutParams)
        contentViewLp.width = itemLayoutWidth
        // 0.5625 is 9/16. With 1080 px usable width and a 60 px margin, the width is 960 and the
        // height is 540.
        contentViewLp.height = (itemLayoutWidth * 0.5625f).toInt()
        contentViewLp.topMargin = 10.909091f.dp2Px()
    }
}
