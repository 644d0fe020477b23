/*
 * Applies a size profile to a FeaturedListAppItemView. Concrete subclasses supply the icon, text,
 * margin and button dimensions, and the shared methods write them into the item's layout params
 * and text sizes. Margins are converted with dp2Px, and text sizes are set in sp. Icon and
 * action-button values are divided by 2.75 before dp conversion, so subclasses state them on a
 * larger scale.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.util.ElderChecker

abstract class ItemLayoutConfig(private val itemView: FeaturedListAppItemView) {
    abstract fun getAppIconSize(): Int

    abstract fun getAppIconRadius(): Int

    abstract fun getIconMarginEnd(): Float

    abstract fun getDisplayNameMarginBottom(): Float

    abstract fun getDisplayNameSize(): Float

    abstract fun getBriefMarginBottom(): Float

    abstract fun getBriefSize(): Float

    abstract fun getActionButtonWidth(): Int

    abstract fun getActionButtonHeight(): Int

    abstract fun getActionButtonSize(): Float

    /**
     * Elder mode leaves the display-name text size and all action-button sizing untouched;
     * margins, the brief text size and the icon spacing apply in every mode. Layout params are
     * edited in place rather than replaced.
     */
    open fun adjustViewSize(appInfoNative: AppInfoNative) {
        val displayNameParams = itemView.displayNameTv?.layoutParams as LinearLayout.LayoutParams?
        displayNameParams?.apply {
            topMargin = 0
            bottomMargin = dp2Px(getDisplayNameMarginBottom())
        }
        if (!ElderChecker.isElderMode()) {
            itemView.displayNameTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, getDisplayNameSize())
        }
        val briefParams = itemView.briefTv?.layoutParams as LinearLayout.LayoutParams?
        briefParams?.apply {
            bottomMargin = dp2Px(getBriefMarginBottom())
        }
        itemView.briefTv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, getBriefSize())
        if (!ElderChecker.isElderMode()) {
            (itemView.actionContainer.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                // For example, a getActionButtonWidth of 198 becomes dp2Px(72f); the safe cast
                // skips this block when the params are not RelativeLayout params.
                width = dp2Px(getActionButtonWidth() / 2.75f)
                height = dp2Px(getActionButtonHeight() / 2.75f)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            itemView.actionContainer.baseViewConfig.normalTextSize = getActionButtonSize()
        }
        val iconParams = itemView.appIconIv.layoutParams as RelativeLayout.LayoutParams?
        iconParams?.apply {
            marginEnd = dp2Px(getIconMarginEnd())
        }
    }

    /**
     * Uses the same 2.75 divisor for both sides, so an icon size of 165 gives a 60 dp square;
     * nothing changes while the icon has no layout params.
     */
    fun setIconIvSize() {
        val layoutParams = itemView.appIconIv.layoutParams
        layoutParams?.apply {
            width = dp2Px(getAppIconSize() / 2.75f)
            height = dp2Px(getAppIconSize() / 2.75f)
        }
    }
}
