/*
 * Holds search hints as popular hints, ordinary hints and two flags; shallowClone copies all four
 * fields but shares the same list objects.
 */
package com.xiaomi.appuniverse.viewmodels

import java.util.ArrayList

data class SearchHintResult(
    var popularHints: ArrayList<String>? = null,
    var hints: ArrayList<String>? = null,
    var isHistory: Boolean = false,
    var isClearItemAdded: Boolean = false
) : BaseResult() {
    override fun shallowClone(): SearchHintResult {
        return SearchHintResult().apply {
            this.popularHints = this@SearchHintResult.popularHints
            this.hints = this@SearchHintResult.hints
            this.isHistory = this@SearchHintResult.isHistory
            this.isClearItemAdded = this@SearchHintResult.isClearItemAdded
        }
    }
}
