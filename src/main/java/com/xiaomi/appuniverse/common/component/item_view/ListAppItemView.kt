/*
 * Renders one app row in a vertical list, fitting icon size and corner radius to the item's
 * componentType and restyling the name, tags and brief text from the bound app data. onBindData
 * runs the base binding first. It then resizes the icon and applies precise-match and
 * forbidden-download styling in that order, so the forbidden case can hide what the match case
 * showed. Last, it binds an optional cloud game block, which is inflated lazily from a ViewStub
 * and kept in a field. Its exposure events, together with those of the suggestion helper, are
 * merged into the row's own.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.view.ViewStub
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.SearchAppTagsView
import com.xiaomi.appuniverse.business_ui.search.view.CloudGamePopManager
import com.xiaomi.appuniverse.business_ui.search.view.SearchCloudGameView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.app_suggest_view.AppSuggestViewHelper
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.getForbidDownloadContent
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setTextContent
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils

@SuppressLint("ViewConstructor")
open class ListAppItemView(context: Context, attrs: AttributeSet?) : BaseVerticalItemView(context, attrs) {
    private var appTagsView: SearchAppTagsView? = null

    var appSuggestViewHelper: AppSuggestViewHelper? = null
    private var searchCloudGameView: SearchCloudGameView? = null

    /**
     * Maps componentType to a pixel size: 72.73dp for onePageScreen, 43.64dp for searchTopAdApp
     * and 54.55dp for any other type.
     */
    override fun getAppIconSize(): Int {
        return when (appInfoNative.componentType) {
            "onePageScreen" -> 72.73f.dp2Px()
            "searchTopAdApp" -> 43.64f.dp2Px()
            else -> 54.55f.dp2Px()
        }
    }

    /**
     * The radius follows the same three cases as the icon size, and each is about 0.225 of its
     * matching size, e.g. 12.36 / 54.55.
     */
    override fun getAppIconRadius(): Int {
        return when (appInfoNative.componentType) {
            "onePageScreen" -> 16.363636f.dp2Px()
            "searchTopAdApp" -> 9.818182f.dp2Px()
            else -> 12.363636f.dp2Px()
        }
    }

    /**
     * Forces the icon view to a square of appIconSize pixels; assigning layoutParams back is what
     * makes the view lay out again with the new size.
     */
    private fun adjustIconSize() {
        val lp = appIconIv.layoutParams
        lp.width = appIconSize
        lp.height = lp.width
        appIconIv.layoutParams = lp
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The suggestion helper and the tags view are created or looked up once here, after the
        // children exist, and reused across later binds.
        appSuggestViewHelper = AppSuggestViewHelper(this)
        appTagsView = findViewById(R.id.tv_app_tags)
    }

    protected override fun dispatchDraw(canvas: Canvas?) {
        // The triangle is drawn after the children so it appears over them, and it is skipped when
        // no canvas is given.
        super.dispatchDraw(canvas)
        if (null != canvas) {
            appSuggestViewHelper?.drawTriangle(canvas)
        }
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        // Runs after super so that appInfoNative, and with it appIconSize, reflects the newly
        // bound item.
        adjustIconSize()

        if (appInfoNative.preciseMatch) {
            // 突出显示App名称
            displayNameTv?.setTextColor(DarkUtils.adaptDarkRes(
                    resources.getColor(R.color.color_ec2700),
                    resources.getColor(R.color.color_F05233)))
            // 显示App标签
            appTagsView?.visibility = View.VISIBLE
            appTagsView?.displayAppTags(appInfoNative.appTags)
            // 不展示简介
            briefTv?.visibility = View.GONE
        } else {
            displayNameTv?.setTextColor(DarkUtils.adaptDarkRes(
                    resources.getColor(R.color.color_E6000000),
                    resources.getColor(R.color.color_CCCCCC)))
            // Only the tags are hidden here; the brief keeps whatever visibility the base binding
            // gave it.
            appTagsView?.visibility = View.GONE
        }

        // Checked after the match branch, so a forbidden-download item hides tags and brief even
        // when it is a precise match, and shows the forbidden text in the extra info line.
        if (appInfoNative.isShowForbidDownloadDesc) {
            extraInfoTv?.setTextContent(appInfoNative.getForbidDownloadContent())
            briefTv?.visibility = View.GONE
            appTagsView?.visibility = View.GONE
        }

        if (appInfoNative.isQuickApp) {
            // For quick apps this replaces the action container's click listener, so a tap opens
            // the app through JumpUtils.openMinaApp.
            actionContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    JumpUtils.openMinaApp(context, iNativeContext, appInfoNative, true)
                }
            })
        }

        bindCloudGameData(iNativeContext)
        setNodeTag()
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        // Base exposure items are handed to the suggestion helper, which builds the returned list.
        // Cloud game items are appended only when both lists exist, and a null list from the
        // helper makes the whole result null.
        val result = super.getExposeEventItems(isCompleteVisible)?.toMutableList()
        val appSuggestParams = appSuggestViewHelper?.getExposeEventItems(isCompleteVisible, result)
        val cloudGameParams = searchCloudGameView?.getExposeEventItems(isCompleteVisible)
        if (cloudGameParams != null && appSuggestParams != null) {
            appSuggestParams.addAll(cloudGameParams)
        }
        return appSuggestParams
    }

    private fun bindCloudGameData(iNativeContext: INativeFragmentContext<BaseFragment>) {
        if (appInfoNative.isCloudGame) {
            // The bubble pop is anchored to the action container and shown whenever the item is
            // flagged as a cloud game, whether or not the cloud game bean below is valid.
            CloudGamePopManager.getInstance().showCloudGamePop(context,
                iNativeContext, actionContainer, appInfoNative.bubbleText, false)
        }
        val cloudGameBean = appInfoNative.cloudGame
        // A missing or invalid bean hides a cloud game view that is already inflated, so a reused
        // row does not keep showing earlier content.
        if (cloudGameBean == null || !cloudGameBean.checkValid()) {
            searchCloudGameView?.visibility = View.GONE
            return
        }

        // The first valid bind inflates the ViewStub; later binds reuse the stored view instead of
        // looking the stub up again.
        if (searchCloudGameView == null) {
            val stub = findViewById<View>(R.id.view_cloud_game)
            val view = (stub as ViewStub).inflate()
            searchCloudGameView = view as? SearchCloudGameView
        }
        // Copies this row's own visibility onto the cloud game view.
        searchCloudGameView?.visibility = visibility
        // Before binding, the bean is tagged as a cloudGame component at position 0 and records
        // the host row's componentType.
        cloudGameBean.initComponentType("cloudGame")
        cloudGameBean.initPos(0)
        cloudGameBean.relatedShowType = appInfoNative.componentType
        searchCloudGameView?.onBindItem(iNativeContext, cloudGameBean)
    }

    companion object {
        private const val TAG = "ListAppItemView"
    }
}
