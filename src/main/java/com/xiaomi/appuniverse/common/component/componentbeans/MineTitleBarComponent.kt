/*
 * Builds the title-bar component from a response JSON object. The factory reads reply, like and
 * feedback counts, a uid and an empty flag, each with a default. It wraps them in MineTitleBarData
 * and runs initComponentData on the result. parseData then returns that prebuilt data instead of
 * parsing JSON, and componentType falls back to the title-bar type when type is null.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import org.json.JSONObject

class MineTitleBarComponent(
    var data: MineTitleBarData? = null,
    var type: String? = MINE_TITLE_BAR_TYPE
) : BaseNativeComponent() {
    override var componentType: String
        get() {
        return type ?: MINE_TITLE_BAR_TYPE
    }
        set(value) { mComponentType = value }

    /**
     * Neither argument is read, so the result is whatever data was set at construction, and it is
     * null if none was set.
     */
    override fun parseData(moshi: Moshi, componentJson: JSONObject): BaseNativeBean? {
        return data
    }

    companion object {
        const val TAG = "MineTitleBarComponent"
        const val MINE_TITLE_BAR_TYPE = "mineTitleBar"

        fun initMineTitleBarComponent(response: JSONObject): MineTitleBarComponent? {
            try {
                val mineTitleBarData = MineTitleBarData(
                    replyCount = response.optInt("replyCount", 0),
                    likeCount = response.optInt("likeCount", 0),
                    feedbackCount = response.optInt("feedbackCount", 0),
                    uid = response.optString("uid", ""),
                    empty = response.optBoolean("empty", false)
                )
                val mineTitleBarComponent = MineTitleBarComponent(
                    data = mineTitleBarData,
                    type = MINE_TITLE_BAR_TYPE
                )
                // A fresh Moshi instance is built for this call only.
                mineTitleBarComponent.initComponentData(Moshi.Builder().build(), response)
                return mineTitleBarComponent
            } catch (e: Exception) {
                Log.i(TAG, "initMineTitleBarComponent error response=$response")
                // After logging, the exception goes to throwExceptionIfDebug, and if that call
                // returns, the factory ends with null.
                ExceptionUtils.throwExceptionIfDebug(e)
            }
            return null
        }
    }
}
