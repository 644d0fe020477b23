package com.xiaomi.appuniverse.common.component.item_view

import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.ElderChecker

abstract class ItemLayoutConfig(private val itemView: FeaturedListAppItemView) {
    abstract val appIconSize: Int

    abstract val appIconRadius: Int

    abstract val iconMarginEnd: Float

    abstract val displayNameMarginBottom: Float

    abstract val displayNameSize: Float

    abstract val briefMarginBottom: Float

    abstract val briefSize: Float

    abstract val actionButtonWidth: Int

    abstract val actionButtonHeight: Int

    abstract val actionButtonSize: Float

    open fun adjustViewSize(appInfoNative: AppInfoNative) {
        val displayNameParams = itemView.displayNameTv?.layoutParams as LinearLayout.LayoutParams?
        displayNameParams?.apply {
            topMargin = 0
            bottomMargin = dp2Px(displayNameMarginBottom)
        }
        if (!ElderChecker.isElderMode()) {
            itemView.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, displayNameSize)
        }
        val briefParams = itemView.briefTv?.layoutParams as LinearLayout.LayoutParams?
        briefParams?.apply {
            bottomMargin = dp2Px(briefMarginBottom)
        }
        itemView.briefTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, briefSize)
        if (!ElderChecker.isElderMode()) {
            (itemView.actionContainer.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                width = dp2Px(actionButtonWidth / 2.75f)
                height = dp2Px(actionButtonHeight / 2.75f)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            itemView.actionContainer.baseViewConfig.setNormalTextSize(actionButtonSize)
        }
        val iconParams = itemView.appIconIv.layoutParams as RelativeLayout.LayoutParams?
        iconParams?.apply {
            marginEnd = dp2Px(iconMarginEnd)
        }
    }

    fun setIconIvSize() {
        val layoutParams = itemView.appIconIv.layoutParams
        layoutParams?.apply {
            width = dp2Px(appIconSize / 2.75f)
            height = dp2Px(appIconSize / 2.75f)
        }
    }
}
