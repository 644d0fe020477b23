/*
 * Shows a cloud-game prompt for a search-result bean and launches the game when tapped. onBindData
 * works out a button type from the package name and the local app record. setViewData then takes
 * the label text from experiment content for the download or update types, and otherwise from the
 * bean's own text. The click listener builds a JSON launch payload from whatever bean the field
 * holds at tap time. onFinishInflate must run before binding; until it does, the two text views
 * are null and the safe calls skip the text updates.
 */
package com.xiaomi.appuniverse.ui.cloudgame.view

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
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
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

class VideoCloudGameView(context: Context?, attrs: AttributeSet?) :
    RelativeLayout(context, attrs, 0), IBindable, ISimpleAnalyticInterface {
    private var cloudGameTv: TextView? = null
    private var decTv: TextView? = null
    private var searchCloudGameBean: SearchCloudGameBean? = null

    /**
     * Only DOWNLOAD and UPDATE fetch experiment text; every other type leaves cloudGameContent
     * null. Each text falls back on its own, so experiment content with a null briefText but a set
     * buttonText shows the bean's briefShow next to the experiment button label.
     */
    private fun setViewData(data: SearchCloudGameBean, buttonType: CloudGameTypeUtil.ButtonType) {
        var cloudGameContent: CloudGameContent? = null
        when (buttonType) {
            CloudGameTypeUtil.ButtonType.DOWNLOAD -> cloudGameContent =
                ExperimentManager.getInstallCloudGameText()

            CloudGameTypeUtil.ButtonType.UPDATE -> cloudGameContent =
                ExperimentManager.getUpdateCloudGameText()

            else -> {
            }
        }
        decTv?.text = cloudGameContent?.briefText ?: data.briefShow
        cloudGameTv?.text = cloudGameContent?.buttonText ?: data.buttonText
    }

    /**
     * Defers to the interface's default exposure items; this view adds none of its own.
     */
    override fun getExposeEventItems(isExpose: Boolean): List<AnalyticParams>? {
        return super.getExposeEventItems(isExpose)
    }

    /**
     * Returns the most recently bound bean, or null before the first bind.
     */
    override fun getItemRefInfoInterface(): ItemRefInfoInterface? {
        return searchCloudGameBean
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The cast throws ClassCastException if any other BaseNativeBean subtype is bound to this
        // view.
        val searchCloudGameBean = data as SearchCloudGameBean
        this.searchCloudGameBean = searchCloudGameBean
        val packageName = searchCloudGameBean.packageName
        val buttonType: CloudGameTypeUtil.ButtonType
        if (packageName != null) {
            val byPackageName = AppInfo.getByPackageName(packageName)
            // A null package name and a null result from getButtonType both end at DEFAULT;
            // ban-play-while-downloading counts as false when no local AppInfo exists for the
            // package.
            buttonType =
                CloudGameTypeUtil.getButtonType(
                    packageName,
                    byPackageName != null && byPackageName.isBanPlayWhileDownload()
                ) ?: CloudGameTypeUtil.ButtonType.DEFAULT
        } else {
            buttonType = CloudGameTypeUtil.ButtonType.DEFAULT
        }
        setViewData(searchCloudGameBean, buttonType)
        // Each bind replaces the earlier listener. buttonType is captured from this bind and the
        // bean is read from the field, and the two stay in step because the field is only set
        // here, just before this listener is installed.
        setOnClickListener {
            // Reads the bean bound at click time, not the one captured at bind time
            this@VideoCloudGameView.searchCloudGameBean?.apply {
                val jsonObject = JSONObject()
                jsonObject.put("appId", appId)
                jsonObject.put("displayName", displayName)
                jsonObject.put("appChannel", apkChannel)
                jsonObject.put("packageName", this.packageName)
                jsonObject.put("appIconUrl", UriUtils.getImageUrl(thumbnail, icon, -1, -1, 80))
                jsonObject.put("startType", CloudGameTypeUtil.getStartType(buttonType))
                CloudGameLaunchManager.Instance.launchCloudGame(
                    iNativeContext.getUIContext(),
                    jsonObject,
                    this@VideoCloudGameView.searchCloudGameBean?.getItemRefInfo()
                )
            }
        }
    }

    /**
     * Looks up the text views that setViewData writes into.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        decTv = findViewById(R.id.tv_description)
        cloudGameTv = findViewById(R.id.tv_cloud_game)
    }
}
