/*
 * Loads the update history from the database: the database task reads every update record and
 * wraps the list in an UpdateHistoryResult. The view model reports data only when that list is
 * non-empty.
 */
package com.xiaomi.appuniverse.viewmodels

import com.xiaomi.appuniverse.model.UpdateDownloadRecord
import com.xiaomi.appuniverse.util.CollectionUtils

open class UpdateHistoryViewModel : BaseTaskViewModel<List<UpdateDownloadRecord>, UpdateHistoryResult>() {

    override val TAG = "UpdateHistoryViewModel"
    override var mNeedDatabase = true

    override fun getDatabaseViewModelTask(): DatabaseViewModelTask {
        return UpdateHistoryDatabaseViewModelTask()
    }

    /**
     * Requires both the parent check and a non-empty list; a null result or null list counts as no
     * data.
     */
    override fun hasData(): Boolean {
        return super.hasData() && mResult?.updateRecordList?.isNotEmpty() ?: false
    }

    inner class UpdateHistoryDatabaseViewModelTask : BaseTaskViewModel<List<UpdateDownloadRecord>, UpdateHistoryResult>.DatabaseViewModelTask() {

        override fun loadFromDB(): List<UpdateDownloadRecord> {
            return UpdateDownloadRecord.getAllUpdates()
        }

        /**
         * Null input gives null; an empty list still yields a result, which hasData then treats as
         * empty.
         */
        override fun parseResult(data: List<UpdateDownloadRecord>?): UpdateHistoryResult? {
            return data?.let {
                UpdateHistoryResult().apply {
                    updateRecordList = CollectionUtils.newArrayList(it)
                }
            }
        }
    }
}
