package com.xiaomi.appuniverse.common.component.downloadbutton

import org.json.JSONException

/**
 * Result hooks for subscribe and unsubscribe requests. code is the error code of the failed
 * request.
 */
interface SubscribeCallback {
    /**
     * 预约成功处理方法
     */
    @Throws(JSONException::class)
    fun handleSubScribeSuccess()

    /**
     * 预约失败处理方法
     * @param code 错误码
     */
    fun handleSubScribeError(code: Int)

    /**
     * 取消预约成功处理方法
     */
    fun handleUnsubscribeSuccess()

    /**
     * 取消预约失败处理方法
     * @param code 错误码
     */
    fun handleUnsubscribeError(code: Int)
}
