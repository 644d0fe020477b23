/*
 * Shows a game node's description on the shared content card, loads no icon of its own, and
 * reports card clicks as operation-button events.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.ui.BaseFragment

class GameNodeContentView(context: Context, attrs: AttributeSet?) :
    BaseContentView(context, attrs) {

    /**
     * Found in onFinishInflate; while it is null, the safe call skips setting the text.
     */
    private var gameNodeDescTv: TextView? = null

    @SuppressLint("SetTextI18n")
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: AppInfoNative) {
        // The base binding runs first, then the description is read from appInfoNative rather than
        // from data.
        super.onBindData(iNativeContext, data)
        gameNodeDescTv?.text = appInfoNative?.gameNodeDesc
    }

    override fun getAppIconSize(): Int {
        return 0
    }

    override fun getAppIconRadius(): Int {
        return 0
    }

    /**
     * Empty, like the zero size and radius above, so this card never loads an icon.
     */
    override fun loadIcon(appInfo: AppInfo?) {

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        gameNodeDescTv = findViewById(R.id.tv_game_node_desc)
    }

    override fun trackContentClick() {
        // No click event is sent when the item has no reference info.
        val refInfo = appInfoNative?.itemRefInfo ?: return
        val oneTrackParams = HashMap<String, Any?>().apply {
            put("click_area", "operation_button")
        }
        OneTrackAnalyticUtils.trackEvent("click", oneTrackParams, refInfo)
    }

}
