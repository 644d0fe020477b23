/*
 * Loads the feedback records page by page. Each task run sends the current page number and a fixed
 * page size of 10 to CoroutineRepository.getReportRecord, then decodes the JSON reply into a
 * ReportRecordModel with Moshi. The decoded hasMore flag is copied into hasMoreData, and the
 * page-level thumbnail is set on every record.
 */
package com.xiaomi.appuniverse.viewmodels

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.util.Log
import org.json.JSONObject

/**
 * 反馈记录页面的 ViewModel，支持分页加载反馈进度数据。
 */
class ReportProgressViewModel: PagerViewModel<ArrayList<String>, ReportRecordModel>() {

    @Suppress("PropertyName")
    override val TAG: String = "ReportRecordViewModel"

    override var mNeedServer = true

    override fun getUpdateViewModelTask(): BaseTaskViewModel<ArrayList<String>, ReportRecordModel>.UpdateViewModelTask =
        ReportRecordViewModelTask()

    /** 分页拉取反馈记录并解析结果 */
    inner class ReportRecordViewModelTask: PagerUpdateViewModelTask() {
        override suspend fun getResponse(): JSONObject? {
            val parameter = Parameter().apply {
                add("page", mPage)
                add("pageSize", 10)
            }
            return CoroutineRepository.getReportRecord(HashMap(parameter.getParams()))
        }

        override fun parseResult(json: JSONObject?): ReportRecordModel? {
            if (json == null) return null
            return try {
                val moshi = Moshi.Builder().build()
                // A null or unparsable reply yields null; a parse exception is logged at info
                // level instead of being thrown.
                moshi.adapter(ReportRecordModel::class.java).fromJson(json.toString())?.apply {
                    hasMoreData = hasMore
                    thumbnail?.let {
                        list?.forEach { reportModel ->  reportModel.thumbnail = it }
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "parse result error : ${e.message}")
                null
            }
        }
    }
}
