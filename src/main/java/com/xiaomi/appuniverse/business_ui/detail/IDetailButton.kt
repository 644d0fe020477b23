/*
 * Binds an app detail's install or subscribe button and wires its click, pause, resume and launch
 * listeners to analytics events. bindButtonFromAppDetail picks subscribe or download binding from
 * the detail. Each binding converts the app info, colors the container, then rebinds it with the
 * RefInfo from createButtonRefInfo. initDownloadBtnClickListeners acts only on an
 * ActionMainDownloadView; it installs a pre-launch hook that can switch to a deeplink, plus
 * listeners that report through trackDownloadOrReserveEvent. createButtonRefInfo is called afresh
 * at each use, so values added through it, such as the open type or button_word, carry over only
 * if it returns the same instance.
 */
package com.xiaomi.appuniverse.business_ui.detail

import android.content.Intent
import android.util.Pair
import android.view.View

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionMainDownloadView
import com.xiaomi.appuniverse.common.component.downloadbutton.LaunchListener
import com.xiaomi.appuniverse.common.component.downloadbutton.PreHandleLaunchListener
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeButton
import com.xiaomi.appuniverse.common.component.downloadbutton.SubscribeCallback
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.TextUtils

interface IDetailButton {

    fun getActionContainer(): ActionContainer

    fun getSubscribeCallback(): SubscribeCallback? {
        return null
    }

    fun bindDownloadButton(buttonContainer: ActionContainer, appDetail: AppDetailV3) {
        // Leaves the container untouched if the detail has no app info or the conversion yields
        // null.
        val appInfoV3 = appDetail.appInfo ?: return
        val appInfo = appInfoV3.convertToAppInfo() ?: return
        // 不兼容的应用使用样式 6，其余使用样式 5
        val buttonStyle: Int = if (appInfo.isAppInCompatiable()) {
            6
        } else {
            5
        }
        // set color
        AppDetailUtils.setDownloadContainerColor(
            buttonContainer,
            getDownloadButtonThemeConfig(appDetail),
            appDetail.isPersonalization(),
            appDetail.needShowGrayBtn()
        )
        // Rebinds with the style chosen above; the subscribe path calls rebind without a style.
        buttonContainer.rebind(appInfo, createButtonRefInfo(), buttonStyle)
    }

    /**
     * A RefInfo that forces the small-APK display replaces the detail's own theme with the fixed
     * small-APK colors.
     */
    fun getDownloadButtonThemeConfig(appDetail: AppDetailV3): ThemeConfig {
        return if (createButtonRefInfo().isForceShowSmallApk()) {
            ConfigColor.smallApkThemeConfig
        } else {
            appDetail.getNewThemeConfig()
        }
    }

    fun bindSubscribeButton(buttonContainer: ActionContainer, appDetail: AppDetailV3) {
        val appInfoV3 = appDetail.appInfo ?: return
        val appInfo = appInfoV3.convertToAppInfo() ?: return
        // Unlike the download path, this always uses the detail's theme, with no small-APK
        // override, and also passes appInfo for coloring.
        AppDetailUtils.setSubscribeContainerColor(
            buttonContainer,
            appInfo,
            appDetail.getNewThemeConfig(),
            appDetail.isPersonalization(),
            appDetail.needShowGrayBtn()
        )
        buttonContainer.rebind(appInfo, createButtonRefInfo())

        // The callback is attached only when the rebound item is a SubscribeButton and the
        // implementer supplies one; the default getSubscribeCallback returns null. The app info
        // goes along as JSON.
        if (buttonContainer.getItemAction() is SubscribeButton) {
            getSubscribeCallback()?.let {
                AppDetailUtils.setSubscribeCallback(
                    buttonContainer.getItemAction() as SubscribeButton,
                    it, JSONParser.get().objectToJSON(appDetail.appInfo)
                )
            }
        }
    }

    /**
     * 设置安装、订阅等
     * @param appDetail 目标app返回信息
     */
    fun bindButtonFromAppDetail(appDetail: AppDetailV3) {
        if (appDetail.isSubscribeApp()) {
            bindSubscribeButton(appDetail)
        } else {
            // Only the download path turns on the lighting animation, and it is set on the config
            // before the download binding runs.
            getActionContainer().baseViewConfig.showDownloadLightingAnim = true
            bindDownloadButton(appDetail)
        }
    }

