/*
 * Shows a subscribe or unsubscribe button for one app and keeps it in step with the app's
 * subscription state. The state can arrive three ways: a rebind from the host, the
 * SubscribeCallback methods after a request finishes, or status pushes to a task registered with
 * SubscribeAppManager. Each path writes the new state into the AppInfo, replaces the field with
 * the result of AppInfo.cacheOrUpdate, and calls rebind, which restyles the button through
 * bindSubscribe. Pushed changes are also written back into the "cms_video" JSON kept in
 * preferences, on a background task. rebind or rebindForNative must run first, or appInfo and
 * refInfo stay null and the callbacks send no analytics.
 */
package com.xiaomi.appuniverse.common.component.downloadbutton

import android.app.Activity
import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseAppDataBean
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.CmsVideoListModel
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.VideoListModel
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.common.utils.SubscribeStatusUpdateTask
import com.xiaomi.appuniverse.common.utils.getSubscribeStateWithBetaTest
import com.xiaomi.appuniverse.common.utils.setSubscribeStateWithBetaTest
import com.xiaomi.appuniverse.common.utils.shouldUseSubscribeButton
import com.xiaomi.appuniverse.common.utils.subscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeFailText
import com.xiaomi.appuniverse.common.utils.unsubscribeNotSupportText
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.AppInfo.AppSubscribeState
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.detail.DetailV2Analytics
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import org.json.JSONObject

