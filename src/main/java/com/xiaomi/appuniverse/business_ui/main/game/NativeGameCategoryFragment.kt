/*
 * Feed fragment that lists the games of one category, optionally narrowed to a tag, and auto-plays
 * videos in the list. onAttach reads the ids from the host activity's intent. The API path, the
 * request parameters and the ref strings all depend on those ids: when both are non-empty the tag
 * variants are used, otherwise the category-only ones. An AutoPlayManager is attached as a scroll
 * listener once the view exists. It is asked to find a player 500 ms after each successful load
 * and each resume, paused on pause, and detached and released on destroy.
 */
package com.xiaomi.appuniverse.business_ui.main.game

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.player.AutoPlayManager
import com.xiaomi.appuniverse.model.RefInfo

import com.alibaba.android.arouter.utils.TextUtils

import org.json.JSONObject

class NativeGameCategoryFragment : NativeFeedFragment() {
    var tagId: String? = null
    var categoryId: String? = null
    private val autoPlayManager = AutoPlayManager()

    /**
     * For example, categoryId "12" gives native_market_suggest_category_list_categoryId_12, and a
     * null categoryId is written as the text null.
     */
    private val refForCategory: String
        get() = "$REF_CATEGORY$categoryId"

    /**
     * For example, categoryId "12" with tagId "7" gives
     * native_market_suggest_category_tag_list_categoryId_12_tagId_7.
     */
    private val refForCategoryAndTagId: String
        get() = "$REF_CATEGORY_TAGID${categoryId}_tagId_${tagId}"

    override fun getPageRequestApi(): String {
        return serviceApi
    }

    /**
     * tagId is added only when it is non-empty, but categoryId is always put, even when null.
     */
    override fun getRequestParams(): MutableMap<String, Any> {
        val parameters = Parameter.getBaseParametersForFe()
        if (!TextUtils.isEmpty(tagId)) {
            parameters["tagId"] = tagId
        }
        parameters["categoryId"] = categoryId
        return parameters
    }

    private val serviceApi: String
        get() = if (hasCategoryIdAndTagId()) "game/category/{categoryId}/tag/{tagId}" else "game/category/{categoryId}"

    override fun getFragmentLayoutId(): Int {
        return R.layout.fragment_native_game_category
    }

    override fun getUIConfig(): UIConfig {
        return UIConfig(true)
    }

    override fun createRefInfoOfPage(): RefInfo {
        return if (hasCategoryIdAndTagId()) {
            RefInfo(refForCategoryAndTagId, 0)
        } else {
            RefInfo(refForCategory, 0)
        }
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return if (hasCategoryIdAndTagId()) {
            refForCategoryAndTagId
        } else {
            refForCategory
        }
    }

    private fun hasCategoryIdAndTagId(): Boolean {
        return !TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(tagId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.addOnScrollListener(autoPlayManager)
    }

    override fun loadSuccess(requestPage: Int, responseJSONObj: JSONObject) {
        super.loadSuccess(requestPage, responseJSONObj)
        // The search is posted with a 500 ms delay on the list's handler instead of running at
        // once, the same as in onResume.
        recyclerView.postDelayed({ autoPlayManager.findPlayerToPlay(recyclerView) }, 500)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        val intent = activity.intent
        if (intent != null) {
            // A missing extra leaves the field null. The tag comes from the extra named "tag" but
            // is sent as the "tagId" parameter.
            categoryId = intent.getStringExtra("categoryId")
            tagId = intent.getStringExtra("tag")
        }
    }


    override fun onResume() {
        super.onResume()
        recyclerView.postDelayed({
            autoPlayManager.findPlayerToPlay(recyclerView)
        }, 500)
    }

    override fun onPause() {
        super.onPause()
        autoPlayManager.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is removed before the player is released so no later scroll callback
        // reaches a released player.
        recyclerView.removeOnScrollListener(autoPlayManager)
        autoPlayManager.releasePlayer()
    }

    companion object {
        private const val REF_CATEGORY = "native_market_suggest_category_list_categoryId_"
        private const val REF_CATEGORY_TAGID =
            "native_market_suggest_category_tag_list_categoryId_"
    }
}
