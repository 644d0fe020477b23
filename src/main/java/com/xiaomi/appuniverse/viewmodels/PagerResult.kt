/*
 * Base for paged results; equality compares only hasMoreData against another PagerResult.
 */
package com.xiaomi.appuniverse.viewmodels

abstract class PagerResult(var hasMoreData: Boolean = false) : BaseResult() {

    override fun equals(other: Any?): Boolean {
        if (other !is PagerResult) {
            return false
        }

        return hasMoreData == other.hasMoreData
    }
}
