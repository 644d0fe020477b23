/*
 * Groups the consume and shopping data managers for one WebReverseAdUriInfo and starts both
 * prefetches from a single call. preRequestData checks the overall validity flag first, and each
 * branch then checks its own flag. The consume prefetch runs in a BaseActivity coroutine, while
 * the shopping manager launches its own job.
 */
package com.xiaomi.appuniverse.reverse_ad.data.manager

import com.xiaomi.appuniverse.reverse_ad.data.WebReverseAdUriInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.Log
import kotlinx.coroutines.launch

/**
 * consume和shopping数据缓存管理器的封装类
 */
class WebReverseAdDataManagerWrapper(private val reverseAdUriInfo: WebReverseAdUriInfo) {
    /**
     * Public so callers can read prefetched data from the same instances that started the
     * requests.
     */
    val consumeReverseAdDataManager = ConsumeReverseAdDataManager()
    val shoppingReverseAdDataManager = ShoppingReverseAdDataManager(reverseAdUriInfo)

    private fun preRequestConsumeData(uiContext: UIContext<*>) {
        if (reverseAdUriInfo.isConsumeValid()) {
            //预请求消耗场数据
            val reverseAdId = reverseAdUriInfo.reverseAdId
            // No consume prefetch starts without a reverseAdId, or when the context is not a
            // BaseActivity.
            if (reverseAdId != null) {
                (uiContext.context() as? BaseActivity)?.launch {
                    consumeReverseAdDataManager.preRequestData(uiContext, reverseAdId)
                }
            }
        }
    }

    private fun preRequestShoppingData(uiContext: UIContext<*>) {
        if (reverseAdUriInfo.isShoppingValid) {
            //预请求购物场数据
            shoppingReverseAdDataManager.preRequestData(uiContext)
        }
    }

    fun preRequestData(uiContext: UIContext<*>) {
        if (!reverseAdUriInfo.isValid) {
            return
        }
        preRequestConsumeData(uiContext)
        preRequestShoppingData(uiContext)
        Log.i(TAG, "preRequestData")
    }

    companion object {
        private const val TAG = "WebReverseAdDataManagerWrapper"
    }
}
