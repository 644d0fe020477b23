/*
 * Opens a community link when the community view of an item is tapped, then tracks a click event.
 * The URL from GameCommunityInfo is wrapped in an ACTION_VIEW Intent and started from the binder's
 * context. Analytics parameters are built from the info's itemRefInfo.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.content.Intent
import android.net.Uri
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.GameCommunityComponent
import com.xiaomi.appuniverse.business_ui.detail.GameCommunityInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.BaseFragment

class GameCommunityBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<GameCommunityComponent>(iNativeContext) {

    init {
        addChildClickViewIds(R.id.gameCommunityView)
    }

    private fun handleGameCommunityClick(url: String) {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // NEW_TASK lets a non-Activity context start the activity. CLEAR_TOP removes
            // activities above an existing instance of the target in its task.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun onChildClick(
        holder: BaseViewHolder,
        view: View,
        data: GameCommunityComponent,
        position: Int
    ) {
        // A null info or URL makes the !! throw before anything opens. The local benefitUrl here
        // holds communityUrl.
        val communityInfo=data.data as GameCommunityInfo?
        val benefitUrl = communityInfo!!.communityUrl!!
        handleGameCommunityClick(benefitUrl)
        val oneTrackParams = OneTrackAnalyticUtils.createOneTrackParams(communityInfo.itemRefInfo)
        oneTrackParams?.let { OneTrackAnalyticUtils.trackEvent("click", it) }
    }
}
