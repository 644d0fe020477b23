/*
 * Shows a card with two apps from a ListAppsData, the first in targetAppView and the second in
 * bindAppView, plus an install-all button. On each bind it counts the listed apps that can be
 * installed or updated and are not downloading, into taskNum, and shows the button only when that
 * count is exactly two. A download task listener, registered in initAction, shares taskNum and
 * listPackageName. Task starts count down and fade the button out at zero, and failures count up
 * and show it again at two. On detach the listener is removed and any pending fade is cancelled.
 */
package com.xiaomi.appuniverse.common.component.search_app_bind

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.InstallChecker
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ViewUtils
import java.util.ArrayList
import java.util.HashMap

class NativeBindAppsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
    IBindable, INestedAnalyticInterface {
    companion object {
        const val TAG = "NativeBindAppsView"
    }

    private lateinit var titleTv: TextView
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    private lateinit var targetAppView: BindAppItemView
    private lateinit var bindAppView: BindAppItemView
    private lateinit var installAllButton: Button
    private lateinit var bindAppsData: ListAppsData
    /**
     * Listed apps still waiting for a download to start: 2 keeps the button visible and 0 triggers
     * the fade; onBindData resets it to 0.
     */
    private var taskNum = 0
    private var animationRunnable: AnimationRunnable? = null
    /**
     * Packages that could be installed or updated at bind time, including ones already
     * downloading; the task listener ignores any package not in here.
     */
    private val listPackageName: MutableList<String> = ArrayList()

    /**
     * Target item events come first, then bind item events; a null from either view is skipped, so
     * the result can be empty.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val eventItems = mutableListOf<AnalyticParams>()
        val targetExposeItems: List<AnalyticParams>? =
            targetAppView.getExposeEventItems(isCompleteVisible)
        if (targetExposeItems != null) {
            eventItems.addAll(targetExposeItems)
        }
        val bindExposeItems: List<AnalyticParams>? =
            bindAppView.getExposeEventItems(isCompleteVisible)
        if (bindExposeItems != null) {
            eventItems.addAll(bindExposeItems)
        }
        return eventItems
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        bindAppsData = data as ListAppsData
        this.iNativeContext = iNativeContext
        val listApp = bindAppsData.listApp
        // bindData reads indices 0 and 1, so at least two apps are required; with fewer, the
        // title, item views and counters keep their earlier values.
        if (listApp == null || listApp.isEmpty() || listApp.size < 2) {
            return
        }
        // Cleared before counting so a reused view does not add onto counts from its previous
        // binding.
        taskNum = 0
        listPackageName.clear()
        titleTv.text = bindAppsData.title
        bindData(listApp, iNativeContext)
        checkAppStatus(listApp)
        initAction(listApp)
    }

    private fun bindData(
        appsData: List<AppInfoNative>,
        iNativeContext: INativeFragmentContext<BaseFragment>
    ) {
        appsData[0].initPos(0)
        // The ref-info ids 0L and 1L match the positions passed to initPos and to the item views.
        appsData[0].initRefInfo(iNativeContext, 0L)
        targetAppView.onBindData(iNativeContext, appsData[0], 0)
        appsData[1].initPos(1)
        appsData[1].initRefInfo(iNativeContext, 1L)
        bindAppView.onBindData(iNativeContext, appsData[1], 1)
    }

    private fun checkAppStatus(appsData: List<AppInfoNative>) {
        var i = 0
        val size = appsData.size
        while (i < size) {
            val packageName = appsData[i].packageName
            if (packageName != null) {
                val appInfo = AppInfo.getByPackageName(packageName)
                if (appInfo != null && appInfo.canInstallOrUpdate()) {
                    // Downloading apps join listPackageName but not taskNum. For example, two
                    // installable apps with one already downloading give taskNum 1 and a hidden
                    // button.
                    if (!appInfo.isDownloading) {
                        taskNum++
                    }
                    listPackageName.add(packageName)
                }
            }
            i++
        }
        // An exact match: three eligible apps give taskNum 3, and the button stays gone.
        if (taskNum == 2) {
            installAllButton.visibility = View.VISIBLE
            trackEventByOneTrack("expose")
        } else {
            installAllButton.visibility = View.GONE
        }
    }

    private fun initAction(appsData: List<AppInfoNative>) {
        // The click goes through every app in the list, not only the two shown, and tags each
        // download ref with activated_pos all_install.
        installAllButton.setOnClickListener(OnClickListener {
            for (i in appsData.indices) {
                val refInfo =
                    appsData[i].getDownloadRefInfo(iNativeContext)
                        .addLocalOneTrackParams("activated_pos", "all_install")
                InstallChecker.checkAndInstall(
                    appsData[i].appInfo,
                    refInfo,
                    ViewUtils.findUIContext(this@NativeBindAppsView)
                )
            }
            trackEventByOneTrack("click")
        })
        // Added on every bind and removed only in onDetachedFromWindow.
        DownloadInstallManager.getManager().addTaskListener(mTaskListener)
    }

    // Shows the install-all button again when a pending task fails, fades it out once every task has started.
    private val mTaskListener: DownloadInstallManager.TaskListener = object : DownloadInstallManager.TaskListener {
        override fun onTaskSuccess(pkgName: String) {}
        // A failed tracked package counts as pending again; when both are pending, visibility is
        // set through post on the button.
        override fun onTaskFail(pkgName: String, error: Int) {
            if (listPackageName.contains(pkgName)) {
                taskNum++
                if (taskNum == 2) {
                    installAllButton.post(Runnable { installAllButton.visibility = VISIBLE })
                }
            }
        }

        override fun onTaskStart(pkgName: String) {
            // Stops taskNum from dropping below zero when no task is pending.
            if (taskNum == 0) {
                return
            }
            if (listPackageName.contains(pkgName)) {
                taskNum--
                if (taskNum == 0) {
                    // Kept in a field so onDetachedFromWindow can remove it if it has not run yet.
                    animationRunnable = AnimationRunnable(installAllButton)
                    installAllButton.post(animationRunnable)
                }
            }
        }

        override fun onResume(packageName: String) {}
        override fun onPause(packageName: String) {}
    }

    class AnimationRunnable(val view: View) : Runnable {
        override fun run() {
            // Fades out over 200 ms, then sets GONE and restores alpha to 1 so a later VISIBLE
            // shows the button fully opaque.
            view.animate().alpha(0.0f).setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = GONE
                        view.alpha = 1.0f
                    }
                })
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        DownloadInstallManager.getManager().removeTaskListener(mTaskListener)
        // Cancels a fade that was posted but has not started; an animation already running is not
        // stopped here.
        installAllButton.removeCallbacks(animationRunnable)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The lateinit views are assigned here from the inflated layout, so this must run before
        // onBindData or getExposeEventItems touch them.
        titleTv = findViewById(R.id.title)
        targetAppView = findViewById(R.id.target_app_view)
        bindAppView = findViewById(R.id.bind_app_view)
        installAllButton = findViewById(R.id.install_all_button)
        // The dark card background is set only when the client enables dark mode; otherwise the
        // layout's background stays.
        if (Client.isEnableDarkMode()) {
            setBackgroundResource(R.drawable.native_bind_app_bg_dark)
        }
        DarkUtils.adaptDarkTextColorValue(
            titleTv,
            resources.getColor(R.color.white_90_transparent)
        )
        DarkUtils.adaptDarkBackground(installAllButton, R.drawable.btn_bg_main_action_dark)
    }

    private fun trackEventByOneTrack(eventName: String) {
        val map: HashMap<String, Any> = HashMap()
        map["item_name"] =
            resources.getString(R.string.install_all_app)
        map["item_type"] = "button"
        // Reports taskNum at event time: 2 for expose, and whatever is still pending when the
        // button is clicked.
        map["item_num"] = taskNum
        map["activated_pos"] = "all_install"
        OneTrackAnalyticUtils.trackEvent(eventName, map, iNativeContext.pageRefInfo)
    }
}
