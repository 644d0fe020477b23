/*
 * Today detail page. On first creation it picks a list or an image transition fragment from the
 * "ref" extra, gives it all the intent extras, and places it in the container.
 */
package com.xiaomi.appuniverse.business_ui.today

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.BaseActivity

/**
 * 今日焦点  详情 版面
 *
 */
@PageSettings(pageTag = "todaydetail", layoutRes = R.layout.today_detail_activity)
@Route(path = "/h52native/todayDetail")
class NativeTodayDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the existing fragment, so adding one
        // again here would stack a duplicate.
        if (savedInstanceState == null) {
            val rId = intent.getStringExtra("ref")
            // A ref containing "topicApps", such as "x_topicApps", picks the list transition. A
            // null or any other ref picks the image transition.
            val fragment: Fragment = if (rId != null && rId.contains("topicApps")) {
                NativeTodayDetailListTransitionFragment()
            } else {
                NativeTodayDetailImageTransitionFragment()
            }
            fragment.arguments = intent.extras

            supportFragmentManager.beginTransaction().apply {
                replace(R.id.ll_container, fragment)
                commit()
            }
        }
    }

    override fun needTrackPageStart(): Boolean {
        return true
    }
}
