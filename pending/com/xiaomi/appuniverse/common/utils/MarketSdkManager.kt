package com.xiaomi.appuniverse.common.utils

import android.content.Context
import com.market.sdk.d
import com.market.sdk.m_2
import com.market.sdk.utils.a_2

class MarketSdkManager(context: Context) {
    private var mFloatCardManager: d? = null

    init {
        a_2.a(context)
        initMarketFloatManager()
    }

    private fun initMarketFloatManager() {
        val marketManager: m_2 = m_2.b()
        mFloatCardManager = marketManager.a()
    }

    /**
     * Each float card operation returns false when no manager was obtained, that is, when
     * mFloatCardManager is null.
     */
    fun downloadByFloatCard(data: String?): Boolean {
        return mFloatCardManager?.a(data) ?: false
    }

    fun pauseByFloatCard(data: String?): Boolean {
        return mFloatCardManager?.b(data) ?: false
    }

    fun resumeByFloatCard(data: String?): Boolean {
        return mFloatCardManager?.c(data) ?: false
    }
}
