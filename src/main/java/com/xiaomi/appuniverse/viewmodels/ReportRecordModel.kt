/*
 * Holds one page of feedback results with paging fields and the record list, passing hasMore to
 * PagerResult.
 */
package com.xiaomi.appuniverse.viewmodels

data class ReportRecordModel(
    var errorCode: Int? = null,
    var errMsg: String? = null,
    var dataCounts: Int? = null,
    var page: Int? = null,
    var pageSize: Int? = null,
    var thumbnail: String? = null,
    var list: List<ReportModel>? = null,
    var hasMore: Boolean = false
): PagerResult(hasMore) {
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    /**
     * The hash depends on list alone.
     */
    override fun hashCode(): Int {
        return list?.hashCode() ?: 0
    }

}
