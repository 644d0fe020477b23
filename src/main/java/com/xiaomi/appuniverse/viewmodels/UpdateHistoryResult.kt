/*
 * Holds the update download records; shallowClone returns a new result that shares the same list
 * instance rather than a copy.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.model.UpdateDownloadRecord

data class UpdateHistoryResult(
    var updateRecordList:ArrayList<UpdateDownloadRecord>? = null
) : BaseResult() {

    override fun shallowClone() : UpdateHistoryResult {
        return UpdateHistoryResult().also {
            it.updateRecordList = updateRecordList
        }
    }

}
