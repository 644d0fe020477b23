/*
 * Shows the end-of-list card that invites the user to view more of a short play in its mini app.
 * Binding stores the item and sets a click handler that opens the mini app and records a click.
 * The jump, the click event and the exposure item all get the same map from getOneTrackParams, so
 * their fields match. Exposure is reported only when the card is fully visible.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

class LoadMoreEndView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs),IBindable, IAnalyticInterface {

    private var viewMoreTv: TextView? = null
    /**
     * Stays null until the first bind, and while it is null getExposeEventItems returns an empty
     * list.
     */
    private var appInfoNative: AppInfoNative? = null

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Throws if the bound bean is not an AppInfoNative.
        appInfoNative = data as AppInfoNative
        viewMoreTv?.text = AppGlobals.getContext()
            .getString(R.string.view_more_short_play, appInfoNative?.playletInfo?.minaAppName)
        viewMoreTv?.setOnClickListener {
            // Read when the click happens, not at bind time, and a null item counts as false.
            val containWebTopic = appInfoNative?.isRefInfoInitialized() ?: false
            appInfoNative?.playletInfo?.let {
                JumpUtils.openMinaApp(context, iNativeContext, appInfoNative?.refInfo ,
                    it, containWebTopic, getOneTrackParams())
            }
            trackClickEvent()
        }
    }

    /**
     * Returns an empty map when there is no playlet info. Otherwise the tag joins the id and
     * playlet name, so id 7 and "Rain" give "7_Rain".
     */
    private fun getOneTrackParams(): HashMap<String, Any?> {
        return HashMap<String, Any?>().apply {
            appInfoNative?.playletInfo?.let {
                put("item_name", it.minaAppName)
                put("content_show_type", "collection")
                put("show_type", appInfoNative?.showType)
                put("collection_tag", "${it.id}_${it.playletName}")
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        viewMoreTv = findViewById(R.id.view_more)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val params = mutableListOf<AnalyticParams>()
        // Both the caller's flag and the view's own visibility check must pass, so a partly
        // visible card reports nothing.
        if (!isCompleteVisible || !UIUtils.isViewCompleteVisible(this)) {
            return params
        }
        appInfoNative?.let {
            val refInfo = it.itemRefInfo ?: return@let
            // Merges the click-time fields into the reference info before the exposure params are
            // built from it.
            refInfo.addLocalOneTrackParams(getOneTrackParams())
            NativeAnalyticUtils.createItemParams(refInfo, false, true)?.run {
                params.add(this)
            }
        }
        return params
    }

    private fun trackClickEvent() {
        appInfoNative?.itemRefInfo?.let {
            OneTrackAnalyticUtils.trackEvent("click", getOneTrackParams(), it)
        }
    }
}
