/*
 * Binds one topic card in the today feed: it sizes the card image to the activity width and loads
 * it, and gives the whole card a scale-up touch listener that opens the topic page. An install
 * widget shows the topic's first app when there is one. bindTo drives all of this on each bind and
 * sets the image's layout size before the load starts. Clicks go through startTopicDetail, which
 * builds the launch intent, picks the launch animation and reports the click. Exposure is tracked
 * on every bind with the shown app's id, or -1 when no app is shown.
 */
package com.xiaomi.appuniverse.ui.today.holder

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.JoinActivity
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder
import com.xiaomi.appuniverse.ui.today.TodayAnalytics
import com.xiaomi.appuniverse.ui.today.TodayInstallAppView
import com.xiaomi.appuniverse.ui.today.beans.TodayAppData
import com.xiaomi.appuniverse.ui.today.beans.TopicCardTodayDataBean
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.OnScaleUpClickListener
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.animTouchScaleUp
import com.xiaomi.appuniverse.widget.MarketImageView

class TodayTopicCardHolder(itemView: View) :
    BaseItemViewHolder(itemView) {

    private val imageView: MarketImageView = itemView.findViewById(R.id.topic_card_image_view)
    private val installAppView: TodayInstallAppView = itemView.findViewById(R.id.today_app_info_view)

    /**
     * Sizes the image to span the activity width minus the padding on both sides, keeping the
     * bean's aspect ratio. The context must be an Activity, because the cast throws otherwise. For
     * example, a width of 1080 and padding of 48 give 984, and a 1200x600 image then gives a ratio
     * of 0.82 and a height of 492.
     */
    private fun adjustImageViewSize(context: Context, imageWidth: Int, imageHeight: Int) {
        val activityWidth = UIUtils.getActivityWidthByContext(context as Activity)
        val padding = context.resources.getDimension(R.dimen.today_recycle_item_padding)
        val validWidth = (activityWidth - 2 * padding).toInt()
        val validHeight: Int
        // A zero width or height carries no ratio, so the image falls back to a square of
        // validWidth. Checking the width also keeps the division from running with a zero divisor.
        if (imageWidth != 0 && imageHeight != 0) {
            val ratio = 1f * validWidth / imageWidth
            validHeight = (imageHeight * ratio).toInt()
        } else {
            validHeight = validWidth
        }
        // Writing the params back through the setter makes the view take the new size.
        val params = imageView.layoutParams
        params.width = validWidth
        params.height = validHeight
        imageView.layoutParams = params
    }

    fun bindTo(
        uiContext: UIContext<BaseActivity>,
        bean: TopicCardTodayDataBean,
        position: Int
    ) {
        // The host and the relative image path are joined directly, with no separator added
        // between them.
        val url = bean.dataHost + bean.imageUrl
        adjustImageViewSize(uiContext.context(), bean.width, bean.height)
        GlideUtil.load(
            uiContext.context(),
            imageView,
            url,
            R.color.default_image_bg_color,
            R.color.default_image_bg_color
        )
        // This uses the Float overload, so 12 is read as dp and converted to pixels.
        // setOnTouchListener replaces the listener left by any earlier bind of this recycled
        // holder. The click passes its scale-up Bundle, which may be null, on to startTopicDetail.
        this.itemView.animTouchScaleUp(12f, -1) { v: View?, scaleUpBundle: Bundle? ->
            startTopicDetail(
                uiContext,
                bean,
                position,
                scaleUpBundle
            )
        }

        // Stays -1 when the topic has no app, and that value is what exposure tracking receives.
        var appId = -1

        val appList = bean.listApp
        if (appList != null && appList.size > 0) {

            // 显示安装按钮
            installAppView.visibility = View.VISIBLE
            installAppView.setTrackExposureAndClick(true)

            // 只支持展示一个安装组件
            val appData = appList[0]
            installAppView.rebind(
                bean, TodayAppData(
                    uiContext, appData, "nativePageToday", bean, position
                )
            )
            appId = appData.appId
        } else {
            // Hidden explicitly so a recycled holder does not keep showing the previous card's
            // app.
            installAppView.visibility = View.GONE
        }

        TodayAnalytics.trackExposureEvent(uiContext, position, bean, appId)
    }

    private fun getTopicUrl(uiContext: UIContext<*>, bean: TopicCardTodayDataBean): String {
        return ""
    }

    /**
     * Opens the topic page through a web intent and tracks the click. This happens only when the
     * context is a BaseActivity and an intent can be built from the topic address. Otherwise
     * nothing is launched and no click is recorded.
     */
    private fun startTopicDetail(
        uiContext: UIContext<BaseActivity>,
        bean: TopicCardTodayDataBean,
        position: Int,
        scaleUpBundle: Bundle?
    ) {
        if (uiContext.context() !is BaseActivity) {
            return
        }

        val activity = uiContext.context()
        val topicUrl = getTopicUrl(uiContext, bean)
        val intent = MarketUtils.parseUrlIntoIntentForWeb(activity, topicUrl.trim())
        if (intent != null) {
            intent.putExtra(
                "extra_query_params",
                TodayAnalytics.getExtraParams(bean, "nativeToday", "nativeToday").toString()
            )

            val title: String? = bean.title
            // The title also serves as the starting-window label. An empty title leaves both
            // extras unset.
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title)
                intent.putExtra(":miui:starting_window_label", title)
            }
            intent.putExtra("showLoading", false)
            intent.putExtra("ignoreDefaultIntentFlag", false)
            intent.putExtra("ref", activity.getPageRef())
            intent.putExtra("refPosition", 0)
            intent.putExtra("post_enter_anim", R.anim.stay)
            intent.putExtra("post_exit_anim", R.anim.dialog_scale_down)
            // Tells the target whether it was started with scale-up options, matching the branch
            // taken below.
            intent.putExtra("start_by_scale_up_anim", scaleUpBundle != null)

            JoinActivity.tryUpdateIntentForInner(intent)
            // With a scale-up Bundle, that Bundle is passed as the launch options. Without one,
            // the fixed dialog_scale_up and stay animations are used instead.
            if (scaleUpBundle != null) {
                activity.startActivity(intent, scaleUpBundle)
            } else {
                MarketUtils.startActivityWithAnim(activity, intent, R.anim.dialog_scale_up, R.anim.stay)
            }
            TodayAnalytics.trackItemClickEvent(uiContext, bean, position)
        }
    }
}
