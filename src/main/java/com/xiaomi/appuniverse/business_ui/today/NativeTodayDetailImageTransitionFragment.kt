package com.xiaomi.appuniverse.business_ui.today

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment
import com.xiaomi.appuniverse.common.component.componentbeans.TodayDetailTopicAppComponent
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElementAppIcon
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 今日焦点详情: the topic's cards and article, entered from a banner image. While the article
 * says so (ShowFloatAppInfo), the topic's app card floats at the bottom of the page.
 */
open class NativeTodayDetailImageTransitionFragment : NativeFeedFragment() {

    /**
     * Posted by the article's page: true while its own app card is out of sight.
     */
    class ShowFloatAppInfo(val show: Boolean)

    private var floatAppInfoContainer: FrameLayout? = null

    override fun getUIConfig(): UIConfig {
        return UIConfig(false)
    }

    override fun createRefInfoOfPage(): RefInfo {
        return RefInfo("todaydetail", 0)
    }

    override fun getPageRequestApi(): String {
        return "topic/detail"
    }

    /**
     * The topic's link parameters (rId among them) and the launch extras go with the request.
     */
    override fun getRequestParams(): MutableMap<String, Any> {
        val params: MutableMap<String, Any> = Parameter.getBaseParametersForH5ToNative(this)
        (activity?.intent?.let { ExtraParser.getExtrasFromIntent(it) } ?: arguments)?.let { args ->
            for (key in args.keySet()) {
                args.get(key)?.let { value ->
                    if (value is String || value is Number || value is Boolean) params[key] = value
                }
            }
        }
        return params
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        return ""
    }

    override fun getLayoutContentView(parent: ViewGroup?): View? {
        val root = FrameLayout(requireContext())
        root.addView(LayoutInflater.from(requireContext()).inflate(R.layout.native_fragment, root, false))
        if (supportFloatAppInfo()) {
            floatAppInfoContainer = FrameLayout(requireContext()).apply { visibility = View.GONE }
            root.addView(
                floatAppInfoContainer,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
                )
            )
        }
        return root
    }

    protected open fun supportFloatAppInfo(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusWrapper.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusWrapper.unregister(this)
    }

    /**
     * The app icon a list's shared-element transition hands over; the topic's cards load their own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onAppIconSharedElementEvent(event: SharedElementAppIcon) {
        EventBusWrapper.removeStickyEvent(event)
    }

    /**
     * The float card is the list's first topic app card, bound by the list's own adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showFloatAppInfo(event: ShowFloatAppInfo) {
        val container = floatAppInfoContainer ?: return
        if (!event.show) {
            container.visibility = View.GONE
            return
        }
        if (container.childCount == 0) {
            val index = adapter.data.indexOfFirst { it is TodayDetailTopicAppComponent }
            if (index < 0) return
            val position = adapter.headerLayoutCount + index
            val holder = adapter.createViewHolder(container, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            container.addView(holder.itemView)
        }
        container.visibility = View.VISIBLE
    }
}
