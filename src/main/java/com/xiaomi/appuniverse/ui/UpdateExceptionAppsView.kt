/*
 * A banner view that shows how many local apps need an update, with a strip of up to two rounded
 * icons, and starts a bulk install when its button is tapped. setExceptionAppsData fills
 * appInfoList and decides visibility. The click listener bound in onFinishInflate reads that same
 * list, logs a click and passes the list to InstallChecker.checkAndInstallAll. The checker gets
 * InstallRunnable and CancelRunnable as callbacks; they log the confirm or cancel choice, and a
 * confirm also hides the banner.
 */
package com.xiaomi.appuniverse.ui

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.NetworkType
import com.xiaomi.appuniverse.util.NonNullMap
import com.xiaomi.appuniverse.util.ViewUtils
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateExceptionAppsView(context: Context, attrs: AttributeSet) : ShadowLayout(context, attrs) {

    private var textView: TextView? = null
    internal var ivIconList: ImageView? = null
    private var tvUpdate: TextView? = null

    private var pageRefInfo: RefInfo? = null
    private val appInfoList: ArrayList<AppInfo> = ArrayList()

    /**
     * Returns true at the first app that can be installed or updated and is either idle or paused.
     * An empty collection gives false.
     */
    private fun canInstallOrUpdate(appInfoList: Collection<AppInfo>): Boolean {
        for (appInfo in appInfoList) {
            if (appInfo.canInstallOrUpdate()
                    && (!InstallChecker.isDownloadingOrInstalling(appInfo)
                            || DownloadInstallInfo.isPaused(appInfo.packageName))
            ) {
                return true
            }
        }
        return false
    }

    private fun getPageRef(): String {
        // Falls back to an empty string when the view is not hosted by DownloadListActivity.
        return (context as? DownloadListActivity)?.getPageRef() ?: ""
    }


    /**
     * Does nothing unless the host is DownloadListActivity, because the coroutine is launched from
     * that activity.
     */
    private fun setIconList(pkgs: ArrayList<AppInfo>) {
        // Icons are loaded and combined off the main thread, then shown on the main thread
        (context as? DownloadListActivity)?.launch(Dispatchers.Main) {
            val bitmap = withContext(Dispatchers.Default) {
                val bitmapList = mutableListOf<Bitmap>()
                for (i in pkgs) {
                    // Once two bitmaps are collected, later packages are skipped without loading
                    // their icons. Apps whose icon fails to load add nothing, so a later app can
                    // fill the slot: with three apps and no icon for the first, the second and
                    // third are shown.
                    if (bitmapList.size >= ICON_MAX_NUM) continue
                    ImageUtils.drawable2Bitmap(
                        LocalAppInfoIconLoader.getInstance().loadIconByPackageName(i.packageName)
                    )?.let { bitmap ->
                            ImageUtils.getRoundBitmap(
                                bitmap,
                                ICON_SIZE,
                                ICON_SIZE,
                                ICON_RADIUS
                            )?.let {
                                bitmapList.add(it)
                            }
                        }
                }
                // Joins the collected bitmaps side by side with ICON_PADDING between them. A null
                // result leaves the current image unchanged.
                ImageUtils.spliceHorizontal(bitmapList, ICON_MAX_NUM, ICON_PADDING)
            }
            bitmap?.let {
                ivIconList?.setImageBitmap(it)
            }
        }
    }

    private fun setText(currentValue: Int) {
        textView?.apply {
            // The count both picks the plural form and fills its placeholder.
            text = context?.resources?.getQuantityString(
                R.plurals.update_exception_apps, currentValue, currentValue
            )
        }
    }

    /**
     * Cases are checked in order and the first match wins: nothing actionable, a single app while
     * connected, or any Wi-Fi connection.
     */
    private fun shouldGoneView(): Boolean {
        return when {
            !canInstallOrUpdate(appInfoList) -> true
            appInfoList.size == 1 && ConnectivityManagerCompat.isConnected() -> true
            ConnectivityManagerCompat.getNetworkType() == NetworkType.TYPE_WIFI -> true
            else -> false
        }
    }

    private fun trackClickEvent() {
        OneTrackAnalyticUtils.getPageParams(context).apply {
            put("item_type", "button")
            put("item_name", "update_promptly_btn")
            put("update_app_num", appInfoList.size)
        }.let {
            OneTrackAnalyticUtils.trackEvent("click", it)
        }
    }

    private fun trackExposeEvent() {
        OneTrackAnalyticUtils.getPageParams(context).apply {
            put("item_type", "float_guide")
            put("item_name", "push_update_promptly_guide")
            put("update_app_num", appInfoList.size)
        }.let {
            OneTrackAnalyticUtils.trackEvent("expose", it)
        }
    }

    private fun updateAll() {
        val uiContext = ViewUtils.findUIContext(this@UpdateExceptionAppsView)
        // Null when pageRefInfo was never set or no params are created; both callbacks then skip
        // OneTrack logging.
        val oneTrackParams = pageRefInfo?.let { pageRefInfo ->
            OneTrackAnalyticUtils.createOneTrackParams(pageRefInfo)?.apply {
                put("item_type", "button")
                put("item_num", appInfoList.size)
                put("item_name", "update_promptly_btn")
            }
        }
        // The same RefInfo goes to the checker and to InstallRunnable, so the per-app events are
        // logged under the ref that tags this bulk download.
        val downloadReferInfo = RefInfo("localUpdateAll", -1).apply {
            addLocalOneTrackParams(NonNullMap(oneTrackParams))
        }
        val successCallback = InstallRunnable(oneTrackParams, downloadReferInfo)
        val cancelCallback = CancelRunnable(oneTrackParams)
        InstallChecker.checkAndInstallAll(
            appInfoList,
            downloadReferInfo,
            uiContext,
            true,
            true,
            true,
            successCallback,
            cancelCallback,
        )
    }

    /**
     * Both callbacks receive the same map instance, so each one overwrites item_name in place
     * before logging.
     */
    private inner class CancelRunnable(var oneTrackParams: HashMap<String, Any?>?) : Runnable {

        override fun run() {
            oneTrackParams?.apply {
                put("item_name", "cancel")
            }?.run {
                OneTrackAnalyticUtils.trackEvent("click", this)
            }
        }
    }

    private inner class InstallRunnable(
            var oneTrackParams: HashMap<String, Any?>?,
            var refInfo: RefInfo
    ) : Runnable {

        override fun run() {
            val pageRef = getPageRef()
            // Logs a VIEW and then a CLICK event for every app in the list, tagged with the host's
            // page ref.
            for (appInfo in appInfoList) {
                val analyticParams = AnalyticParams.commonParams().add("appId", appInfo.appId)
                        .add("pn", appInfo.packageName).add("pageRef", pageRef).add("ex", appInfo.ext)
                AnalyticsUtils.trackEvent("VIEW", refInfo.ref, analyticParams)
                AnalyticsUtils.trackEvent("CLICK", refInfo.ref, analyticParams)
            }
            oneTrackParams?.apply {
                put("item_name", "confirm")
            }?.apply {
                OneTrackAnalyticUtils.trackEvent("click", this)
            }
            // Only a confirmed install hides the banner; a cancel leaves it visible.
            visibility = GONE
        }
    }


    /**
     * Finalize inflating a view from XML.  This is called as the last phase
     * of inflation, after all child views have been added.
     *
     *
     *
     * Even if the subclass overrides onFinishInflate, they should always be
     * sure to call the super method, so that we get called.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        textView = findViewById(R.id.title)
        ivIconList = findViewById(R.id.icon_list)
        tvUpdate = findViewById(R.id.tv_update)
        // The early hide happens only when shouldGoneView says the banner is no longer needed. The
        // click event and updateAll run in every case.
        tvUpdate?.setOnClickListener {
            if (shouldGoneView()) {
                visibility= GONE
            }
            trackClickEvent()
            updateAll()
        }
    }

    /**
     * 设置欠交互列表的数据并展示和曝光
     */
    fun setExceptionAppsData(pkgs: List<String>?, pageRef: RefInfo) {
        // Clearing first makes each call replace the list instead of appending to it. pageRefInfo
        // is updated only when the banner is shown.
        appInfoList.clear()
        when {
            pkgs.isNullOrEmpty() -> {
                visibility = GONE
            }
            else -> {
                pkgs.forEach { pkg ->
                    LocalAppManager.getManager().getDetailAppInfo(pkg)?.let(appInfoList::add)
                }
                if (appInfoList.isEmpty()) {
                    visibility = GONE
                } else {
                    visibility = VISIBLE
                    pageRefInfo = pageRef
                    setText(appInfoList.size)
                    // A copy is passed so the background icon loading works on a snapshot that a
                    // later clear cannot change.
                    setIconList(ArrayList(appInfoList))
                    trackExposeEvent()
                }
            }
        }
    }

    companion object {
        private const val ICON_RADIUS = 12
        private const val ICON_SIZE = 52
        private const val ICON_PADDING = 20
        /**
         * Caps the icon strip at two icons, both in the loading loop and in the splice.
         */
        private const val ICON_MAX_NUM = 2
    }
}
