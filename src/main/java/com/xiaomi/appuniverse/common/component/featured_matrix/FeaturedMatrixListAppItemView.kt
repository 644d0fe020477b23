/*
 * Lays out one app row of a matrix list in three size tiers chosen from the item's
 * nativeItemUiConfig: big or bigIcon, small, and a default that also covers medium and a missing
 * config. initViewByConfig sets the row height, icon size, text sizes, colours and margins for the
 * tier. getAppIconSize and getAppIconRadius return matching values to the base class.
 * onFinishInflate must bind the ranking view before onBindData sets the row width and shows or
 * hides the 1-based rank. loadIcon applies the tier layout before the base class loads the icon.
 */
package com.xiaomi.appuniverse.common.component.featured_matrix

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.MiuiTypefaceUtil
import com.xiaomi.appuniverse.util.Trace

class FeaturedMatrixListAppItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {

    /**
     * lateinit, so any access before onFinishInflate throws.
     */
    private lateinit var rankingListTv: TextView

    /**
     * Big or bigIcon is checked before small, so a config with both set gets the big tier; only
     * the big tier hides the extra info line.
     */
    private fun initViewByConfig() {
        val uiConfig = appInfoNative.nativeItemUiConfig
        if (uiConfig?.isBig == true || uiConfig?.bigIcon == true) {
            // minimumHeight is kept equal to the fixed height, so the row cannot measure shorter
            // than its tier; an example is 101.82 dp for big.
            layoutParams.height = 101.818184f.dp2Px()
            minimumHeight = layoutParams.height
            appIconIv.layoutParams.height = 87.27273f.dp2Px()
            appIconIv.layoutParams.width = appIconIv.layoutParams.height

            // The textSize property takes sp units.
            displayNameTv?.textSize = 16.363636f
            extraInfoTv?.visibility = View.GONE
            briefTv?.textSize = 13.090909f
            briefTv?.setTextColor(resources.getColor(R.color.color_60_transparent))
            (briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin = 7.6363635f.dp2Px()
            (briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin = 7.6363635f.dp2Px()
            (extraInfoTv?.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin = 7.6363635f.dp2Px()
            (extraInfoTv?.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin = 7.6363635f.dp2Px()
        } else if (uiConfig?.isSmall == true) {
            // Small tier: a 69.09 dp row with a 54.55 dp icon and 2.55 dp text gaps.
            layoutParams.height = 69.09091f.dp2Px()
            minimumHeight = layoutParams.height
            appIconIv.layoutParams.height = 54.545456f.dp2Px()
            appIconIv.layoutParams.width = appIconIv.layoutParams.height

            displayNameTv?.textSize = 15.27f
            extraInfoTv?.visibility = View.VISIBLE
            briefTv?.textSize = 10.91f
            briefTv?.setTextColor(resources.getColor(R.color.color_40_transparent))
            (briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin = 2.55f.dp2Px()
            (briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin = 2.55f.dp2Px()
            (extraInfoTv?.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin = 2.55f.dp2Px()
            (extraInfoTv?.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin = 2.55f.dp2Px()
        } else {
            // The default tier (medium or no config) uses a 75.64 dp row, a 61.09 dp icon and 3.27
            // dp gaps.
            layoutParams.height = 75.63636f.dp2Px()
            minimumHeight = layoutParams.height
            appIconIv.layoutParams.height = 61.090908f.dp2Px()
            appIconIv.layoutParams.width = appIconIv.layoutParams.height

            displayNameTv?.textSize = 15.27f
            extraInfoTv?.visibility = View.VISIBLE
            briefTv?.textSize = 10.91f
            briefTv?.setTextColor(resources.getColor(R.color.color_40_transparent))
            (briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin = 3.27f.dp2Px()
            (briefTv?.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin = 3.27f.dp2Px()
            (extraInfoTv?.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin = 3.27f.dp2Px()
            (extraInfoTv?.layoutParams as? ConstraintLayout.LayoutParams)?.goneTopMargin = 3.27f.dp2Px()
        }
    }

    /**
     * Uses the same tier order as initViewByConfig; medium is named explicitly but gets the same
     * 13.09 dp as the default.
     */
    override fun getAppIconRadius(): Int {
        val uiConfig = appInfoNative.nativeItemUiConfig
        return when {
            uiConfig?.isBig == true || uiConfig?.bigIcon == true -> {
                17.454546f.dp2Px()
            }
            uiConfig?.isMedium == true -> {
                13.090909f.dp2Px()
            }
            uiConfig?.isSmall == true -> {
                12f.dp2Px()
            }
            else -> {
                13.090909f.dp2Px()
            }
        }
    }

    /**
     * These must stay equal to the icon heights set in initViewByConfig (87.27, 61.09 and 54.55
     * dp), or the reported size and the laid-out size diverge.
     */
    override fun getAppIconSize(): Int {
        val uiConfig = appInfoNative.nativeItemUiConfig
        return when {
            uiConfig?.isBig == true || uiConfig?.bigIcon == true -> {
                87.27273f.dp2Px()
            }
            uiConfig?.isMedium == true -> {
                61.090908f.dp2Px()
            }
            uiConfig?.isSmall == true -> {
                54.545456f.dp2Px()
            }
            else -> {
                61.090908f.dp2Px()
            }
        }
    }

    override fun loadIcon(appInfo: AppInfo) {
        // Runs first, so the icon view already has its tier size when the base loading runs.
        initViewByConfig()
        super.loadIcon(appInfo)
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        // This trace section wraps the whole bind, including the base class bind.
        Trace.beginSection("FeaturedMatrixListAppItemView.onBindData")

        super.onBindData(iNativeContext, data, position)
        // Item width is 990/1080 of the usable screen width
        layoutParams.width = DeviceUtils.getUsableScreenWidth(context) * 990 / 1080

        val uiConfig = data.nativeItemUiConfig
        if (uiConfig?.showRankingList == true) {
            MiuiTypefaceUtil.adjustBoldStyleAndTextSize(rankingListTv, 16.36f, 16.72f)
            rankingListTv.visibility = View.VISIBLE
            // Position is zero-based, so the first item shows "1".
            rankingListTv.text = (position + 1).toString()
        } else {
            // Hidden when the flag is false or the config is null, so a recycled row does not keep
            // an old rank.
            rankingListTv.visibility = View.GONE
        }

        Trace.endSection()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        rankingListTv = findViewById(R.id.tv_app_ranking)
    }

}
