/*
 * Today list page. It is reachable through its router path, takes its tag, title and layout from
 * PageSettings, and opts into page-start tracking.
 */
package com.xiaomi.appuniverse.business_ui.today

import com.alibaba.android.arouter.facade.annotation.Route
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity

/**
 * 今日焦点  列表版面
 *
 */
@PageSettings(
    pageTag = "today",
    titleRes = R.string.today,
    layoutRes = R.layout.today_activity
)
@Route(path = "/h52native/today")
class NativeTodayActivity : BaseActivity() {

    override fun needTrackPageStart(): Boolean {
        return true
    }
}
