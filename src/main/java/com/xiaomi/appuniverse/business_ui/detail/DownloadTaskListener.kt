/*
 * Forwards download and install task events for the app shown in a DetailDirectFragment to that
 * fragment; events for other packages return early. onResume and onTaskStart record whether the
 * task is an update and relayout the fragment. onTaskFail restores the header for error 3, and
 * onTaskSuccess uses the recorded flag either to refetch comments or to insert a rate-app
 * component. UI changes are posted to the main thread.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.util.ThreadUtils

class DownloadTaskListener(private val fragment: DetailDirectFragment) : DownloadInstallManager.TaskListenerAdapter() {

    /**
     * Stays false unless a start or resume event found task info, so a success with no prior event
     * counts as a new install.
     */
    private var isAppUpdate: Boolean = false

    override fun onResume(packageName: String) {
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        val taskInfo = DownloadInstallInfo.get(packageName)
        taskInfo?.let { isAppUpdate = taskInfo.isUpdate }
        ThreadUtils.runOnMainThread {
            fragment.adjustLayout()
        }
    }

    override fun onTaskStart(packageName: String) {
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        val taskInfo = DownloadInstallInfo.get(packageName)
        taskInfo?.let { isAppUpdate = it.isUpdate }
        ThreadUtils.runOnMainThread {
            fragment.adjustLayout()
        }
    }

    override fun onTaskFail(packageName: String, error: Int) {
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        if (error == 3) {
            ThreadUtils.runOnMainThread {
                //恢复头部视图显示
                fragment.headerView.handleChildVisibility(true)
                fragment.adjustViewDisplayOrder(false)
                fragment.refreshUI()
            }
        }
    }

    override fun onTaskSuccess(packageName: String) {
        if (!fragment.isCurrentApp(fragment.appDetail, packageName)) {
            return
        }
        if (isAppUpdate) {
            if (fragment.appDetail.showComment()) {
                fragment.fetchCommentData()
            }
        }
        else {
            val rateAppComponent = fragment.rateAppComponent
            if (rateAppComponent != null) {
                var rateAppAppendPos = -1
                // The return leaves onTaskSuccess itself, so an existing RateAppComponent stops
                // any insert. Otherwise the position ends at the last reviews component, for
                // example index 3 in [X, R, Y, R].
                fragment.adapter.data.forEachIndexed { index, any ->
                    if (any is RateAppComponent) {
                        // 如果已有评分组件，就不再插入
                        return
                    }
                    if (any is RatingsAndReviewsComponent) {
                        rateAppAppendPos = index
                    }
                }
                // Nothing is inserted when no reviews component exists.
                if (rateAppAppendPos > -1) {
                    ThreadUtils.runOnMainThread {
                        fragment.commentComponents.add(0, rateAppComponent)
                        fragment.adapter.appendData(rateAppAppendPos, rateAppComponent)
                    }
                }
            }
        }
    }
}
