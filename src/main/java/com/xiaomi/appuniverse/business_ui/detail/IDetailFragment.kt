/*
 * Supplies shared default behavior for detail-page fragments. It covers view reuse through the
 * host activity's cache, automatic download and subscribe decisions driven by the detail's grant
 * result, on-screen size reporting, favorite callbacks, and the detail parameters JSON.
 * tryAutoDownload and tryAutoSubscribe split on appInfo.isSubscribeApp, so for one converted
 * AppInfo at most one of them takes its automatic path. tryAutoDownload's Boolean can be passed to
 * tryCallbackAfterAutoDownload. Tracking in both uses pageRefInfo and uiContext, which come from
 * the extended interfaces.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.graphics.Rect
import android.os.Bundle
import android.view.View

import com.xiaomi.appuniverse.business_core.subscribe.NotificationAutoSubscribeUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainerHelper
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.utils.SubscribeAppManager
import com.xiaomi.appuniverse.data.AutoDownloadManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.detail.IDetailViewCache
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ResourceUtils

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

interface IDetailFragment : IDetailRefInfo, INativeFragmentContext<BaseFragment>, AppInfo.FavoriteChangeListener {

    private companion object {
        private val TAG = "IDetailFragment"
    }

    /**
     * Returns null unless uiContext exists and its activity implements IDetailViewCache, so
     * callers must be ready to inflate the layout themselves.
     */
    fun getCachedView(layoutResId: Int): View? {
        val uiContext = this.uiContext
        if (uiContext != null) {
            val activity = uiContext.activity
            if (activity is IDetailViewCache) {
                return (activity as IDetailViewCache).getCachedView(layoutResId)
            }
        }
        return null
    }

    /**
     * Returns true only after an auto download has been tracked and started. Every other path
     * returns false.
     */
    fun tryAutoDownload(
        appDetail: AppDetailV3,
        refInfo: RefInfo,
        ignoreCancel: Boolean? = null,
        isColdLaunch: Boolean? = null,
        deeplink: String? = null
    ): Boolean {
        // A detail reached by jumping from another detail never auto-downloads.
        if (appDetail.fromDetailJump == true) {
            return false
        }
        val detailJustForShowing = appDetail
        val appInfoV3 = detailJustForShowing?.appInfo
        if (appInfoV3 != null) {
            val appInfo = appInfoV3.convertToAppInfo()
            if (appInfo != null) {
                // The grant result must allow automatic download, and the app must not be a
                // subscribe app; subscribe apps are handled by tryAutoSubscribe instead.
                if (AutoDownloadManager.canAutoDownloadDm(detailJustForShowing.dmGrantResult) && !appInfo.isSubscribeApp) {
                    // A null ignoreCancel is treated like false. Only the ignore-cancel variant
                    // also reports cold launch and deeplink.
                    if (ignoreCancel == true) {
                        DetailTrackUtils.trackAutoDownloadOrSubscribeIgnoreCancel(pageRefInfo, uiContext?.isFromExternal() == true, "handle_auto_download", appInfo.canInstallOrUpdate(), isColdLaunch, deeplink)
                    } else {
                        DetailTrackUtils.trackAutoDownloadOrSubscribe(uiContext?.activity?.intent, pageRefInfo, uiContext?.isFromExternal() == true, "handle_auto_download", appInfo.canInstallOrUpdate())
                    }
                    // Tracking is sent before the download is started.
                    ActionContainerHelper.handleAutoDownload(detailJustForShowing.getAppInfoV1(), refInfo)
                    Log.i(TAG, "tryAutoDownload")
                    return true
                }
                Log.i(TAG, "tryAutoDownload can not auto download dm")
            }
        }
        Log.i(TAG, "tryAutoDownload appDetail.appInfo = null")
        return false
    }

    /**
     * The notification-based subscribe runs only when the automatic subscribe path was not taken,
     * including when appInfo is null or conversion fails.
     */
    fun tryAutoSubscribe(
        actionContainer: ActionContainer,
        appDetail: AppDetailV3,
        notificationAutoSubscribe: Boolean? = false
    ) {
        // Detail-to-detail jumps skip both automatic subscribe and the notification fallback.
        if (appDetail.fromDetailJump == true) {
            return
        }
        val detailJustForShowing = appDetail
        val appInfoV3 = detailJustForShowing?.appInfo
        if (appInfoV3 != null) {
            val appInfo = appInfoV3.convertToAppInfo()
            if (appInfo != null && SubscribeAppManager.manager.canAutoSubscribeDm(detailJustForShowing?.dmGrantResult) && appInfo.isSubscribeApp) {
                // The last argument is true when the app is not yet in the SUBSCRIBED state.
                DetailTrackUtils.trackAutoDownloadOrSubscribe(uiContext?.activity?.intent, pageRefInfo, uiContext?.isFromExternal() ?: false, "handle_auto_subscribe", appInfo.subscribeState != AppInfo.AppSubscribeState.SUBSCRIBED.getState())
                actionContainer.getHelper().handleAutoSubscribe()
                return
            }
        }
        if (notificationAutoSubscribe == true) {
            NotificationAutoSubscribeUtils.handleDetailAutoSubscribe(actionContainer.context, actionContainer, appDetail?.getAppInfoV1())
        }
    }

    /**
     * When autoDownload is true and an item action exists, calls afterArrangeListener's onClick
     * with that action, so follow-up logic runs as if it had been clicked. Nothing happens if the
     * listener is null.
     */
    fun tryCallbackAfterAutoDownload(actionContainer: ActionContainer, autoDownload: Boolean) {
        if (autoDownload) {
            actionContainer.getItemAction()?.let {
                actionContainer.getHelper().afterArrangeListener?.onClick(it)
            }
        }
    }

    /**
     * Measures the view's globally visible rectangle, converts its width and height to rounded dp,
     * and returns 0 by 0 when no part of the view is visible.
     */
    fun getScreenSize(rootView: View): JSONObject {
        val screenSize = JSONObject()
        val rect = Rect()
        if (rootView.getGlobalVisibleRect(rect)) {
            screenSize.put("width", ResourceUtils.px2dp((rect.right - rect.left).toFloat()).roundToInt())
            screenSize.put("height", ResourceUtils.px2dp((rect.bottom - rect.top).toFloat()).roundToInt())
        } else {
            screenSize.put("width", 0)
            screenSize.put("height", 0)
        }
        return screenSize
    }

    /**
     * Default no-op; implementers override it to react to favorite changes.
     */
    fun onFavoriteStateChanged(isFavorite: Boolean) {}

    /**
     * Both callbacks re-read appInfo.favorite instead of assuming the new state, so a cancel still
     * reports true if the field is FAVORITED.
     */
    override fun onAddFavorite(appInfo: AppInfo) {
        onFavoriteStateChanged(appInfo.favorite == AppInfo.FAVORITED)
    }

    override fun onCancelFavorite(appInfo: AppInfo) {
        onFavoriteStateChanged(appInfo.favorite == AppInfo.FAVORITED)
    }

    fun addOnBackPressedListener(activity: BaseActivity, appDetailV3: AppDetailV3? = null) {
        AppDetailUtils.addOnBackPressedListener(activity, pageRefInfo, appDetailV3)
    }

    @Throws(JSONException::class)
    fun getDetailParams(refInfo: RefInfo?, params: Bundle, appDetail: AppDetailV3, withOneTrack: Boolean): JSONObject {
        val packageName = appDetail.appInfo?.packageName
        val appId = appDetail.appInfo?.appId ?: packageName
        if (refInfo != null) {
            refInfo.addExtraParam("refs", refInfo.getRefs() + "-detail/" + appId)
            // Cleared first so report params from earlier are not carried over.
            refInfo.removeExtraParam("reportParams")
            refInfo.addReportParams(appDetail.appInfo?.reportParams)
        }
        val detailParams = JSONObject()
        // Unlike refs, appId here has no packageName fallback; with Android's JSONObject, putting
        // null leaves the key absent.
        detailParams.put("appId", appDetail.appInfo?.appId)
        detailParams.put("packageName", packageName)
        detailParams.put("apkPath", params.getString("apkPath"))
        // Referrer fields are included only when a RefInfo was given; otherwise the JSON holds
        // just appId, packageName and apkPath.
        if (refInfo != null) {
            detailParams.put("senderPackageName", refInfo.getExtraParam("senderPackageName"))
            detailParams.put("appClientId", refInfo.getExtraParam("appClientId"))
            detailParams.put("ref", refInfo.getDownloadRef())
            detailParams.put("refPosition", refInfo.getRefPosition())
            detailParams.put("extra_query_params", refInfo.getAllParamsJSONString(true))
        }
        return detailParams
    }

}
