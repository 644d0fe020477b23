/*
 * Builds the download, favorite and reservation summary component straight from a raw JSON
 * response. initMineSummaryComponent reads three counts and userType into a MineSummaryData, wraps
 * that in a component, and then runs initComponentData on the same response with a new Moshi.
 * parseData ignores its arguments and returns that prebuilt data. Any exception during building is
 * logged and passed to ExceptionUtils.throwExceptionIfDebug, and the method then returns null.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import org.json.JSONObject

/**
 * 我的下载-收藏-预约 组件的解析对象
 */
class MineSummaryComponent(
    var data: MineSummaryData? = null,
    var type: String? = MINE_SUMMARY_TYPE,
) : BaseNativeComponent() {
    companion object {
        const val MINE_SUMMARY_TYPE = "mineSummary"
        const val TAG = "MineSummaryComponent"

        /**
         * @param response 接口返回json
         * {"code":3012,"msg":"unsupported mediaType","type":"mineSummary","errorCode":200,"subscribeNum":-1,"favoriteNum":0,"downloadRecordNum":10}
         */
        fun initMineSummaryComponent(response: JSONObject): MineSummaryComponent? {
            return try {
                // A missing count defaults to -1, so absent and negative values are treated alike.
                val subscribeNumOrigin = response.optInt("subscribeNum", -1)
                val favoriteNumOrigin = response.optInt("favoriteNum", -1)
                val downloadRecordNumOrigin = response.optInt("downloadRecordNum", -1)
                val userType = response.optString("userType")

                // Negative counts become null. In the sample response, subscribeNum -1 gives null,
                // while favoriteNum 0 stays 0 and downloadRecordNum stays 10.
                val data = MineSummaryData(
                    if (subscribeNumOrigin < 0) null else subscribeNumOrigin,
                    if (favoriteNumOrigin < 0) null else favoriteNumOrigin,
                    if (downloadRecordNumOrigin < 0) null else downloadRecordNumOrigin,
                    userType
                )
                MineSummaryComponent(data, MINE_SUMMARY_TYPE).apply {
                    val moshi = Moshi.Builder().build()
                    initComponentData(moshi, response)
                }
            } catch (e: Exception) {
                Log.i(
                    TAG,
                    "initMineSummaryComponent error response=$response"
                )
                ExceptionUtils.throwExceptionIfDebug(e)
                null
            }
        }
    }

    /**
     * When type is null the getter falls back to MINE_SUMMARY_TYPE; the setter writes
     * mComponentType, so assigning here does not change what the getter returns.
     */
    override var componentType: String
        get() {
        return type ?: MINE_SUMMARY_TYPE
    }
        set(value) { mComponentType = value }

    /**
     * Returns the data set at construction, which is null if the component was built without it.
     */
    override fun parseData(moshi: Moshi, componentJson: JSONObject): BaseNativeBean? {
        return data
    }
}
