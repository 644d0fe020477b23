/*
 * Binds a live-stream feed card: anchor avatar, platform and name, a jump label and two animated
 * live GIF icons. After inflation it looks up its views, starts the GIF loads and attaches click
 * handlers that only send analytics events. onBindData then fills the texts from the inherited
 * appInfoNative. It also sets the jump action on jumpTv according to Client.useSelfDownload().
 * Analytics and navigation both read the same appInfoNative, so they reflect the most recently
 * bound item.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.JumpMarketDpUtil

import java.util.HashMap

import org.json.JSONObject

class ZBGLiveFeed : BaseLiveFeedView, ICompatViewContext {
    /**
     * The GIF loads use this context rather than the view's own, so Glide ties those requests to
     * it.
     */
    private val activityContext: Context = getActivityContext(context, 0, 2)

    private var liveAvatar: ImageView? = null
    private var anchorPlatformTv: TextView? = null
    private var anchorNameTv: TextView? = null
    private var jumpTv: TextView? = null
    private var liveSubscribe: ImageView? = null
    private var liveIcon: ImageView? = null
    private var liveInfoLayout: RelativeLayout? = null
    private var liveDetailEntrance: LinearLayout? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * initView must run first; the GIF loading and click wiring use the views it finds and would
     * silently skip null views otherwise.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        loadLiveGifIcon()
        initEvent()
    }

    private fun initView() {
        liveAvatar = findViewById(R.id.live_avatar)
        anchorPlatformTv = findViewById(R.id.anchor_platform_text)
        anchorNameTv = findViewById(R.id.anchor_name_text)
        jumpTv = findViewById(R.id.jump_text)
        liveSubscribe = findViewById(R.id.live_subscribe)
        liveIcon = findViewById(R.id.live_icon)
        liveInfoLayout = findViewById(R.id.live_info_layout)
        liveDetailEntrance = findViewById(R.id.live_detail_entrance)
    }

    private fun initEvent() {
        // These two areas only report a click event with their item name; they do not navigate.
        liveInfoLayout?.setOnClickListener {
            trackEvent("anchor_name", "action_button", "click")
        }

        liveDetailEntrance?.setOnClickListener {
            trackEvent("live_inlet", "action_button", "click")
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        super.onBindData(iNativeContext, data, position)
        // Called after super.onBindData so appInfoNative already holds the new item.
        loadLiveAvatar()
        // 主播所属平台
        anchorPlatformTv?.text = appInfoNative.videoInfo?.anchorPlatform
        // 主播名称
        anchorNameTv?.text = appInfoNative.videoInfo?.anchorName
        // 跳转的平台
        jumpTv?.text = "直达${appInfoNative.videoInfo?.anchorPlatform}直播间"
        // 自主下载则跳转详情，否则跳转应用市场
        if (Client.useSelfDownload()) {
            jumpTv?.setOnClickListener {
                jumpDetail()
            }
        } else {
            val appInfo = appInfoNative.appInfo
            if (appInfo != null) {
                jumpTv?.setOnClickListener {
                    JumpMarketDpUtil.handleOpenMarketDp(appInfo, 3)
                }
            }
        }
    }

    /**
     * 按Banner跳转规则跳转到详情
     */
    private fun jumpDetail() {
        // Serializes the whole bound bean and passes it as JSON with its refInfo. A null JSON
        // result or a missing iNativeContext means nothing happens on click.
        val json = JSONParser.get().objectToJSON(appInfoNative)
        if (json != null) {
            iNativeContext?.let {
                JumpUtils.dealWithBannerJumps(
                    it,
                    JSONObject(json),
                    appInfoNative.refInfo,
                    null,
                    null,
                    false,
                    false,
                    false
                )
            }
        }
    }

    // 加载主播头像
    private fun loadLiveAvatar() {
        // A null or empty avatar URL shows the default icon directly. Otherwise the same icon is
        // both the placeholder while loading and the fallback on error.
        if (appInfoNative.videoInfo?.anchorAvatar.isNullOrEmpty()) {
            liveAvatar?.setImageResource(R.drawable.mine_default_icon)
        } else {
            GlideUtil.load(
                context, liveAvatar, appInfoNative.videoInfo?.anchorAvatar, RequestOptions()
                    .placeholder(R.drawable.mine_default_icon)
                    .error(R.drawable.mine_default_icon)
            )
        }
    }

    // 加载直播图标gif动画
    private fun loadLiveGifIcon() {
        //小直播icon
        liveSubscribe?.run {
            // Both icons load once at inflation, not per bind, so they stay the same across
            // rebinding.
            Glide.with(activityContext).asGif().load(R.drawable.small_live_icon)
                .into(this)
        }

        liveIcon?.run {
            Glide.with(activityContext).asGif().load(R.drawable.normal_live_icon)
                .into(this)
        }
    }

    private fun trackEvent(
        itemName: String,
        itemType: String,
        event: String
    ) {
        // Each event carries item_type and item_name plus the bound item's itemRefInfo, so it is
        // attributed to the current card.
        val map = HashMap<String, Any?>()
        map["item_type"] = itemType
        map["item_name"] = itemName
        OneTrackAnalyticUtils.trackEvent(event, map, appInfoNative.itemRefInfo)
    }
}
