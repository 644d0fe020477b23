package com.xiaomi.appuniverse.common.component.downloadbutton

/**
 * Every callback does nothing, so subclasses override only the results they need.
 */
open class SubscribeCallbackAdapter : SubscribeCallback {
    /**
     * 预约成功处理方法
     */
    override fun handleSubScribeSuccess() {
        // do nothing
    }

    /**
     * 预约失败处理方法
     * @param code 错误码
     */
    override fun handleSubScribeError(code: Int) {
        // do nothing
    }

    /**
     * 取消预约成功处理方法
     */
    override fun handleUnsubscribeSuccess() {
        // do nothing
    }

    /**
     * 取消预约失败处理方法
     * @param code 错误码
     */
    override fun handleUnsubscribeError(code: Int) {
        // do nothing
    }
}
