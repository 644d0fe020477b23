/*
 * Renders a search-result app card on top of AladdinAppView that swaps the normal download action
 * for a cloud-game button when the item is a cloud game. It also chooses among the brief text,
 * tags, notification and activity-article rows, and can add a cloud-game section inflated from a
 * ViewStub. onFinishInflate looks up the extra child views once. onBindData runs the parent bind
 * and then four steps in a fixed order, and later steps may hide tvNotification or activityContent
 * after earlier ones set them. Exposure analytics merge the parent's items with those of the
 * cloud-game section once it has been inflated.
 */
package com.xiaomi.appuniverse.common.component.search_aladdin_download_below

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.view.CloudGamePopManager
import com.xiaomi.appuniverse.business_ui.search.view.SearchCloudGameView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.downloadbutton.CloudGameBigButton
import com.xiaomi.appuniverse.common.component.search_app_top_ad.AladdinAppView
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextOrGone
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.cloudgame.CloudGameLaunchManager
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.UriUtils
import org.json.JSONObject

class AladdinAppDownloadBelowView(context: Context, attrs:AttributeSet?):AladdinAppView(context,attrs){

    private var displayNameContent:LinearLayout? = null
    private var activityContent:LinearLayout? = null
    private var activityArticleView:TextView? = null
    private var cloudGameBtn:CloudGameBigButton? = null
    private var searchCloudGameView: SearchCloudGameView? = null


    /**
     * Builds the click payload (app id, name, channel, package and an 80-sized icon URL) only when
     * the button is tapped, so it uses whatever appInfoNative is bound at that moment. The label
     * is replaced only when buttonText is non-null; otherwise the button keeps its previous text.
     */
    private fun bindCloudGameBtn() {
        cloudGameBtn?.visibility = VISIBLE
        val buttonText = appInfoNative.buttonText
        buttonText?.let {
            cloudGameBtn?.setBtnText(it)
        }
        cloudGameBtn?.setOnClickListener(View.OnClickListener {
            val appInfoJSON = JSONObject()
            appInfoJSON.put("appId", appInfoNative.appId)
            appInfoJSON.put("displayName", appInfoNative.displayName)
            appInfoJSON.put("appChannel", appInfoNative.apkChannel)
            appInfoJSON.put("packageName", appInfoNative.packageName)
            appInfoJSON.put(
                "appIconUrl",
                UriUtils.getImageUrl(
                    appInfoNative.thumbnail, appInfoNative.icon, -1, -1,
                    80
                )
            )
            val itemRefInfo = appInfoNative.itemRefInfo
            // button_word is derived from the packageName extra param stored in itemRefInfo, not
            // from appInfoNative.packageName, and it is added before the launch so the launch
            // receives it.
            itemRefInfo.addLocalOneTrackParams(
                "button_word",
                OneTrackAnalyticUtils.getButtonWord(itemRefInfo.getExtraParam("packageName"))
            )
            CloudGameLaunchManager.Instance.launchCloudGame(
                context,
                appInfoJSON,
                appInfoNative.itemRefInfo
            )
        })
    }

    /**
     * Notification wins over briefShow whenever it is non-null, even if it is an empty string,
     * because the elvis operator only tests for null.
     */
    private fun getBriefText(): String? {
        val notification = appInfoNative.notification
        return notification ?: appInfoNative.briefShow
    }


    private fun setActivityArticleData() {
        val uiConfig = appInfoNative.nativeItemUiConfig
        if (uiConfig?.showActivityInfo == true) {
            // The activity row needs showActivityInfo true and both a non-empty article and a
            // non-empty URL; when it shows, it also hides tvNotification.
            if (appInfoNative.externalActivityArticle?.isNotEmpty() == true && appInfoNative.externalActivityUrl?.isNotEmpty() ==true) {
                activityContent?.visibility = VISIBLE
                tvNotification.visibility = GONE
                activityArticleView?.text = appInfoNative.externalActivityArticle
            } else {
                activityContent?.visibility = GONE
            }
        } else {
            activityContent?.visibility = GONE
        }
        // Adds a bottom margin of about 10.18dp under the banner only when both the notification
        // and the activity row are GONE, otherwise 0. This reads tvNotification's visibility, so
        // it depends on setBriefAndTagData having run first.
        val layoutParams = bannerRecyclerView.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.let {
            it.bottomMargin = if (tvNotification.visibility == GONE && activityContent?.visibility == GONE) 10.181818f.dp2Px() else 0
        }
    }

