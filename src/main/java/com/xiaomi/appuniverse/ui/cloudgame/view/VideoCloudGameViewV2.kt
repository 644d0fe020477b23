/*
 * Shows a cloud-game prompt for an app bean, launches the game when tapped, and reports expose and
 * click events. onBindData stores the bean and resolves a button type into the buttonType field.
 * It then fills the text views from the bean's installInfo through setViewData and installs a
 * click listener. trackEvent reads the same field to label the card type. Because buttonType is
 * lateinit, showCloudGameView before the first onBindData throws
 * UninitializedPropertyAccessException. onFinishInflate must run before binding so the text views
 * are found.
 */
package com.xiaomi.appuniverse.ui.cloudgame.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.CloudGameContent
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.InstallInfo
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameLaunchManager
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil.ButtonType
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

class VideoCloudGameViewV2(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs, 0) {
    private var cloudGameTv: TextView? = null
    private var decTv: TextView? = null
    private var appInfoNative: AppInfoNative? = null
    /**
     * Set on each bind and read later by the click listener and trackEvent, so both see the most
     * recent bind.
     */
    private lateinit var buttonType: CloudGameTypeUtil.ButtonType

    /**
     * Uses experiment text only for DOWNLOAD and UPDATE; otherwise it uses installInfo's cloud
     * bubble and button text, with each text falling back on its own.
     */
    private fun setViewData(data: InstallInfo, buttonType: CloudGameTypeUtil.ButtonType) {
        var cloudGameContent: CloudGameContent? = null
        when (buttonType) {
            CloudGameTypeUtil.ButtonType.DOWNLOAD -> cloudGameContent =
                ExperimentManager.getInstallCloudGameText()

            CloudGameTypeUtil.ButtonType.UPDATE -> cloudGameContent =
                ExperimentManager.getUpdateCloudGameText()

            else -> {
            }
        }
        decTv?.text = cloudGameContent?.briefText ?: data?.cloudBubbleText
        cloudGameTv?.text = cloudGameContent?.buttonText ?: data?.cloudButtonText
    }

    fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: AppInfoNative
    ) {
        appInfoNative = data
        data.apply {
            val packageName = this.packageName
            val buttonType: ButtonType
            if (packageName != null) {
                val byPackageName = AppInfo.getByPackageName(packageName)
                buttonType =
                    CloudGameTypeUtil.getButtonType(
                        packageName,
                        byPackageName != null && byPackageName.isBanPlayWhileDownload
                    ) ?: ButtonType.DEFAULT
            } else {
                buttonType = ButtonType.DEFAULT
            }
            // The local buttonType shadows this field, so the explicit this@ reference is what
            // stores the value for the listener and trackEvent.
            this@VideoCloudGameViewV2.buttonType = buttonType
            // Text is only written when installInfo is present; with a null installInfo the views
            // keep whatever text an earlier bind left on them.
            appInfoNative?.apply {
                installInfo?.let { setViewData(it, this@VideoCloudGameViewV2.buttonType) }
            }

            // The listener reads appInfoNative and buttonType when tapped, so a tap always uses
            // the latest bound bean and type.
            setOnClickListener {
                appInfoNative?.apply {
                    val jsonObject = JSONObject()
                    jsonObject.put("appId", appId)
                    jsonObject.put("displayName", displayName)
                    jsonObject.put("appChannel", apkChannel)
                    jsonObject.put("packageName", this.packageName)
                    jsonObject.put("appIconUrl", UriUtils.getImageUrl(thumbnail, icon, -1, -1, 80))
                    jsonObject.put("startType", CloudGameTypeUtil.getStartType(this@VideoCloudGameViewV2.buttonType))
                    // With self download on, the ref info comes from getDownloadRefInfo and no
                    // click event is sent here. Otherwise the bean's itemRefInfo is passed and a
                    // click event follows the launch.
                    if (Client.useSelfDownload()) {
                        CloudGameLaunchManager.Instance.launchCloudGame(
                            iNativeContext.getUIContext(),
                            jsonObject,
                            this.getDownloadRefInfo(iNativeContext)
                        )
                    } else {
                        CloudGameLaunchManager.Instance.launchCloudGame(
                            iNativeContext.getUIContext(),
                            jsonObject,
                            this@VideoCloudGameViewV2.appInfoNative?.itemRefInfo
                        )
                        trackEvent("click")
                    }
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        decTv = findViewById(R.id.tv_description)
        cloudGameTv = findViewById(R.id.tv_cloud_game)
    }

    /**
     * Maps the current buttonType to a card type; for example, UPDATE gives cloudGame_update and
     * DEFAULT gives cloudGame. Nothing is sent when appInfoNative or its itemRefInfo is null.
     */
    private fun trackEvent(eventType: String) {
        val cardType = when (buttonType) {
            ButtonType.DOWNLOAD -> {
                "cloudGame_download"
            }

            ButtonType.UPDATE -> {
                "cloudGame_update"
            }

            else -> {
                "cloudGame"
            }
        }
        appInfoNative?.run {
            itemRefInfo?.let { refInfo ->
                refInfo.addLocalOneTrackParams("cloud_show_type", cardType)
                val params = HashMap<String, Any?>()
                params["item_type"] = "cloud_game"
                // Copies the card_position local param already held by the ref info.
                params["item_position"] = refInfo.getLocalOneTrackParam("card_position")
                params["content_show_type"] = "normal"

                OneTrackAnalyticUtils.trackEvent(
                    eventType,
                    params,
                    refInfo
                )
            }
        }
    }

    /**
     * Callers decide when the card counts as exposed; each call sends one more expose event, with
     * no guard against repeats.
     */
    fun showCloudGameView() {
        trackEvent("expose")
    }

}
