/*
 * A detail sub-tab that shows recommendations. Its ref is built from the in-tab ref, the app id
 * and a fixed suffix. It adds external-origin, new-game-component and page-title fields to the
 * base request. Its list gets extra top padding with clipping turned off, so rows scroll through
 * the padded area.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.common.utils.dp2Px

class DetailRecommendFragment : DetailSubTabFragment() {
    override fun getDetailSubTabRef(): String {
        return inTabFragmentInfo.ref + "/" + appId + "/detailRecomments"
    }

    override fun getRequestParams(): MutableMap<String, Any>? {
        return super.getRequestParams()?.also {
            it["fromExternal"] = isFromExternal()
            it["supportNewGameComponent"] = true
            // Falls back to an empty string when the page has no page_title local one-track param.
            it["pageTitle"] = pageRefInfo.getLocalOneTrackParam("page_title") ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState).also {
            // Runs after super.onCreateView and keeps the existing left, right and bottom padding,
            // changing only the top.
            recyclerView.apply {
                setPadding(
                    paddingLeft,
                    10.91F.dp2Px(),
                    paddingRight,
                    paddingBottom
                )
                clipToPadding = false
            }
        }
    }

    override fun getOneTrackSubRef(): String = "recommend_tab"
    /**
     * Returning true makes the base createRefInfoOfPage drop the source one-track params before
     * they are transmitted.
     */
    override fun needRemoveSourceOneTrackParams(): Boolean = true
}
