/*
 * An empty-state view shown when an app cannot be found. bindData sets an image chosen for light
 * or dark mode and wires a button. The button opens MarketTabActivity, finishes the current
 * activity, and then sends click analytics to two trackers, both built from the same refInfo. Each
 * tracker is skipped when its parameter builder returns null.
 */
package com.xiaomi.appuniverse.business_ui.directmail

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.util.DarkUtils

class AppNotExistView(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        LayoutInflater.from(context).inflate(
            R.layout.view_app_not_exist, this
        )
    }

    fun bindData(activity: BaseActivity, refInfo: RefInfo, analyticsParams: AnalyticParams) {
        // DarkUtils picks between the light and dark drawables, so the image matches the current
        // theme when bindData runs.
        findViewById<ImageView>(R.id.ivAppNotExist).setImageResource(
            DarkUtils.adaptDarkRes(
                R.drawable.icon_empty_detail,
                R.drawable.icon_empty_detail_dark
            )
        )

        // Navigation happens before tracking. The analytics calls still run after finish() because
        // finish only schedules the activity's teardown.
        findViewById<Button>(R.id.btnViewMoreApps).setOnClickListener {
            val intent = Intent()
            intent.setClass(activity, MarketTabActivity::class.java)
            // FLAG_ACTIVITY_FORWARD_RESULT hands the current activity's result target to the new
            // activity, so a caller waiting for a result gets it from there.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
            activity.startActivity(intent)
            activity.finish()

            // If no parameter map can be built from refInfo, this tracking event is skipped
            // entirely.
            val nativeAnalyticMap = NativeAnalyticUtils.createItemParams(refInfo)
            nativeAnalyticMap?.run {
                // The item name is the button's current label, so a localized or changed label
                // changes the logged value.
                add("item_name", findViewById<Button>(R.id.btnViewMoreApps).text)
                add("clickType", "app_unrecorded")
                NativeAnalyticUtils.trackNativeAdClickEvent(analyticsParams, this)
            }
            // This second tracker is independent of the first, and a null map skips only this
            // event.
            val oneTrackMap = OneTrackAnalyticUtils.createOneTrackParams(refInfo)
            oneTrackMap?.run {
                put("show_type", "app_unrecorded")
                put("item_type", "button")
                put("item_name", findViewById<Button>(R.id.btnViewMoreApps).text)
                OneTrackAnalyticUtils.trackEvent("click", this)
            }
        }
    }
}
