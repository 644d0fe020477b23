/*
 * Picks one of four child content views to show for a feed item and binds the item to it.
 * onFinishInflate looks up the children. onBindData must run before startOrResume, because the
 * item and fragment context are lateinit and trackEvent reads the item. onBindData either hides
 * every child and shows only the game-node view, or picks a style through getContentShowType and
 * shows the matching child. The chosen style is kept in showType, which startOrResume checks
 * before it resumes the normal view and sends an exposure event.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.ui.BaseFragment

class AppContentControllerView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var normalContentView: NormalContentView? = null
    private var subscribeContentView: SubscribeContentView? = null
    private var detailContentView: DetailContentView? = null
    private var gameNodeContentView: GameNodeContentView? = null
    private lateinit var appInfoNative: AppInfoNative
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>
    /**
     * Only bindData sets this. The bottom-style path keeps the previous value, or NORMAL if no
     * bind has happened yet.
     */
    private var showType = CONTENT_TYPE_NORMAL

    private fun bindData() {
        // Hiding every child first means a child shown for an earlier bind does not stay visible
        // when the view is bound again with a different style.
        hideAllContentView()
        showType = getContentShowType()
        // A showType that matches none of the four constants, such as a videoInfo.showType of 5,
        // leaves every child hidden.
        when (showType) {
            CONTENT_TYPE_NODE_TAG -> {
                gameNodeContentView?.visibility = View.VISIBLE
                gameNodeContentView?.onBindData(iNativeContext, appInfoNative)
            }
            CONTENT_TYPE_NORMAL -> {
                normalContentView?.visibility = View.VISIBLE
                normalContentView?.onBindData(iNativeContext, appInfoNative)
            }
            CONTENT_TYPE_DETAIL -> {
                detailContentView?.visibility = View.VISIBLE
                detailContentView?.onBindData(iNativeContext, appInfoNative)
            }
            CONTENT_TYPE_SUBSCRIBE -> {
                subscribeContentView?.visibility = View.VISIBLE
                subscribeContentView?.onBindData(iNativeContext, appInfoNative)
            }
        }
    }

    private fun getContentShowType(): Int {
        // Precedence: a subscribe app wins even when gameNodeDesc is set, so it gives 20, not 0.
        // Next comes a non-empty gameNodeDesc, then the video's own showType, with NORMAL when
        // videoInfo is null.
        return  if (appInfoNative.appInfo?.isSubscribeApp() == true) {
            CONTENT_TYPE_SUBSCRIBE
        } else if (!appInfoNative.gameNodeDesc.isNullOrEmpty()) {
            CONTENT_TYPE_NODE_TAG
        } else {
            appInfoNative.videoInfo?.showType ?: CONTENT_TYPE_NORMAL
        }
    }

    private fun hideAllContentView() {
        normalContentView?.visibility = View.GONE
        subscribeContentView?.visibility = View.GONE
        detailContentView?.visibility = View.GONE
        gameNodeContentView?.visibility = View.GONE
    }

    private fun showGameNodeContentView() {
        hideAllContentView()
        // When gameNodeDesc is null or empty, every child stays hidden.
        if (!appInfoNative.gameNodeDesc.isNullOrEmpty()) {
            gameNodeContentView?.visibility = View.VISIBLE
            gameNodeContentView?.onBindData(iNativeContext, appInfoNative)
        }
    }

    fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: AppInfoNative, isBottomStyle: Boolean) {
        this.appInfoNative = data
        this.iNativeContext = iNativeContext
        // Bottom style skips getContentShowType and leaves showType unchanged.
        if (isBottomStyle) {
            showGameNodeContentView()
        } else {
            bindData()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        normalContentView = findViewById(R.id.normal_content_view)
        detailContentView = findViewById(R.id.detail_content_view)
        subscribeContentView = findViewById(R.id.subscribe_content_view)
        gameNodeContentView = findViewById(R.id.game_node_content_view)
    }

    fun startOrResume() {
        // Only the normal style is resumed. Any other stored style also returns before the
        // exposure check.
        if (showType != CONTENT_TYPE_NORMAL) {
            return
        }
        normalContentView?.startOrResume()
        // 曝光游戏节点 trackEvent
        if (gameNodeContentView?.visibility == View.VISIBLE) {
            // This is sent with item_name node_operation and item_type action_button, because
            // trackEvent takes the name first.
            trackEvent("node_operation", "action_button", "expose")
        }
    }

    companion object {
        const val CONTENT_TYPE_NODE_TAG = 0 // 游戏节点标签
        const val CONTENT_TYPE_NORMAL = 1 // 标准视频样式
        const val CONTENT_TYPE_DETAIL = 2 // 标准详情样式
        const val CONTENT_TYPE_SUBSCRIBE = 20 // 预约样式
    }

    /**
     * 组建上报事件
     *
     * @param itemName   点击item的名字
     * @param itemType   点击item的类型
     * @param trackEvent 事件名称
     */
    private fun trackEvent(itemName: String, itemType: String, trackEvent: String) {
        val paramsMap = HashMap<String, Any?>()
        paramsMap["item_type"] = itemType
        paramsMap["item_name"] = itemName
        val itemRefInfo = appInfoNative.itemRefInfo
        // Only click and expose are sent. Any other event name builds the map and sends nothing.
        when (trackEvent) {
            "click" -> {
                OneTrackAnalyticUtils.trackEvent(
                    "click", paramsMap,
                    itemRefInfo
                )
            }
            "expose" -> {
                OneTrackAnalyticUtils.trackEvent(
                    "expose", paramsMap,
                    itemRefInfo
                )
            }
        }
    }
}
