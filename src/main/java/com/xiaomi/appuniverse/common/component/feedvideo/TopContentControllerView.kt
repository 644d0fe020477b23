/*
 * Shows the header labels over a feed video card: category and rank info, source, tag, location,
 * and a hot-tag row with a subscribe or download count. onFinishInflate looks up the child views
 * and attaches click tracking. onBindData stores the fragment context and app data, then bindData
 * hides every optional view and reveals only those whose VideoFeedInfo checks pass. startOrResume
 * reports expose events for whichever rank and hot views the last bind left visible, so it gives
 * meaningful results only after onBindData.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils

class TopContentControllerView : RelativeLayout {
    private var categoryNameTv: TextView? = null
    private var topTagView: View? = null
    private var videoSourceTv: TextView? = null
    private var videoTopCategoryView: View? = null
    private var videoTopView: View? = null
    private var videoTopTv: TextView? = null
    private var videoLocationView: View? = null
    private var videoLocationTv: TextView? = null
    private var topTagTv: TextView? = null
    private var tagCntTv: TextView? = null
    private var categoryBriefTv: TextView? = null

    var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    var appInfoNative: AppInfoNative? = null

    /**
     * Only the two-argument constructor exists, so this view is built by layout inflation rather
     * than in code.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @SuppressLint("SetTextI18n")
    private fun bindData() {
        // Resetting first means a rebind with different data never leaves labels from the earlier
        // data showing.
        hideAllView()

        if (appInfoNative != null) {
            appInfoNative?.videoInfo?.apply {
                handleVideoTopCategoryView(this)

                if (needShowSource()) {
                    videoSourceTv?.text = "来自：$source"
                    videoSourceTv?.visibility = View.VISIBLE
                }

                if (needShowTagInfo()) {
                    categoryBriefTv?.text = "#$tagInfo#"
                    categoryBriefTv?.visibility = View.VISIBLE
                }

                if (needShowLocationInfo()) {
                    videoLocationTv?.text = locationInfo
                    videoLocationView?.visibility = View.VISIBLE
                }

                if (needShowTopTag()) {
                    topTagTv?.text = gameNodeTypeText
                    // Subscribe apps show subscribeNumInfo as given. Other apps show the formatted
                    // download count followed by "次下载"; when downloadCount is null, only that
                    // suffix is shown.
                    tagCntTv?.text = if (appInfoNative?.appInfo?.isSubscribeApp == true)
                        appInfoNative?.subscribeNumInfo
                    else SpannableStringBuilder()
                        .append(appInfoNative?.downloadCount?.let { TextUtils.getDownloadNumberStringV2(it.toLong(), 1) } ?: "")
                        .append("次下载")
                    topTagView?.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun handleTopView(videoInfo: VideoFeedInfo) {
        if (videoInfo.needShowTopInfo()) {
            videoTopTv?.text = videoInfo.topInfo
            videoTopView?.visibility = View.VISIBLE
        }
    }

    private fun handleVideoTopCategoryView(videoInfo: VideoFeedInfo) {
        // Normal content always shows the category container. The category name appears only when
        // it is non-empty, and the top info only when needShowTopInfo passes. Any other type shows
        // the container only if top info is present, and it never shows the name.
        if (videoInfo.isNormalContentType()) {
            videoTopCategoryView?.visibility = View.VISIBLE
            if (appInfoNative?.level2CategoryNameV2?.isNotEmpty() == true) {
                categoryNameTv?.text = appInfoNative?.level2CategoryNameV2
                categoryNameTv?.visibility = View.VISIBLE
            }
            handleTopView(videoInfo)
        } else if (videoInfo.needShowTopInfo()) {
            videoTopCategoryView?.visibility = View.VISIBLE
            handleTopView(videoInfo)
        }
    }

    /**
     * Only containers and standalone labels are hidden. Inner text views such as videoTopTv and
     * videoLocationTv stay hidden with their parent. categoryNameTv is reset on its own because
     * the container can be visible without it.
     */
    private fun hideAllView() {
        videoSourceTv?.visibility = View.GONE
        videoTopCategoryView?.visibility = View.GONE
        videoTopView?.visibility = View.GONE
        videoLocationView?.visibility = View.GONE
        categoryNameTv?.visibility = View.GONE
        categoryBriefTv?.visibility = View.GONE
        topTagView?.visibility = View.GONE
    }

    fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, appInfoNative: AppInfoNative) {
        this.iNativeContext = iNativeContext
        this.appInfoNative = appInfoNative
        bindData()
    }

    /**
     * findViewById returns null for an id missing from the inflated layout; the ?. calls elsewhere
     * then skip that view without failing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        videoSourceTv = findViewById(R.id.video_source)
        videoTopCategoryView = findViewById(R.id.video_top_category_view)
        videoTopView = findViewById(R.id.video_top_view)
        videoTopTv = findViewById(R.id.video_top_text)
        categoryBriefTv = findViewById(R.id.category_brief)
        videoLocationView = findViewById(R.id.video_location)
        videoLocationTv = findViewById(R.id.video_location_text)
        categoryNameTv = findViewById(R.id.category_name)
        topTagView = findViewById(R.id.top_tag_layout)
        topTagTv = findViewById(R.id.top_tag)
        tagCntTv = findViewById(R.id.top_tag_text)

        initEvent()
    }

    private fun initEvent() {
        // The listeners read appInfoNative when the click happens, so they always report against
        // the most recently bound item.
        topTagView?.setOnClickListener { trackEvent("hot", "action_button", "click") }
        videoTopCategoryView?.setOnClickListener { trackEvent("rank", "action_button", "click") }
    }

    /**
     * Only "expose" and "click" reach OneTrackAnalyticUtils; any other event string is ignored.
     * Nothing is sent when appInfoNative or its itemRefInfo is null, because the whole call sits
     * inside ?.apply.
     */
    private fun trackEvent(itemName: String, itemType: String, trackEvent: String) {
        val trackMap = HashMap<String, Any?>()
        trackMap["item_type"] = itemType
        trackMap["item_name"] = itemName
        appInfoNative?.itemRefInfo?.apply {
            when (trackEvent) {
                "expose" -> OneTrackAnalyticUtils.trackEvent(
                    "expose",
                    trackMap,
                    this
                )

                "click" -> OneTrackAnalyticUtils.trackEvent(
                    "click",
                    trackMap,
                    this
                )
            }
        }
    }

    /**
     * The rank and hot names match those sent by the click listeners, so expose and click events
     * for the same view share one item_name.
     */
    fun startOrResume() {
        if (topTagView?.visibility == VISIBLE) {
            trackEvent("hot", "action_button", "expose")
        }

        if (videoTopCategoryView?.visibility == VISIBLE) {
            trackEvent("rank", "action_button", "expose")
        }
    }
}