class SubscribeButton(context: Context, config: ActionContainerConfig) :
    CommonAreaView(context, config), SubscribeCallback, ICompatViewContext {
    /**
     * Supplies the click listeners and receives the bind data. It is never created here, so while
     * it is null each setOnClickListener call clears the listener and the button does nothing on
     * tap.
     */
    var helper: ActionContainerHelper? = null
    private var refInfo: RefInfo? = null
    private var appInfo: AppInfo? = null
    /**
     * Set only by rebindForNative. A null bean makes useGrayDownloadBtn count as false.
     */
    private var baseAppDataBean: BaseAppDataBean? = null

    /**
     * Receives pushed status changes for any package, but only those for the current appInfo's
     * package are handled. Status 1 writes SUBSCRIBED, status 2 writes CAN_SUBSCRIBE, and any
     * other value is ignored.
     */
    private var subscribeStatusUpdateTask: SubscribeStatusUpdateTask = object : SubscribeStatusUpdateTask() {
        override fun onSubscribeStatusUpdate(
            packageName: String?,
            status: Int
        ) {
            if (packageName == appInfo?.packageName) {
                if (status == 1) {
                    appInfo?.let {
                        it.setSubscribeStateWithBetaTest(
                            AppSubscribeState.SUBSCRIBED
                        )
                    }
                    // The instance returned by cacheOrUpdate replaces the field before rebind, so
                    // the button and later callbacks all use that instance.
                    appInfo = AppInfo.cacheOrUpdate(appInfo)
                    rebind(appInfo, refInfo)

                    //更新cms数据（CmsVideo）
                    updateCmsVideoSubscribeState(packageName, true)
                } else if (status == 2) {
                    appInfo?.let {
                        it.setSubscribeStateWithBetaTest(
                            AppSubscribeState.CAN_SUBSCRIBE
                        )
                    }
                    appInfo = AppInfo.cacheOrUpdate(appInfo)
                    rebind(appInfo, refInfo)

                    //更新cms数据（CmsVideo）
                    updateCmsVideoSubscribeState(packageName, false)
                }
            }
        }
    }
    var appJSONObj: JSONObject? = null

    /**
     * Returns early unless the state is CAN_SUBSCRIBE or SUBSCRIBED, and then the listener set by
     * rebind stays in place. The !! is only reached with a non-null appInfo, because a null
     * appInfo makes subscribeState null and takes the early return.
     */
    private fun bindSubscribe(appInfo: AppInfo?) {
        val subscribeState = appInfo?.let { it.getSubscribeStateWithBetaTest() }
        val subscribeText = if (subscribeState == AppSubscribeState.CAN_SUBSCRIBE.state) {
            context.getString(appInfo!!.subscribeShowText)
        } else if (subscribeState == AppSubscribeState.SUBSCRIBED.state) {
            context.getString(appInfo!!.subscribedShowText)
        } else {
            return
        }
        if (subscribeState == AppSubscribeState.CAN_SUBSCRIBE.state) {
            // A grey-format button that could be subscribed gets the disabled style and no click
            // listener, so it cannot be tapped.
            val isGreyFormat = baseAppDataBean?.useGrayDownloadBtn ?: false
            if (isGreyFormat) {
                baseViewConfig.buildDisableSubscribeBtnStyle()
                this.setOnClickListener(null)
            } else {
                baseViewConfig.buildSubscribeBtnStyle()
                this.setOnClickListener(helper?.subscribeClickListener)
            }
        } else {
            baseViewConfig.buildSubscribedBtnStyle()
            this.setOnClickListener(helper?.unsubscribeClickListener)
        }
        // Runs on every bind that reaches this point, so later pushed status changes can restyle
        // this button.
        SubscribeAppManager.manager.addTask(subscribeStatusUpdateTask)
        setItemsTextViewText(subscribeText)
    }

    /**
     * Marks the app subscribed, rebinds and records a successful click before looking for an
     * Activity. If the context yields no Activity, the manager's follow-up handling is skipped,
     * but the state change and analytics have already happened.
     */
    override fun handleSubScribeSuccess() {
        appInfo?.let { it.setSubscribeStateWithBetaTest(AppSubscribeState.SUBSCRIBED) }
        appInfo = AppInfo.cacheOrUpdate(appInfo)
        rebind(appInfo, refInfo)
        trickSubscribeClick(true)

        val activity = getActivityContext(context, 0, 2) as? Activity ?: return

        // 重置状态
        SubscribeAppManager.manager.resetDialogParamsAndClickState()
        val subscribe = SubscribeAppManager.manager
        subscribe.handleSubScribeSuccess(activity, appInfo?.isFollowTextType ?: false)
    }

    /**
     * The toast text depends on the follow-text type and on the error code, and the failed click
     * is still recorded.
     */
    override fun handleSubScribeError(code: Int) {
        MarketApp.showToast(
            subscribeFailText(appInfo?.isFollowTextType, code),
            Toast.LENGTH_SHORT
        )
        trickSubscribeClick(false)
    }

    override fun handleUnsubscribeSuccess() {
        appInfo?.let { it.setSubscribeStateWithBetaTest(AppSubscribeState.CAN_SUBSCRIBE) }
        appInfo = AppInfo.cacheOrUpdate(appInfo)
        rebind(appInfo, refInfo)
        trickUnsubscribeClick(true)
    }

    override fun handleUnsubscribeError(code: Int) {
        // Code 2 shows the "not supported" text, and every other code shows the generic failure
        // text.
        if (2 == code) {
            MarketApp.showToast(
                unsubscribeNotSupportText(appInfo?.isFollowTextType),
                Toast.LENGTH_SHORT
            )
        } else {
            MarketApp.showToast(
                unsubscribeFailText(appInfo?.isFollowTextType),
                Toast.LENGTH_SHORT
            )
        }
        trickUnsubscribeClick(false)
    }

    /**
     * The order matters. The helper binds first and the arrange listener becomes the default;
     * bindSubscribe then overrides it only when shouldUseSubscribeButton is true and the state is
     * one it handles. This object becomes the helper's callback only when none is set, so an
     * existing callback is kept.
     */
    fun rebind(appInfo: AppInfo?, refInfo: RefInfo?) {
        this.appInfo = appInfo
        this.refInfo = refInfo
        helper?.bind(appInfo, refInfo, baseAppDataBean)
        this.setOnClickListener(helper?.appArrangeClickListener)
        if (helper?.subscribeCallback == null) {
            helper?.subscribeCallback = this
        }
        if (shouldUseSubscribeButton(appInfo, refInfo)) {
            this.bindSubscribe(appInfo)
        }
    }

    /**
     * Takes appInfo from the bean, so the grey-button flag and the app data come from the same
     * source.
     */
    fun rebindForNative(baseAppDataBean: BaseAppDataBean, refInfo: RefInfo?) {
        this.baseAppDataBean = baseAppDataBean
        appInfo = baseAppDataBean.appInfo
        rebind(appInfo, refInfo)
    }

    /**
     * The success flag and refInfo's extra parameters are added first, but nothing is sent unless
     * both appInfo and refInfo are set.
     */
    private fun trickSubscribeClick(isSubscribeSuccess: Boolean) {
        val params = AnalyticParams.commonParams()
        params.addExt("success", isSubscribeSuccess)
        val uiContext = context as? UIContext<*>
        params.addAll(refInfo?.extraParams)
        if (appInfo == null || refInfo == null) return
        DetailV2Analytics.trackSubscribeEventForNative(
            uiContext,
            "CLICK",
            "APP_RESERVE",
            appInfo!!,
            refInfo!!,
            params
        )
    }

    /**
     * Works like trickSubscribeClick but records the APP_UNRESERVE event.
     */
    fun trickUnsubscribeClick(success: Boolean) {
        val params = AnalyticParams.commonParams()
        params.addExt("success", success)
        val uiContext = context as? UIContext<*>
        params.addAll(refInfo?.extraParams)
        if (appInfo == null || refInfo == null) return
        DetailV2Analytics.trackSubscribeEventForNative(
            uiContext,
            "CLICK",
            "APP_UNRESERVE",
            appInfo!!,
            refInfo!!,
            params
        )
    }

    /**
     * 更新 cms 缓存数据的预约状态
     */
    private fun updateCmsVideoSubscribeState(pkg: String?, hasSubscribed: Boolean) {
        // Runs as an async task. It parses the "cms_video" preference string into
        // CmsVideoListModel and looks only at the video list of the first entry. A missing or
        // empty level at any step returns without writing, and any exception is caught and
        // printed.
        ThreadUtils.runInAsyncTask(object : Runnable {
            override fun run() {
                try {
                    val cmsManagerValue = PrefUtils.getString("cms_video", "")
                    val videoListModel: CmsVideoListModel? = Gson().fromJson(
                        cmsManagerValue.toString(),
                        CmsVideoListModel::class.java
                    )
                    if (videoListModel == null ||
                        videoListModel.list == null ||
                        videoListModel.list?.isEmpty() ?: true) {
                        return
                    }
                    val videoList = videoListModel.list!![0]?.data
                    if (videoList == null ||
                        videoList.videoList == null ||
                        videoList.videoList!!.isEmpty()) {
                        return
                    }
                    val videoDataBeans: List<VideoListModel?>? = videoList.videoList // 获取 videoList 列表
                    var needUpdate = false
                    // Every entry whose packageName equals pkg is updated, so duplicates all
                    // change. subscribeState is read from appInfo when the task runs, not when it
                    // was queued.
                    for (videoDataBean in videoDataBeans!!) {
                        if (TextUtils.equals(videoDataBean!!.packageName, pkg)) {

                            // 更新预约状态
                            videoDataBean.hasSubscribed = hasSubscribed
                            videoDataBean.subscribeState = appInfo?.subscribeState
                            needUpdate = true
                        }
                    }
                    // Writes back only if at least one entry matched, so a push for an app not in
                    // the list leaves the stored string unchanged.
                    if (needUpdate) {
                        val cmsVideoData = Gson().toJson(videoListModel)
                        PrefUtils.setString("cms_video", cmsVideoData)
                        Log.i("SubscribeButton", "CmsVideoManager 更新数据，预约成功: $pkg")
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        })
    }
}
