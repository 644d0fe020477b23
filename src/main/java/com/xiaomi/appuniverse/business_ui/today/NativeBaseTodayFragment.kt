/*
 * Reports a page-view event every time the fragment resumes. After the first report, repeatPV is
 * true, so every later report is flagged as a repeat unless a subclass overrides getIsRepeatPv.
 */
package com.xiaomi.appuniverse.business_ui.today

import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.ui.BaseFragment

open class NativeBaseTodayFragment : BaseFragment() {
    // 是否需要重复统计pv时使用
    private var repeatPV: Boolean = false

    // track pv，params 取自 getAnalyticsParams
    private fun trackPvEvent() {
        NativeAnalyticUtils.trackNativePvEvent(getAnalyticsParams(), getIsRepeatPv())
        // The flag is set after the call, so the first resume passes false and later resumes pass
        // true.
        repeatPV = true
    }

    // 如果page需要重复统计pv，重写该方法并返回true
    protected open fun getIsRepeatPv(): Boolean {
        return repeatPV
    }

    override fun onResume() {
        super.onResume()
        trackPvEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
