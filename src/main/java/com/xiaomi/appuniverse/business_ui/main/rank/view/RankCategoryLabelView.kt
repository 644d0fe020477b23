/*
 * Rank-page section title that restyles CommonLabelView for dark mode and makes the whole label
 * the click target for "more".
 */
package com.xiaomi.appuniverse.business_ui.main.rank.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils

class RankCategoryLabelView(context: Context, attrs: AttributeSet?) : CommonLabelView(context, attrs) {
    override fun onFinishInflate() {
        super.onFinishInflate()
        DarkUtils.adaptDarkBackgroundColor(this, R.color.white_0_transparent)
    }

    override fun onBindItem(fragmentContext: INativeFragmentContext<*>, data: Any) {
        super.onBindItem(fragmentContext, data)
        // Runs after super.onBindItem so that the text color, the icon, the visibility and the
        // 16.36 text size override the base binding. The dark icon is swapped in only when
        // moreLayout is an ImageView and dark mode is on.
        DarkUtils.adaptDarkTextColor(titleTv, R.color.white_70_transparent)
        if (moreLayout is ImageView && Client.isEnableDarkMode()) {
            (moreLayout as ImageView).setImageResource(R.drawable.leaderboard_list_more_dark)
        }
        moreLayout.visibility = View.VISIBLE
        titleTv.textSize = 16.36f
    }

    override fun setOnMoreClickListener(l: OnClickListener) {
        // Attaches the listener to the whole label instead of moreLayout, so a tap anywhere on it
        // fires.
        setOnClickListener(l)
    }

    override fun adaptDarkMode() {
        DarkUtils.adaptDarkBackgroundColor(this, R.color.white_0_transparent)
    }
}