    private fun setBriefAndTagData() {
        val uiConfig = appInfoNative.nativeItemUiConfig
        var margin = 0
        var contentTopMargin = 0
        // The "desc above" layout shows briefTv and hides the tags and the notification, with a
        // name-row top margin of about 10.91dp. The other layout shows the tags and the
        // notification and hides briefTv, with a 1.45dp content bottom margin and a 9.45dp top
        // margin.
        if (uiConfig?.isDescShowAbove == true) {
            appTagsView?.visibility = GONE
            briefTv?.visibility = View.VISIBLE
            tvNotification.visibility = GONE
            briefTv?.let { it.setTextOrGone(getBriefText()) }
            contentTopMargin = 10.909091f.dp2Px()
        } else {
            appTagsView?.visibility = View.VISIBLE
            tvNotification.visibility = View.VISIBLE
            briefTv?.visibility = GONE
            margin = 1.4545455f.dp2Px()
            contentTopMargin = 9.454545f.dp2Px()
        }
        // Both margins are written in every bind, so the values from a previous bind are always
        // overwritten.
        val contentLayoutParams = contentView.layoutParams as? ViewGroup.MarginLayoutParams
        contentLayoutParams?.let {
            it.bottomMargin = margin
        }
        val layoutParams = displayNameContent?.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.let {
            it.topMargin = contentTopMargin
        }
    }


    private fun setDisplayNameColor() {
        val uiConfig = appInfoNative.nativeItemUiConfig
        // The red mark takes priority over dark mode; for example, a red-marked item stays
        // color_ec2700 even when dark mode is on.
        val colorId: Int = if (uiConfig?.isTextMarkRed == true) {
            R.color.color_ec2700
        } else if (Client.isEnableDarkMode()) {
            R.color.color_CCCCCC
        } else {
            R.color.text_color_black_90
        }
        displayNameTv?.setTextColor(resources.getColor(colorId))
    }

    private fun setSearchCloudGame() {
        val cloudGameBean = appInfoNative.cloudGame
        if (cloudGameBean == null) {
            searchCloudGameView?.visibility = GONE
        } else {
            if (!cloudGameBean.checkValid()) {
                searchCloudGameView?.visibility = GONE
            } else {
                // The stub is inflated only on first use; afterwards the cached
                // searchCloudGameView is reused, because the stub is replaced in the hierarchy
                // once inflated.
                if (searchCloudGameView == null) {
                    val viewStub = findViewById<View>(R.id.view_cloud_game) as ViewStub
                    val view = viewStub.inflate()
                    searchCloudGameView = view as? SearchCloudGameView
                }
                // Copies this card's own visibility onto the section, then hides the notification
                // and the activity row, overriding what the earlier steps set.
                searchCloudGameView?.visibility = visibility
                tvNotification.visibility = GONE
                activityContent?.visibility = GONE
                // The bean is tagged as component "cloudGame" at position 0 and takes the host
                // card's componentType as relatedShowType, all before onBindItem.
                cloudGameBean.initComponentType("cloudGame")
                cloudGameBean.initPos(0)
                cloudGameBean.relatedShowType = appInfoNative.componentType
                searchCloudGameView?.let {
                    it.onBindItem(iNativeContext, cloudGameBean)
                }
            }
        }
    }

    /**
     * 云游戏下载按钮处理
     */
    override fun bindActionContainerData() {
        // Each branch sets both the action container and the cloud button's visibility, so state
        // left by a previous bind of the other kind is cleared. The bubble pop is anchored to
        // cloudGameBtn.
        if (appInfoNative.isCloudGame) {
            actionContainer.setVisibility(GONE)
            bindCloudGameBtn()
            CloudGamePopManager.getInstance().showCloudGamePop(context,iNativeContext,cloudGameBtn,appInfoNative.bubbleText)
        }else{
            actionContainer.setVisibility(VISIBLE)
            cloudGameBtn?.setVisibility(GONE)
            super.bindActionContainerData()
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams>? {
        // The section's items are appended only when it has been inflated and both lists are
        // non-null; if the parent returns null, null is returned and the section's items are
        // dropped.
        val paramsList = super.getExposeEventItems(isCompleteVisible)
        val iSimpleAnalyticInterface = searchCloudGameView
        if (iSimpleAnalyticInterface != null) {
            val modelParamsList = iSimpleAnalyticInterface.getExposeEventItems(isCompleteVisible)
            if (modelParamsList != null && paramsList != null) {
                paramsList.addAll(modelParamsList)
            }
        }
        return  paramsList
    }


    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The parent bind goes first so appInfoNative and the inherited views hold the new data.
        // The banner margin in setActivityArticleData is computed before setSearchCloudGame hides
        // the rows, so it reflects their state before that step.
        super.onBindData(iNativeContext, data, position)
        setDisplayNameColor()
        setBriefAndTagData()
        setActivityArticleData()
        setSearchCloudGame()

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // searchCloudGameView is not looked up here because it exists only after
        // setSearchCloudGame inflates its ViewStub.
        displayNameContent = findViewById(R.id.ll_display_name)
        activityContent = findViewById(R.id.ll_activity)
        activityArticleView = findViewById(R.id.tv_activity_Article)
        cloudGameBtn = findViewById(R.id.btn_cloud_game)

    }

}
