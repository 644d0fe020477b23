/*
 * Shows a labelled set of up to three app rows, each inflated from its own stub the first time the
 * bound list reaches that slot. onBindData binds the label, stores the filtered apps and, for each
 * slot, either shows, restyles and binds a row or hides it. The download-button clicks and
 * getExposeEventItems read the stored list later, so both depend on the latest bind. In dark mode
 * the container and every download button get the dark card background.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.SharedElementAnimatorHelper
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.JSONParser

import org.json.JSONObject

/**
 * 应用集合组件
 */
class GameListAppSetView(context: Context?, attributeSet: AttributeSet?) :
    LinearLayout(context, attributeSet), IBindable, IAnalyticInterface {

    private var listAppsData: ListAppsData? = null
    /**
     * Assigned on each bind. The click listeners and exposure reporting read it when they are
     * called, so they follow the most recently bound list.
     */
    private lateinit var listApp: List<AppInfoNative>
    private val childIds = arrayOf(R.id.app1, R.id.app2, R.id.app3)
    /**
     * Parallel to childIds. A slot stays null until the bound list first has an app at that index;
     * after that the stub is gone and the inflated row is kept.
     */
    private val childViews = arrayOfNulls<FeaturedListAppItemView>(3)
    private lateinit var labelView: CommonLabelView
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    override fun onFinishInflate() {
        super.onFinishInflate()
        labelView = findViewById(R.id.label)
        if (Client.isEnableDarkMode()) {
            findViewById<View>(R.id.apps_container)
                .setBackgroundColor(resources.getColor(R.color.featured_card_view_dark_background))
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        this.iNativeContext = iNativeContext
        listAppsData = data as ListAppsData
        labelView.onBindItem(iNativeContext, listAppsData!!.commonLabelData)
        // The filtered list is non-null asserted, so a bean that has none throws here.
        listApp = listAppsData!!.getFilteredApps()!!
        // For two apps, slots 0 and 1 are shown and bound with positions 0 and 1. Slot 2 is hidden
        // if it was ever inflated, or otherwise stays an uninflated stub.
        for (i in childViews.indices) {
            var itemView = childViews[i]
            if (i < listApp.size) { //有可用项
                if (null == itemView) { //先初始化
                    val stubView = findViewById<ViewStub>(childIds[i])
                    itemView = stubView.inflate() as FeaturedListAppItemView
                    childViews[i] = itemView
                }
                itemView.visibility = VISIBLE
                adjustAppItemView(itemView, i)
                val app = listApp[i]
                app.initPos(i)
                app.initRefInfo(iNativeContext, i.toLong())
                itemView.onBindItem(iNativeContext, app, i)
            } else {
                itemView?.visibility = GONE
            }
        }
    }

    private fun adjustAppItemView(itemView: FeaturedListAppItemView, index: Int) {
        val downloadButton = itemView.findViewById<View>(R.id.button)
        val horizontalPadding = dp2Px(18.9f)
        val verticalPadding = dp2Px(9.45f)
        downloadButton.setPadding(
            horizontalPadding, verticalPadding,
            horizontalPadding, verticalPadding
        )
        // The listener is replaced on every bind and looks up listApp[index] only when clicked. It
        // passes the app as JSON, its item ref, its download ref and a shared element built from
        // the row.
        downloadButton.setOnClickListener {
            JumpUtils.dealWithBannerJumps(

                iNativeContext,
                JSONObject(JSONParser.get().objectToJSON(listApp[index])),
                listApp[index].itemRefInfo, listApp[index].getDownloadRefInfo(iNativeContext).downloadRef,
                SharedElementAnimatorHelper.generateSharedElementIfSupport(itemView)
            )
        }
        val darkModeColor = downloadButton.resources.getColor(R.color.featured_card_view_dark_background)
        if (Client.isEnableDarkMode()) {
            downloadButton.setBackgroundColor(darkModeColor)
            itemView.setCatchTouchEvent(false)
        }
    }

    /**
     * Collects item params only for rows within the current list that UIUtils reports as fully on
     * screen. Rows for which createItemParams returns null are skipped. Calling this before any
     * bind throws because listApp is not yet initialized.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val items = mutableListOf<AnalyticParams>()
        for (i in childViews.indices) {
            if (i < listApp.size) {
                if (UIUtils.isViewCompleteVisible(childViews[i]!!)) {
                    val params = NativeAnalyticUtils.createItemParams(
                        listApp[i].itemRefInfo
                    )
                    if (null != params) {
                        items.add(params)
                    }
                }
            }
        }
        return items
    }
}
