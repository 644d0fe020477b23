/*
 * Filters a titled group of search-result tools, passing each the inherited package name and
 * keeping those that pass. isToolsValid reads usefulTools, so it stays false until checkValid
 * runs, and then needs four or more survivors.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.util.TextUtils

data class SearchResultCommonTools(
    var title: String? = null,
    var type: String? = null,
    private val tools: List<SearchResultToolBean>? = null
) {

    var usefulTools: List<SearchResultToolBean>? = null
    var packageName: String? = null

    fun checkValid(): Boolean {
        usefulTools = tools?.mapNotNull {
            it.packageName = packageName
            if (it.checkValid()) it else null
        }
        return isToolsValid()
    }

    fun isToolsValid(): Boolean {
        return (usefulTools?.size ?: 0) >= 4
    }

    fun isTitleValid(): Boolean {
        return !TextUtils.isEmpty(title)
    }
}
