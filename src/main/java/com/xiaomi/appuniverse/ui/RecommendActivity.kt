/*
 * Hosts the app list fragment declared in recommend_activity and passes refresh requests on to it.
 */
package com.xiaomi.appuniverse.ui

import android.os.Bundle

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.anotations.PageSettings
import com.xiaomi.appuniverse.ui.applist.AppListFragment

@PageSettings(pageTag = "recommend", needShowAppInstallNotification = true, needDownloadView = false)
class RecommendActivity : BaseActivity() {
    private var mContainer: AppListFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hard cast throws unless the layout holds an AppListFragment under R.id.container.
        mContainer = supportFragmentManager.findFragmentById(R.id.container) as AppListFragment
    }

    override fun refreshData() {
        // Does nothing if onCreate has not yet assigned the fragment.
        mContainer?.refreshData()
    }

    override fun getContentViewId(): Int {
        return R.layout.recommend_activity
    }

    override fun needTrackPageStart(): Boolean {
        return true
    }
}
