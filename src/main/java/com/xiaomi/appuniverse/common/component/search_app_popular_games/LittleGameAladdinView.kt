/*
 * Shows a titled grid of apps from ListAppsData and passes exposure analytics through to its
 * ListAppRecyclerView. onFinishInflate finds both views, then onBindData renders only when it
 * receives ListAppsData that differs from the last bound value. The title id comes from the
 * imported banner library R, while the recycler id comes from the app's own R.
 */
package com.xiaomi.appuniverse.common.component.search_app_popular_games

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils
import com.youth.banner.R

/**
 * 小游戏轻松玩view
 */
public class LittleGameAladdinView @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet?
) : LinearLayout(context, attrs), IBindable, INestedAnalyticInterface {

    /**
     * Last bound data, null until the first bind. It is compared with != (equals), so binding
     * equal data again skips re-rendering.
     */
    private var listAppsData: ListAppsData? = null
    private lateinit var title: TextView
    private lateinit var recyclerView: ListAppRecyclerView

    private fun initView() {
        title = findViewById(R.id.title)
        recyclerView = findViewById(com.xiaomi.appuniverse.R.id.recycler_view)

    }

    /**
     * Delegates straight to the recycler, which must already have been found in onFinishInflate.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView.getExposeEventItems(isCompleteVisible)
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Input that is not ListAppsData is ignored, and the previous content stays on screen.
        if (data is ListAppsData && data != listAppsData) {
            listAppsData = data
            data.title?.let {
                title.text = TextUtils.getOptHtmlStyleText(it)
            }
            // Binds getFilteredApps() rather than the raw app list.
            recyclerView.bindGridListData(
                iNativeContext, data.getFilteredApps(), 2, 4, 1
            )
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }

}
