/*
 * Wraps the market SDK's float card manager. The constructor sets the SDK's global context before
 * fetching the manager, and each method forwards its data string to it.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import com.market.sdk.FloatCardManager
import com.market.sdk.MarketManager
import com.market.sdk.utils.AppGlobal

class MarketSdkManager(context: Context) {
    private var mFloatCardManager: FloatCardManager? = null

    init {
        AppGlobal.setContext(context)
        initMarketFloatManager()
    }

    private fun initMarketFloatManager() {
        val marketManager: MarketManager = MarketManager.getManager()
        mFloatCardManager = marketManager.getFloatCardManager()
    }

    /**
     * These methods return false when no manager was obtained.
     */
    fun downloadByFloatCard(data: String?): Boolean {
        return mFloatCardManager?.downloadByFloat(data) ?: false
    }

    fun pauseByFloatCard(data: String?): Boolean {
        return mFloatCardManager?.pauseByFloat(data) ?: false
    }

    fun resumeByFloatCard(data: String?): Boolean {
        return mFloatCardManager?.resumeByFloat(data) ?: false
    }
}
