/*
 * In-tab version of the game category list. onCreate takes categoryId and tagId from the query of
 * a URI string in the "tabTag" argument, not from an intent. When both ids are non-empty it uses
 * the category-and-tag API path and ref, otherwise the category-only ones. realRef feeds both the
 * page RefInfo and the page refs, so the two always match. Request parameters always include
 * categoryId and add tagId only when it is non-empty.
 */
package com.xiaomi.appuniverse.business_ui.main.game

import android.net.Uri
import android.os.Bundle

import com.xiaomi.appuniverse.business_ui.base.NativeInTabFragment
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.model.RefInfo

import com.alibaba.android.arouter.utils.TextUtils

class NativeGameCategoryTabFragment : NativeInTabFragment() {
    private var tagId: String? = null
    private var categoryId: String? = null

    /**
     * String concatenation turns a null id into the text null, for example
     * native_market_game_suggest_category_list_categoryId_null.
     */
    private val refForCategory: String
        get() = REF_CATEGORY + categoryId

    private val refForCategoryAndTagId: String
        get() = REF_CATEGORY_TAGID + categoryId + "_tagId_" + tagId

    private val serviceApi: String
        get() = if (hasCategoryIdAndTagId()) SERVICE_API_CATEGORY_TAGID else SERVICE_API_CATEGORY

    override fun getPageRequestApi(): String {
        return serviceApi
    }

    override fun getRequestParams(): MutableMap<String, Any> {
        val parameters = Parameter.getBaseParametersForFe()
        if (!TextUtils.isEmpty(tagId)) {
            parameters["tagId"] = tagId
        }
        parameters["categoryId"] = categoryId
        return parameters
    }

    private fun hasCategoryIdAndTagId(): Boolean {
        return !TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(tagId)
    }

    override fun isNeedResetFromExternal(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The apply block also runs when arguments is null, with this set to null; the isEmpty
        // check then stops the parse.
        arguments?.getString("tabTag", "").apply {
            if (!TextUtils.isEmpty(this)) {
                // For example, a tabTag whose query is categoryId=12&tagId=7 yields those two
                // values; an absent parameter gives null.
                val uri = Uri.parse(this)
                categoryId = uri.getQueryParameter("categoryId")
                tagId = uri.getQueryParameter("tagId")
            }
        }
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo(realRef, 0)
    }

    /**
     * For example, categoryId 12 with no tagId gives
     * native_market_game_suggest_category_list_categoryId_12.
     */
    private val realRef: String
        get() = if (hasCategoryIdAndTagId())
            refForCategoryAndTagId else
            refForCategory

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return realRef
    }

    companion object {
        private const val REF_CATEGORY = "native_market_game_suggest_category_list_categoryId_"
        private const val REF_CATEGORY_TAGID =
            "native_market_game_suggest_category_tag_list_categoryId_"
        private const val SERVICE_API_CATEGORY_TAGID = "game/category/{categoryId}/tag/{tagId}"
        private const val SERVICE_API_CATEGORY = "game/category/{categoryId}"
    }
}
