/*
 * Shows a cloud-game entry with a description and a button label, and launches the game in the
 * cloud when the view is tapped. At bind time the bean's package name decides a button type. That
 * type picks the texts in setViewData and the start type sent at launch. The bean is kept so
 * analytics can read its reference info.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.CloudGameContent
import com.xiaomi.appuniverse.common.analytics.onetrack.ExperimentManager
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.SearchCloudGameBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameLaunchManager
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameTypeUtil.ButtonType
import com.xiaomi.appuniverse.util.UriUtils

import org.json.JSONObject

/**
 * @className SearchCloudGameView
 */
class SearchCloudGameView @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs, 0), IBindable, ISimpleAnalyticInterface {
    /**
     * Both text views are looked up in onFinishInflate; if the layout lacks one, setting its text
     * is skipped.
     */
    private var decTv : TextView? = null
    private var cloudGameTv : TextView? = null
    private var searchCloudGameBean: SearchCloudGameBean? =null

    override fun getItemRefInfoInterface(): ItemRefInfoInterface? {
        return searchCloudGameBean
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        decTv = findViewById(R.id.tv_description)
        cloudGameTv = findViewById(R.id.tv_cloud_game)
    }

    /**
     * Experiment texts are used only for download and update buttons. Each field falls back to the
     * bean's own text on its own when missing, and any other button type always uses the bean's
     * texts.
     */
    private fun setViewData(data: SearchCloudGameBean, buttonType: ButtonType) {
        val cloudGameContent: CloudGameContent? = when (buttonType) {
            ButtonType.DOWNLOAD -> {
                ExperimentManager.getInstallCloudGameText()
            }
            ButtonType.UPDATE -> {
                ExperimentManager.getUpdateCloudGameText()
            }
            else -> {
                null
            }
        }
        decTv?.text = cloudGameContent?.briefText ?: data.briefShow
        cloudGameTv?.text = cloudGameContent?.buttonText ?: data.buttonText
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The cast throws when the bean is of another type.
        searchCloudGameBean = data as SearchCloudGameBean
        val packageName = searchCloudGameBean!!.packageName
        // The button type is DEFAULT when there is no package name or the utility returns no type.
        // The flag passed to the utility is true only for a locally known app that bans play while
        // downloading; an unknown package counts as false.
        val buttonType =
            if (packageName != null) {
                val appInfo = AppInfo.getByPackageName(packageName)
                CloudGameTypeUtil.getButtonType(
                    packageName, appInfo != null && appInfo.isBanPlayWhileDownload
                ) ?: ButtonType.DEFAULT
            } else {
                ButtonType.DEFAULT
            }
        setViewData(data, buttonType)
        // Replaces the listener on each bind. It keeps this bind's button type, so a later change
        // in download state reaches the launch start type only after the next bind.
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                searchCloudGameBean?.let {
                    // Builds the launch payload from the bean's id, name, channel, package and
                    // icon URL, plus the start type derived from the button type.
                    val appInfo = JSONObject()
                    appInfo.put("appId", it.appId)
                    appInfo.put("displayName", it.displayName)
                    appInfo.put("appChannel", it.apkChannel)
                    appInfo.put("packageName", it.packageName)
                    appInfo.put("appIconUrl",
                        UriUtils.getImageUrl(it.thumbnail, it.icon, -1, -1, 80)
                    )
                    appInfo.put("startType", CloudGameTypeUtil.getStartType(buttonType))
                    // Passes the fragment's UI context and the bean's reference info along with
                    // the payload.
                    CloudGameLaunchManager.Instance.launchCloudGame(
                        iNativeContext.uiContext,
                        appInfo,
                        searchCloudGameBean?.itemRefInfo
                    )
                }
            }
        })
    }
}
