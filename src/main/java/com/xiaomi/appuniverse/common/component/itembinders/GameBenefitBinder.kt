/*
 * Opens a game benefit web page when the benefit view of an item is tapped, then tracks a click
 * event. The component data is cast to GameBenefitInfo. MarketUtils turns its URL into an Intent,
 * which is started from the binder's context. Analytics parameters are built from the info's
 * itemRefInfo.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.GameBenefitComponent
import com.xiaomi.appuniverse.business_ui.detail.GameBenefitInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.MarketUtils

class GameBenefitBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<GameBenefitComponent>(iNativeContext)  {

    init {
        addChildClickViewIds(R.id.gameBenefitView)
    }

    private fun handleBenefitClick(url: String) {
        val intent = MarketUtils.parseUrlIntoIntentForWeb(context, url)
        context.startActivity(intent)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: GameBenefitComponent,
        position: Int
    ) {
        // A null info or a null URL makes the !! throw, before anything is opened or tracked. If
        // createOneTrackParams returns null, the page still opens but no event is sent.
        val benefitInfo = data.data as GameBenefitInfo?
        val benefitUrl = benefitInfo!!.gameBenefitUrl!!
        handleBenefitClick(benefitUrl)
        val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(benefitInfo.itemRefInfo)
        oneTrackParams?.let { OneTrackAnalyticUtils.trackEvent("click", it) }
    }
}
