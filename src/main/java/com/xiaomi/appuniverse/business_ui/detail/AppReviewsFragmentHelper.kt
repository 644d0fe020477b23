/*
 * Ties a reviews list page to download, install and removal events, and to a rating card taken out
 * of the first server response. Every method reads or writes the page's RefInfo transmit params,
 * which hold the request parameters and the paging state. dealRateAppComponent strips a leading
 * "rateApp" module from page 0 and keeps it as a RateAppComponent. The download task listener
 * later puts that card at the top of the list after a fresh install, and the removal listener
 * takes it off again. onCreate registers the event bus and both listeners, and onDestroy must undo
 * them and cancel any pending delayed refresh.
 */
package com.xiaomi.appuniverse.business_ui.detail

import com.squareup.moshi.Moshi
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.data.DownloadInstallManager
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.common.utils.toIntWithSafe
import com.xiaomi.appuniverse.common.utils.toLongWithSafe
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo
import androidx.recyclerview.widget.LinearLayoutManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class AppReviewsFragmentHelper(
    val iNativeContext: INativeFragmentContext<BaseFragment>,
    val reviewsFragment: IAppReviewsFragment
) {

    /**
     * Set only by dealRateAppComponent, and only when the server marks the card commentable;
     * otherwise it stays null and no card is ever inserted.
     */
    private var rateAppComponent: RateAppComponent? = null

    private val pageRefInfo: RefInfo
        get() = iNativeContext.pageRefInfo

    /**
     * Reads commentLevel when it runs rather than when it is posted, so a level changed during the
     * delay is still used; onDestroy removes it from the main handler.
     */
    private val refreshPageRunnable = Runnable {
        val commentLevel = pageRefInfo.getTransmitParam("commentLevel")?.toIntWithSafe() ?: 0
        refreshPage(commentLevel)
    }

    private val downloadTaskListener = object : DownloadInstallManager.TaskListenerAdapter() {
        // Taken from DownloadInstallInfo at onResume or onTaskStart for this page's package; in
        // onTaskSuccess it chooses between a full reload and inserting the card.
        private var isAppUpdate = false
        override fun onResume(packageName: String?) {
            if (TextUtils.equals(
                    pageRefInfo.getTransmitParam("packageName"),
                    packageName
                )
            ) {
                DownloadInstallInfo.get(packageName)?.let { isAppUpdate = it.isUpdate }
            }
        }

        override fun onTaskStart(packageName: String?) {
            if (TextUtils.equals(
                    pageRefInfo.getTransmitParam("packageName"),
                    packageName
                )
            ) {
                DownloadInstallInfo.get(packageName)?.let { isAppUpdate = it.isUpdate }
            }
        }

        override fun onTaskSuccess(packageName: String) {
            val rv = reviewsFragment.getRV()
            val rvAdapter = reviewsFragment.getRvAdapter()
            if (TextUtils.equals(
                    pageRefInfo.getTransmitParam("packageName"),
                    packageName
                )
            ) {
                if (isAppUpdate) { // 安装的时候不展示点赞评分卡，重新刷新，页面数据不重复
                    val commentLevel = pageRefInfo.getTransmitParam("commentLevel")?.toIntWithSafe() ?: 0
                    refreshPage(commentLevel)
                } else if (rvAdapter.itemCount > 0 && rvAdapter.getItem(0) !is RateAppComponent) {
                    rateAppComponent?.let { component ->
                        ThreadUtils.runOnMainThread {
                            rv.layoutManager?.let {
                                // If the top item is fully visible, the list scrolls to 0 so the
                                // new card shows; otherwise the card is inserted without moving
                                // the user's scroll position.
                                if (it is LinearLayoutManager &&
                                    it.findFirstCompletelyVisibleItemPosition() == 0) {
                                    rvAdapter.appendData(0, component)
                                    rv.scrollToPosition(0)
                                } else {
                                    rvAdapter.appendData(0, component)
                                }
                                iNativeContext.notifyExposeEvent()
                            }
                        }
                    }
                }
            }
        }

    }

    private val installRemoveListener: LocalAppManager.AppInstallRemoveListener = object : LocalAppManager.AppInstallRemoveListener {

        override fun onAppInstalled(packageName: String) {
            // 安装使用任务监听
        }

        override fun onAppRemoved(packageName: String) {
            if (TextUtils.equals(
                    pageRefInfo.getTransmitParam("packageName"),
                    packageName
                )
            ) {
                val rvAdapter = reviewsFragment.getRvAdapter()
                // Guards getItem(0) against an empty adapter.
                if (rvAdapter.itemCount == 0) return
                if (rvAdapter.getItem(0) is RateAppComponent) {
                    ThreadUtils.runOnMainThread {
                        rvAdapter.removeDataAt(0)
                    }
                }
            }
        }

    }

    /**
     * A missing subscribeState becomes -1 and counts as not subscribed, the same as the
     * NO_SUBSCRIBE state.
     */
    private fun isNotSubscribeApp(): Boolean {
        val state =
            pageRefInfo.getTransmitParam("subscribeState")?.toIntWithSafe() ?: -1
        return state == -1 || state == AppInfo.AppSubscribeState.NO_SUBSCRIBE.state
    }

    /**
     * Builds the review list request from transmit params: itemId and versionCode only when
     * non-empty, a page size of 20, and maxCommentId from recentMinCommentId as the paging cursor,
     * which is 0 when unset.
     */
    fun addRequestParams(requestParams: MutableMap<String, Any>) {
        pageRefInfo.getTransmitParam("appId")?.let {
            if (!it.isNullOrEmpty()) {
                requestParams["itemId"] = it
            }
        }
        val versionCode = pageRefInfo.getTransmitParam("versionCode")
        if (!versionCode.isNullOrEmpty()) {
            requestParams["versionCode"] = versionCode
        }
        val packageName = pageRefInfo.getTransmitParam("packageName")
        val localAppInfo =
            LocalAppManager.getManager().getLocalAppInfo(packageName)
        // Prefers the locally installed version and falls back to the page's versionCode; for
        // example, installed 100 with page "120" sends 100, and not installed sends "120".
        requestParams["oldVersionCode"] = localAppInfo?.versionCode ?: versionCode
        requestParams["commentLevel"] =
            pageRefInfo.getTransmitParam("commentLevel")?.toIntWithSafe() ?: 0;
        requestParams["count"] = 20
        requestParams["maxCommentId"] =
            pageRefInfo.getTransmitParam("recentMinCommentId")?.toLongWithSafe() ?: 0L
    }

    /**
     * 处理给用户点赞评分功能返回的数据结构，需要单独拎出来反序列化
     */
    fun dealRateAppComponent(page: Int, jsonObject: JSONObject): JSONObject {
        // Only the first page can carry the card, so later pages pass through untouched.
        if (page != 0) return jsonObject
        val moduleArr = jsonObject.optJSONArray("list") ?: return jsonObject
        if (moduleArr.length() > 0) {
            val rateAppComponentObj = moduleArr.optJSONObject(0)
            if (rateAppComponentObj.optString("type") == "rateApp") {
                val packageName = pageRefInfo.getTransmitParam("packageName")
                // The module is removed only when the app is neither subscribed nor installed; for
                // an installed or subscribed app the "rateApp" entry stays in the list.
                if (isNotSubscribeApp() &&
                    !LocalAppManager.getManager().isInstalled(packageName)) {
                    val commentAble = rateAppComponentObj.optJSONObject("data")
                        ?.optBoolean("commentAble") ?: false
                    if (commentAble) {
                        val component =
                            RateAppComponent()
                        val intiJson = moduleArr.getJSONObject(0)
                        val moshi = Moshi.Builder().build()
                        component.initComponentData(moshi, intiJson)
                        rateAppComponent = component
                    }
                    // Runs even when commentAble is false, so in that case the module is dropped
                    // without a component being kept; the caller receives the same, now mutated,
                    // jsonObject.
                    moduleArr.remove(0)
                }
            }
        }
        return jsonObject
    }

    fun onCreate() {
        EventBusWrapper.register(this)
        DownloadInstallManager.getManager().addTaskListener(downloadTaskListener)
        LocalAppManager.getManager().addInstallRemoveListener(installRemoveListener)
    }

    fun onDestroy() {
        EventBusWrapper.unregister(this)
        DownloadInstallManager.getManager().removeTaskListener(downloadTaskListener)
        LocalAppManager.getManager().removeInstallRemoveListener(installRemoveListener)
        MarketApp.getMainHandler().removeCallbacks(refreshPageRunnable)
        // Resets the paging cursor so that a later request starts again with maxCommentId 0.
        pageRefInfo.addTransmitParam("recentMinCommentId", 0L)
    }

    /**
     * Acts only on commentSuccess or refresh events whose tag equals this page's appId, so cancel
     * events are ignored. A positive delay (4000 ms by default) removes any pending refresh before
     * posting again, so several events inside the window cause one reload. A delay of zero or less
     * reloads at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refresh(event: DetailCommentEvent) {
        val appId = pageRefInfo.getTransmitParam("appId")
        if ((TextUtils.equals(
                DetailCommentEvent.EVENT_TYPE_COMMENT_SUCCESS,
                event.type
            ) || TextUtils.equals(
                DetailCommentEvent.EVENT_TYPE_REFRESH,
                event.type
            )) &&
            TextUtils.equals(appId, event.tag)
        ) {
            if (event.delay > 0) {
                MarketApp.getMainHandler().removeCallbacks(refreshPageRunnable)
                MarketApp.getMainHandler().postDelayed(refreshPageRunnable, event.delay)
            } else {
                val commentLevel =
                    pageRefInfo.getTransmitParam("commentLevel")?.toIntWithSafe()
                        ?: 0

                refreshPage(commentLevel)
            }
        }
    }

    /**
     * Stores the level and resets the cursor before reloading, so the new request starts from the
     * newest comments. Only a NativeFeedFragment context actually reloads; other contexts just get
     * the params updated.
     */
    fun refreshPage(commentLevel: Int) {
        pageRefInfo.addTransmitParam("commentLevel", commentLevel)
        pageRefInfo.addTransmitParam("recentMinCommentId", 0L)
        if (iNativeContext is NativeFeedFragment) {
            iNativeContext.refreshPage()
        }
    }

    /**
     * tag is compared with the page's appId in refresh; type selects whether the event triggers a
     * reload.
     */
    class DetailCommentEvent(
        val type: String,
        val delay: Long = DEFAULT_DELAY_TIME,
        val tag: String?
    ) {
        companion object {
            const val EVENT_TYPE_CANCEL = "cancel"
            const val EVENT_TYPE_COMMENT_SUCCESS = "commentSuccess"
            const val EVENT_TYPE_REFRESH = "refresh"
            const val DEFAULT_DELAY_TIME = 4000L
        }
    }
}