    fun bindDownloadButton(appDetail: AppDetailV3) {
        // Convenience overloads bind against the implementer's own container.
        bindDownloadButton(getActionContainer(), appDetail)
    }

    fun bindSubscribeButton(appDetail: AppDetailV3) {
        bindSubscribeButton(getActionContainer(), appDetail)
    }

    fun createButtonRefInfo(): RefInfo

    fun createButtonAnalyticParams(): AnalyticParams

    fun initDownloadBtnClickListeners(
        deeplink: String?,
        deeplinkSourceType: Int,
        url: String?,
        packageName: String?,
        foldedId: Long? = null,
        appId: String? = null
    ) {
        initDownloadBtnClickListeners(
            getActionContainer(),
            deeplink,
            deeplinkSourceType,
            url,
            packageName,
            foldedId,
            appId
        )
    }

    /**
     * 绑定下载按钮的具体逻辑
     */
    fun initDownloadBtnClickListeners(
        buttonContainer: ActionContainer,
        deeplink: String?,
        deeplinkSourceType: Int,
        url: String?,
        packageName: String?,
        foldedId: Long? = null,
        appId: String? = null
    ) {
        // Any item type other than a main download view leaves the helper's listeners as they
        // were.
        if (buttonContainer.getItemAction() !is ActionMainDownloadView) {
            return
        }

        val downloadButton = buttonContainer.getItemAction() as ActionMainDownloadView
        // Returns true only when a deeplink, given or auto-loaded, is present, after pointing the
        // button's launch intent at it; otherwise returns false.
        buttonContainer.getHelper().beforeLaunchListener = object : PreHandleLaunchListener {
            override fun shouldInterrupt(v: View?): Boolean {
                // Local copies let the auto-deeplink branch swap the deeplink and source type for
                // this click without changing the captured parameters.
                var deeplink_ = deeplink
                var deeplinkSourceType_ = deeplinkSourceType
                var supportDefaultDeeplink = createButtonRefInfo().isSupportDelayDeeplink()
                // Example: deeplink is empty and auto-loading is allowed. The RefInfo's auto
                // deeplink is used, and the open type becomes manual unless the view reports
                // isPerformClick. Default deeplink support is forced on, and the source type
                // becomes 0.
                if (TextUtils.isEmpty(deeplink_) && createButtonRefInfo().isSupportAutoLoadDeeplink()) {
                    deeplink_ = createButtonRefInfo().getAutoDeeplink()
                    setOpenTypeManual(downloadButton)
                    supportDefaultDeeplink = true
                    deeplinkSourceType_ = 0
                }
                if (!TextUtils.isEmpty(deeplink_)) {
                    val deeplinkLaunchIntent: Pair<Boolean, Intent> =
                        LocalAppManager.getManager().getDeeplinkLaunchIntent(
                            deeplink_,
                            packageName,
                            supportDefaultDeeplink
                        )
                    downloadButton.refreshLaunchIntent(
                        deeplinkLaunchIntent.second,
                        deeplinkLaunchIntent.first
                    )
                    // Stores button_word on the RefInfo for later tracking.
                    createButtonRefInfo().addLocalOneTrackParams(
                        "button_word",
                        OneTrackAnalyticUtils.getButtonWord(packageName)
                    )

                    val trackParams = HashMap<String, Any?>()
                    trackParams["deeplink"] = deeplink_
                    trackParams["request_type"] = "extlaunch_request"
                    // launch_ref and launch_source_package come from the helper's RefInfo, not
                    // createButtonRefInfo, and are null when that RefInfo is absent.
                    trackParams["launch_ref"] =
                        buttonContainer.getHelper().refInfo?.getExtraParam("pageRef")
                    trackParams["launch_source_package"] =
                        buttonContainer.getHelper().refInfo
                            ?.getExtraParam("sourcePackage")
                    trackParams["item_type"] = deeplinkSourceType_
                    // item_name carries url only for source type 0, which includes every
                    // auto-deeplink case.
                    if (deeplinkSourceType_ == 0) {
                        trackParams["item_name"] = url
                    }
                    OneTrackRequestUtil.trackDeeplinkRequest(trackParams)
                    return true
                }
                return false
            }
        }

        buttonContainer.getHelper().afterArrangeListener = object : View.OnClickListener {
            // Reports update versus fresh install. Then, only for a non-null foldedId of 0 or
            // more, it broadcasts the start with appId and folderId; otherwise nothing is sent.
            override fun onClick(v: View?) {
                if (downloadButton.isUpdate()) {
                    trackDownloadOrReserveEvent(
                        "CLICK",
                        "APP_INSTALL_UPDATE"
                    )
                } else {
                    trackDownloadOrReserveEvent(
                        "CLICK",
                        "APP_INSTALL_START"
                    )
                }

                if (foldedId != null) {
                    if (foldedId >= 0) {
                        val intent = Intent("com.xiaomi.appuniverse.DesktopRecommendDownloadStart")
                        intent.putExtra("appId", appId)
                        intent.putExtra("folderId", foldedId)
                        AppGlobals.getContext().sendBroadcast(intent)
                    }
                }
            }
        }

        buttonContainer.getHelper().resumeButtonListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Resume and pause each send two events: one typed as the action itself, and one
                // as CLICK with the same mode.
                trackDownloadOrReserveEvent(
                    "APP_DOWNLOAD_RESUME",
                    "APP_DOWNLOAD_RESUME"
                )
                trackDownloadOrReserveEvent(
                    "CLICK",
                    "APP_DOWNLOAD_RESUME"
                )
            }
        }

        buttonContainer.getHelper().pauseButtonListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                trackDownloadOrReserveEvent(
                    "APP_DOWNLOAD_PAUSE",
                    "APP_DOWNLOAD_PAUSE"
                )
                trackDownloadOrReserveEvent(
                    "CLICK",
                    "APP_DOWNLOAD_PAUSE"
                )
            }
        }

        buttonContainer.getHelper().launchWrappedListener = object : LaunchListener {
            override fun onClick(v: View?, isStartAppSuccess: Boolean) {
                val ext = AnalyticParams.newInstance()
                // isDeeplink is true when either the given deeplink or the auto deeplink is
                // non-empty. Only the given deeplink is attached, so it is null in the auto-only
                // case.
                ext.addExt("success", isStartAppSuccess)

                if (TextUtils.isEmpty(deeplink)
                    && TextUtils.isEmpty(createButtonRefInfo().getAutoDeeplink())
                ) {
                    ext.addExt("isDeeplink", false)
                } else {
                    ext.addExt("isDeeplink", true)
                    ext.addExt("deeplink", deeplink)
                }
                // Apps flagged as internal ads skip the APP_INSTALL_OPEN click event and only log.
                if (createButtonRefInfo().isExtInternalAdsApp()) {
                    Log.i(
                        "IDetailButton",
                        "isExtInternalAdsApp, launchWrappedListener not track BI CLICK APP_INSTALL_OPEN"
                    )
                } else {
                    trackDownloadOrReserveEvent(
                        "CLICK",
                        "APP_INSTALL_OPEN",
                        ext
                    )
                }

                // 通过 deeplink 启动失败时清除启动 intent，再按普通方式触发点击
                if (!isStartAppSuccess && !TextUtils.isEmpty(deeplink)) {
                    // The retry depends on the captured deeplink only, so a failed auto-loaded
                    // deeplink is not retried.
                    downloadButton.refreshLaunchIntent(null)
                    downloadButton.callOnClick()
                }
            }
        }
    }

    fun setOpenTypeManual(downloadView: ActionMainDownloadView) {
        // Adds manual only when the view reports no performed click and the open type is not
        // already manual, so it is never re-added.
        if (!downloadView.isPerformClick()) {
            if (createButtonRefInfo().getOpenType() != "manual") {
                createButtonRefInfo().addOpenType("manual")
            }
        }
    }

    fun trackDownloadOrReserveEvent(
        actionType: String,
        actionMode: String,
        extraParams: AnalyticParams? = null
    ) {
        // Builds item params from the button's RefInfo and drops the event silently if they are
        // null. actionMode is added first, then any extras.
        val params: AnalyticParams? = NativeAnalyticUtils.createItemParams(createButtonRefInfo())
        if (params != null) {
            params.add("actionMode", actionMode)
            extraParams?.let {
                params.addAll(it)
            }
            NativeAnalyticUtils.trackNativeSingleEvent(createButtonAnalyticParams(), params, actionType)
        }
    }
}
